package com.Sky.AR.activity;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.Sky.AR.R;

/**
 * Shows the page at mUrl in a WebView, as AboutWebActivity does for the information pages. The
 * caller sets mUrl before starting this screen (the menu's post card and TripAdvisor items).
 */
public class WebActivity extends BaseActivity {

    public static String mUrl = "";

    WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_web);

        init();
    }

    void init() {
        webView = (WebView) findViewById(R.id.webView);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                //hide spinner when it finish loading
                findViewById(R.id.progressBar).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(mUrl);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
    }

    @Override
    public void onBackPressed() {
        back();
    }

    void back() {
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }
}
