/*
 * Shows one information page in a WebView, chosen by the Config.from extra that AboutUsActivity
 * sets. changeContent maps that key to a header color, title, banner image and link resource, then
 * loads the link. A WebViewClient rewrites navigated urls to carry skip_header=YES before letting
 * them load, and it hides the progress bar when a page finishes. Back, from the icon or the system
 * button, finishes with a fade.
 */
package com.Sky.AR.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.settings.Config;

public class AboutWebActivity extends BaseActivity {

    public static String mUrl = "";

    String LOG_TAG = getClass().getName();
    TextView tvTitle;
    ImageView ivLogo;
    RelativeLayout layoutColor;
    WebView webView;

    String from = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_web);

        init();
    }

    void init() {
        // changeContent calls equals on this value, so the extra is expected to be present.
        from = getIntent().getStringExtra(Config.from);

        layoutColor = (RelativeLayout) findViewById(R.id.layout_color);
        tvTitle = (TextView) findViewById(R.id.tv_title);
        ivLogo = (ImageView) findViewById(R.id.iv_logo);
        webView = (WebView) findViewById(R.id.webView);
        // Made transparent so the activity layout shows through behind the page content.
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        webView.getSettings().setAllowFileAccess(true);
        //  load url
        changeContent();

        // changeContent, just above, needs all four views bound first, which is why it runs after
        // them. This client then handles later navigations and the end of each page load.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // reload every page with the header hidden
                if (!url.contains("skip_header=YES")) {
                    // Example: page.html becomes page.html?skip_header=YES, while page.html?id=2
                    // becomes page.html?id=2&skip_header=YES.
                    if (!url.contains("?")) {
                        String newUrl = url + "?skip_header=YES";
                        Log.e(LOG_TAG, "add url :   " + newUrl);
                        webView.loadUrl(newUrl);
                    } else {
                        String newUrl = url + "&skip_header=YES";
                        Log.e(LOG_TAG, "add url :   " + newUrl);
                        webView.loadUrl(newUrl);
                    }
                    // Returning true cancels the original navigation in favor of the rewritten
                    // load. That load carries the marker, so the check above lets it through with
                    // false and no reload loop forms.
                    return true;
                }
                return false;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                //hide spinner when it finish loading
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    void changeContent() {
        // Each branch sets the same four things from its own resources. The keys match the ones
        // AboutUsActivity sends.
        if (from.equals("ticket")) {
            layoutColor.setBackgroundColor(getResources().getColor(R.color.ticket));
            tvTitle.setText(getString(R.string.ticket_information));
            ivLogo.setImageDrawable(getResources().getDrawable(R.drawable.about_ticket_banner));
            webView.loadUrl(getString(R.string.about_link_2));

        } else if (from.equals("opening")) {
            layoutColor.setBackgroundColor(getResources().getColor(R.color.opening));
            tvTitle.setText(getString(R.string.opening_hours));
            ivLogo.setImageDrawable(getResources().getDrawable(R.drawable.about_time_banner));
            webView.loadUrl(getString(R.string.about_link_3));

        } else if (from.equals("getting")) {
            layoutColor.setBackgroundColor(getResources().getColor(R.color.getting));
            tvTitle.setText(getString(R.string.getting_here));
            ivLogo.setImageDrawable(getResources().getDrawable(R.drawable.about_getting_banner));
            webView.loadUrl(getString(R.string.about_link_4));

        } else if (from.equals("news")) {
            layoutColor.setBackgroundColor(getResources().getColor(R.color.news));
            tvTitle.setText(getString(R.string.latest_news));
            ivLogo.setImageDrawable(getResources().getDrawable(R.drawable.about_latest_banner));
            webView.loadUrl(getString(R.string.about_link_5));

        } else { //for general:
            // Reached by "general" and by any other value, so this branch doubles as the default
            // page.
            layoutColor.setBackgroundColor(getResources().getColor(R.color.general));
            tvTitle.setText(getString(R.string.general_information));
            ivLogo.setImageDrawable(getResources().getDrawable(R.drawable.about_infor_banner));
            webView.loadUrl(getString(R.string.about_link_1));
        }
    }

    @Override
    public void onBackPressed() {
        // Shares back() with the back icon so both close with the same fade.
        back();
    }

    void back() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
