/*
 * Presents the about-us menu and opens a page for each row. The general, ticket, opening, getting
 * and news rows record an analytics screen and start AboutWebActivity with a Config.from key that
 * picks its content. The itinerary row opens ItineraryListActivity directly. Creating the screen
 * sets the Prefs visit flag that BaseActivity.showRatingAlert counts, and destroying the screen
 * triggers that check. On the first open, the main tutorial is launched once on top of this
 * screen.
 */
package com.Sky.AR.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.Sky.AR.R;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.settings.Config;

import helper.AnalyticsHelper;
import helper.StorageHelper;

public class AboutUsActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about_us);

        // remember that this screen was visited, counted by the rating prompt
        Prefs.putBoolean(AboutUsActivity.class.getName(), true);

        // Runs on every creation, so a recreated screen is tracked again.
        AnalyticsHelper.getInstance().setScreenTracker(Config.screenAboutUs);

        init();
    }

    public void init() {
        // The key is saved before the tutorial starts, so the tutorial opens only while the key
        // has never been stored. Later visits find "yes" and skip it.
        if (StorageHelper.getInstance(this).readObject(Config.tutorial_main) == null) {
            StorageHelper.getInstance(this).saveObject(Config.tutorial_main, "yes");
            startActivity(new Intent(this, MainTutorialActivity.class));
        }

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                back();
            }
        });
        findViewById(R.id.layout_general).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenGeneralInformation);
                // The extra must match a key in AboutWebActivity.changeContent. An unknown value
                // falls through to its general page.
                startActivity(new Intent(AboutUsActivity.this, AboutWebActivity.class).putExtra(Config.from, "general"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_ticket).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenTicketInformation);
                startActivity(new Intent(AboutUsActivity.this, AboutWebActivity.class).putExtra(Config.from, "ticket"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_opening).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenOpeningHours);
                startActivity(new Intent(AboutUsActivity.this, AboutWebActivity.class).putExtra(Config.from, "opening"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_getting).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenGettingHere);
                startActivity(new Intent(AboutUsActivity.this, AboutWebActivity.class).putExtra(Config.from, "getting"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_news).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AnalyticsHelper.getInstance().setScreenTracker(Config.screenLatestNews);
                startActivity(new Intent(AboutUsActivity.this, AboutWebActivity.class).putExtra(Config.from, "news"));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
        findViewById(R.id.layout_itinerary).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike the web rows above, this row sets no screen tracker before leaving.
                startActivity(new Intent(AboutUsActivity.this, ItineraryListActivity.class));
                overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Routes the system back button through back(), so the flag reset and the fade run for
        // both ways out.
        back();
    }

    public void back() {
        SplashScreen.showAboutUs = false;
        finish();
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The prompt is posted with a delay, so it runs against whichever activity is on top
        // afterwards, not this one being destroyed.
        showRatingAlert();
    }
}
