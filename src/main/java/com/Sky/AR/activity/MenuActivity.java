/*
 * Acts as the app's navigation menu. Each entry either sends MainActivity to a page and closes the
 * menu, opens another screen on top of it, or hands off to a system settings page. Page changes go
 * through the static MainActivity.scrollTo before this activity finishes, so the menu never starts
 * MainActivity itself. A one-shot flag copied from SplashScreen opens About Us automatically.
 * Every exit runs through back(), which fades.
 */
package com.Sky.AR.activity;

import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog2;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.ElderexUser;

import helper.AnalyticsHelper;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;

public class MenuActivity extends BaseActivity {
    /**
     * Copied from the static SplashScreen flag when the activity object is built, so a later
     * change to that flag only affects menus created afterwards.
     */
    private boolean menuShouldShowAboutUs = SplashScreen.showAboutUs;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_menu);
        AnalyticsHelper.getInstance().setScreenTracker(Config.screenMenuPage);
        init();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void init() {
        // Both the local copy and the static flag are cleared here. About Us therefore opens by
        // itself only once, and not again for later menu instances.
        if (menuShouldShowAboutUs) {
            startActivity(new Intent(this, AboutUsActivity.class));
            menuShouldShowAboutUs = false;
            SplashScreen.showAboutUs = false;
        }
        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                back();
            }
        });
        findViewById(R.id.layout_tour).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The tour entry selects page 0, and the AR, moment and frame entries below select
                // 1, 2 and 3. back() then finishes the menu, which reveals MainActivity at that
                // page.
                MainActivity.scrollTo(0);
                back();
            }
        });
        findViewById(R.id.layout_ar).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.scrollTo(1);
                back();
            }
        });
        findViewById(R.id.layout_moment).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.scrollTo(2);
                back();
            }
        });
        findViewById(R.id.layout_frame).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.scrollTo(3);
                back();
            }
        });
        findViewById(R.id.layout_about).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // About Us and Rewards open on top of the menu without finishing it, so going back
                // from them returns here.
                startActivity(new Intent(MenuActivity.this, AboutUsActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_rewards).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(MenuActivity.this, RewardsActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_post_card).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenPostCard);
                // The target URL is handed over in WebActivity's static mUrl rather than in an
                // intent extra, so it has to be set before startActivity.
                WebActivity.mUrl = getString(R.string.post_card);
                startActivity(new Intent(MenuActivity.this, WebActivity.class));
            }
        });
        findViewById(R.id.layout_tripadvisor).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Uses the same hand-off as the post card entry, with the review page URL and its
                // own screen name for analytics.
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenTripAdvisorReviews);
                WebActivity.mUrl = getString(R.string.tripadvisor);
                startActivity(new Intent(MenuActivity.this, WebActivity.class));
            }
        });

        findViewById(R.id.layout_language).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirm opens the system locale settings; dismiss does nothing.
                MessageDialog2 dialog = new MessageDialog2(MenuActivity.this,
                        getString(R.string.message_language),
                        getString(R.string.button_confirm),
                        getString(R.string.button_no),
                        new MessageDialog2.AsyncResponse() {
                            @Override
                            public void confirm() {
                                startActivity(new Intent(  Settings.ACTION_LOCALE_SETTINGS));
                            }

                            @Override
                            public void dismiss() {

                            }
                        }
                );
                dialog.show();
            }
        });

        findViewById(R.id.layout_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Opens this app's own details page in system settings. The "package" scheme with
                // getPackageName() selects the page, and FLAG_ACTIVITY_NEW_TASK starts it in a
                // separate task.
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.setData(Uri.fromParts("package", getPackageName(), null));
                startActivity(intent);
            }
        });
    }

    /**
     * Re-tags the Elderex user with the language string read at this point, plus "questionnaire".
     * userId and properties are sent as null. Both callbacks are empty, so a failed update goes
     * unnoticed.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        MyApplication.getApplication().closeApp();
        /// elderex update configuration
        ElderexSDK mSDK = ElderexSDK.getSharedInstance(this);
        mSDK.setUserInformation(new ElderexUser() {
                                    @Override
                                    public String userId() {
                                        return null;
                                    }

                                    @Override
                                    public Map<String, String> properties() {
                                        return null;
                                    }

                                    @Override
                                    public Collection<String> tags() {
                                        Collection<String> tags = new HashSet<String>();
                                        tags.add(getString(R.string.language));
                                        tags.add("questionnaire");
                                        return tags;
                                    }
                                }
                , new ElderexCompletionCallback() {
                    @Override
                    public void onSuccess() {

                    }

                    @Override
                    public void onError(String s) {

                    }
                });
    }

    @Override
    public void onBackPressed() {
        // Hardware back takes the same path as the back arrow, so it also fades.
        back();
    }

    public void back() {
        // Closes the menu to show what lies beneath, with fade animations in place of the default
        // ones.
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

    }
}
