package com.Sky.AR.ar;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.Sky.AR.R;
import com.Sky.AR.Until.Prefs;
import com.Sky.AR.activity.ArHkSkylineTutorialActivity;
import com.Sky.AR.activity.ArMiniIccTutorialActivity;
import com.Sky.AR.activity.ArTallestBuildingTutorialActivity;
import com.wikitude.architect.ArchitectView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows a Wikitude world (an asset page) in the ArchitectView. The extras come from
 * BaseActivity.startARView: the title, the first world url and, optionally, a page set of
 * "N_LABEL" -> asset page that the buttons switch between. Geo worlds (hasGeo) also follow the
 * device location in lastKnownLocaton.
 */
public class ARModelViewActivity extends Activity {

    /** Set by the caller before each launch. */
    public static boolean isLandscape = false;
    /** Which tutorial opened this screen; back returns to it. */
    public static int from;
    public static final int fromARMini = 1;
    public static final int fromARTallest = 2;
    public static final int fromARSkyline = 3;

    private static final int REQUEST_LOCATION = 1;

    protected ArchitectView architectView;
    LinearLayout layoutPages;
    Bundle worldUrlSet;
    List<String> pageKeys = new ArrayList<>();
    String worldUrl;

    /** True while a data hand-over to the world is pending. */
    protected boolean isLoading = false;
    protected volatile Location lastKnownLocaton;
    LocationManager locationManager;
    LocationListener locationListener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            lastKnownLocaton = location;
        }

        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setRequestedOrientation(isLandscape ? ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE : ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_ar_model_view);
        // One visit flag for the 3D worlds and one for the geo world, counted apart by the rating prompt.
        Prefs.putBoolean(ARModelViewActivity.class.getName() + (hasGeo() ? "GEO" : ""), true);

        ((TextView) findViewById(R.id.tv_title)).setText(getIntent().getStringExtra("activityArchitectTitleString"));
        worldUrl = getIntent().getStringExtra("activityArchitectWorldUrl");
        worldUrlSet = getIntent().getBundleExtra("activityArchitectWorldUrlSet");
        if (worldUrlSet != null) {
            // Keys start with their page number ("1_I LOVE SKY100"), so sorting gives the page order.
            pageKeys.addAll(worldUrlSet.keySet());
            Collections.sort(pageKeys);
        }

        architectView = (ArchitectView) findViewById(R.id.architectView);
        architectView.onCreate();
        layoutPages = (LinearLayout) findViewById(R.id.layout_pages);
        updateButton();

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        if (hasGeo()) {
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        architectView.onPostCreate();
        loadWorld(worldUrl);
    }

    @Override
    protected void onResume() {
        super.onResume();
        architectView.onResume();
        startLocationUpdates();
    }

    @Override
    protected void onPause() {
        super.onPause();
        architectView.onPause();
        if (locationManager != null) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        architectView.onDestroy();
    }

    @Override
    public void onBackPressed() {
        finish();
        // The tutorials close themselves when they open this screen, so back opens the one it came from.
        Class<?> tutorial = from == fromARMini ? ArMiniIccTutorialActivity.class
                : from == fromARTallest ? ArTallestBuildingTutorialActivity.class
                : from == fromARSkyline ? ArHkSkylineTutorialActivity.class : null;
        if (tutorial != null) {
            startActivity(new Intent(this, tutorial));
        }
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
    }

    void loadWorld(String url) {
        worldUrl = url;
        architectView.load(url);
        updateButton();
    }

    /** Rebuilds the page buttons, the loaded page marked. Without a page set there are none. */
    public void updateButton() {
        layoutPages.removeAllViews();
        for (String key : pageKeys) {
            final String url = worldUrlSet.getString(key);
            TextView button = new TextView(this);
            button.setText(key.substring(key.indexOf('_') + 1));
            button.setPadding(20, 20, 20, 20);
            button.setTextColor(getResources().getColor(TextUtils.equals(url, worldUrl) ? R.color.orange : R.color.white));
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    loadWorld(url);
                }
            });
            layoutPages.addView(button);
        }
    }

    /** Geo worlds need the device location; the 3D worlds do not. */
    protected boolean hasGeo() {
        return false;
    }

    /** Hands the screen's data to the world; the 3D worlds take none. Geo screens override it. */
    public void injectData() {
    }

    /** Calls a function of the loaded world with the arguments as written (JSON or literals). */
    protected void callJavaScript(String method, String[] args) {
        final String js = method + "(" + TextUtils.join(",", args) + ");";
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                architectView.callJavaScript(js);
            }
        });
    }

    void startLocationUpdates() {
        if (locationManager == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
            return;
        }
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (locationManager.isProviderEnabled(provider)) {
                if (lastKnownLocaton == null) {
                    lastKnownLocaton = locationManager.getLastKnownLocation(provider);
                }
                locationManager.requestLocationUpdates(provider, 1000, 0, locationListener);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == REQUEST_LOCATION && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startLocationUpdates();
        }
    }
}
