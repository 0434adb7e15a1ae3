/*
 * Runs the launch screen: it resets stored state per launch and per day, re-registers push, merges
 * beacon ids, then waits on remote config and two images before opening MainActivity. After a
 * 2-second delay the config is fetched. Once it parses, the force-update check runs and the splash
 * and home images load. Each image callback sets its flag and calls checkCompleteTask, which
 * navigates only when both flags are set and no force update is pending. Separately, location is
 * polled every 10 seconds while resumed, and the static fields record the last fix, its distance
 * to a fixed target point and whether showAboutUs was raised; onPause stops polling and onDestroy
 * cancels a pending navigation.
 */
package com.Sky.AR.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.data.ConfigData;
import com.Sky.AR.network.ConfigAPI;
import com.Sky.AR.network.PushRegisterAPI;
import com.Sky.AR.object.ForceUpdateModel;
import com.Sky.AR.receiver.MyFirebaseInstanceIdService;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.gson.Gson;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.SimpleImageLoadingListener;
import com.elderex.sdk.ElderexCompletionCallback;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.ElderexUser;

import helper.DateHelper;
import helper.DialogHelper;
import helper.StorageHelper;
import helper.location.LocationHelper;
import helper.location.LocationUpdateCallback;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SplashScreen extends BaseActivity {
    /**
     * Cleared in onCreate, then set to true when GPS is off, when a fix is over 400 m from the
     * target, or when checkCompleteTask runs before any location result; nothing here sets it back
     * to false.
     */
    public static boolean showAboutUs = false;

    /**
     * Defaults equal the target point used in checkLocation (same latitude, longitude 0.000001
     * apart); each non-null fix overwrites them.
     */
    public static double currentLat = 22.303381;
    public static double currentLong = 114.160231;
    /**
     * Metres from the last fix to the target point; stays 0 until a fix arrives.
     */
    public static double distance;
    /**
     * Posts the navigation runnable; kept as a field so onDestroy can remove a pending post.
     */
    Handler handler = new Handler();
    /**
     * Set when the image load finishes, whether it succeeded or failed; both image flags are reset
     * together once navigation is scheduled.
     */
    boolean dlSplashImage = false;
    boolean dlHomeImage = false;
    /**
     * True once location has been handled: a fix or null result arrived, GPS was found off, or
     * checkCompleteTask stopped waiting.
     */
    boolean checkLocation = false;
    /**
     * While true, checkCompleteTask never navigates; the force-update dialog finishes the activity
     * instead.
     */
    boolean forceUpdate = false;
    protected Handler locationHandler;
    protected Runnable locationRunnable;
    /**
     * 10 000 ms between location polls.
     */
    protected static final int GET_LOCATION_PERIOD = 10 * 1000;
    protected boolean locationPermissionRequested = false;

    Runnable runnable = new Runnable() {
        @Override
        public void run() {
            // Finishing right after starting MainActivity takes the splash off the back stack; the
            // fade is set after startActivity and finish so it applies to this transition.
            startActivity(new Intent(SplashScreen.this, MainActivity.class));
            finish();
            overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        }
    };
    Handler mHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        showAboutUs = false;//hide about us
        // The instance is used only to name the service class for the Intent.
        MyFirebaseInstanceIdService firebaseInstanceId = new MyFirebaseInstanceIdService();
        startService(new Intent(SplashScreen.this, firebaseInstanceId.getClass()));

        // init runs before the Play services check, so the config request is scheduled even when
        // the update dialog below appears; confirming that dialog finishes the activity.
        init();
        if (!checkGooglePlayServiceAvailability(this)) {
            MessageDialog messageDialog = new MessageDialog(this, getString(R.string.message_please_update_google_play), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {
                    finish();
                }
            });
            messageDialog.show();
        }

        //clear map
        StorageHelper.getInstance(MyApplication.getApplication()).savePrefs(Config.map_image_name, "");

        //clean latest view
        StorageHelper.getInstance(MyApplication.getApplication()).savePrefs(Config.latestView, "");

        //clean sky 100
        StorageHelper.getInstance(MyApplication.getApplication()).savePrefs(Config.at_sky100, false);

        // currentDay holds the day last seen. On the first run it is only stored; on a different
        // day the four stored views, the questionnaire click record and the welcome flag are
        // cleared, so those reset once per day.
        if (StorageHelper.getInstance(this).getPrefsString(Config.currentDay) == null) {
            Log.e(LOG_TAG, "currentDay: " + DateHelper.getInstance().getCurrentDay());
            StorageHelper.getInstance(this).savePrefs(Config.currentDay, DateHelper.getInstance().getCurrentDay());
        } else {
            if (!StorageHelper.getInstance(this).getPrefsString(Config.currentDay).equals(DateHelper.getInstance().getCurrentDay())) {
                Log.e(LOG_TAG, "day is change");
                StorageHelper.getInstance(this).savePrefs(Config.currentDay, DateHelper.getInstance().getCurrentDay());
                //clean all view
                StorageHelper.getInstance(this).saveObject(Config.viewE, null);
                StorageHelper.getInstance(this).saveObject(Config.viewS, null);
                StorageHelper.getInstance(this).saveObject(Config.viewW, null);
                StorageHelper.getInstance(this).saveObject(Config.viewN, null);
                //clean question
                StorageHelper.getInstance(this).saveObject(Config.clickQuestionnaire, null);
                //clean welcome
                StorageHelper.getInstance(this).savePrefs(Config.welcome, false);
            } else {
                Log.e(LOG_TAG, "same day");
            }
        }


        // Push registration is repeated only when a token is already stored; the response is only
        // logged and errors are ignored.
        if (StorageHelper.getInstance(this).readObject(Config.fcm) != null) {
            Log.e(LOG_TAG, "fcm: " + StorageHelper.getInstance(this).readObject(Config.fcm));
            PushRegisterAPI.get(SplashScreen.this, new Response.Listener<Object>() {
                @Override
                public void onResponse(Object o) {
                    Log.i(LOG_TAG, "o :   " + o);
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {


                }
            });
        }


        // The flag lives on this instance, so each new activity instance asks again; the answer
        // arrives in onRequestPermissionsResult.
        if (!locationPermissionRequested) {
            LocationHelper.requestPermission(this);

            locationPermissionRequested = true;
        }

        // Every coupon id from the cached config is merged into the stored beacon list without
        // duplicates, then "0" is ensured. The list is saved only in the branch that adds "0".
        // Example: stored 0,A with coupons A,B gives 0,A,B in memory while storage keeps 0,A.
        List<String> beacons = new ArrayList<>();
        if (StorageHelper.getInstance(this).readObject(Config.beacon) != null) {
            beacons = (List) StorageHelper.getInstance(this).readObject(Config.beacon);
        }
        // ConfigData here is whatever the singleton holds before this launch's config request
        // returns.
        for (int i = 0; i < ConfigData.getInstance(MyApplication.getApplication()).getCoupon_list().getBase().size(); i++) {
            String s = ConfigData.getInstance(MyApplication.getApplication()).getCoupon_list().getBase().get(i).getCoupon_id();
            if (!beacons.contains(s)) {
                beacons.add(s);
            }
        }
        if (!beacons.contains("0")) {

            beacons.add("0");
            StorageHelper.getInstance(this).saveObject(Config.beacon, beacons);
        }

        MyApplication.getApplication().startElderexMap(this);

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the polling that onPause stopped; the beacon tag is also sent again on every
        // resume.
        checkLocation();
        hideBeaconMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cancels the next scheduled poll.
        if (locationHandler != null && locationRunnable != null) {
            locationHandler.removeCallbacks(locationRunnable);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes a navigation that was posted but has not run yet, so a destroyed splash does not
        // start MainActivity.
        handler.removeCallbacks(runnable);
    }


    /**
     * Called on every resume. It tags the Elderex user with "questionnaire" and ignores the outcome.
     */
    public void hideBeaconMessage() {

        final ElderexSDK mSDK = ElderexSDK.getSharedInstance(SplashScreen.this);


        ElderexUser user = new ElderexUser() {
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

                Collection<String> tags = new HashSet<>();
                tags.add("questionnaire");
                return tags;
            }
        };

        ElderexCompletionCallback callback = new ElderexCompletionCallback() {
            @Override
            public void onSuccess() {

            }

            @Override
            public void onError(String message) {

            }
        };

        mSDK.setUserInformation(user, callback);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // LocationHelper's location request. A grant goes on to the GPS check and starts the
            // indoor map, whose own request (code 1, below) is dropped while this one is pending.
            case LocationHelper.MY_PERMISSIONS_REQUEST_LOCATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Permission was granted, check whether GPS is enabled
                    checkGPS();
                    MyApplication.getApplication().startElderexMap(this);
                } else {
                    // Permission denied
                    Toast.makeText(SplashScreen.this, "Need your location!", Toast.LENGTH_SHORT).show();

                }
                break;
            case 1: // MyApplication.REQUEST_CODE_ACCESS_FINE_LOCATION_PERMISSION
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    MyApplication.getApplication().startElderexMap(this);
                break;

            default:
                break;
        }
    }

    /**
     * Only ConnectionResult.SUCCESS counts as available; every other status returns false.
     */
    public static boolean checkGooglePlayServiceAvailability(Context context) {
        GoogleApiAvailability availabilityChecker = GoogleApiAvailability.getInstance();
        int statusCode = availabilityChecker.isGooglePlayServicesAvailable(context);
        return statusCode == ConnectionResult.SUCCESS;
    }

    /**
     * With GPS off, no location request is made here: location is marked as handled and
     * showAboutUs is set, so navigation waits only on the images. With GPS on, polling starts
     * through checkLocation.
     */
    void checkGPS() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        boolean gpsStatus = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        if (!gpsStatus) {
            showAboutUs = true;
            checkLocation = true;
        } else
            checkLocation();
    }

    public void checkLocation() {
        // Takes two callbacks: the first receives a location, possibly null, and the second runs
        // with none. Both schedule this method again after GET_LOCATION_PERIOD, so polling goes on
        // until onPause removes the runnable.
        LocationHelper.requestLocationUpdates(this, new LocationUpdateCallback() {
                    @Override
                    public Object call(Location location) throws Exception {
                        if (location != null) {
                            Log.i(LOG_TAG, "location: " + location.getLatitude() + "," + location.getLongitude());
                            currentLat = location.getLatitude();
                            currentLong = location.getLongitude();

                            Location targetLocation = new Location("target");
                            targetLocation.setLatitude(22.303381);
                            targetLocation.setLongitude(114.160232);

                            // distanceTo returns metres; for example, a fix 500 m away sets
                            // showAboutUs and one 300 m away leaves it as it was.
                            distance = location.distanceTo(targetLocation);

                            Log.i(LOG_TAG, "distance: " + distance);
                            if (distance > 400)
                                showAboutUs = true;
                        }

                        // A null location still counts as a finished check, so a missing fix does
                        // not hold up navigation.
                        checkLocation = true;
                        checkCompleteTask();

                        // Removing before posting keeps at most one pending poll, even when
                        // checkLocation was started from both checkGPS and onResume.
                        if (locationHandler != null && locationRunnable != null) {
                            locationHandler.removeCallbacks(locationRunnable);
                        }
                        if (locationHandler == null) {
                            locationHandler = new Handler();
                        }
                        if (locationRunnable == null) {
                            locationRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    checkLocation();
                                }
                            };
                        }
                        locationHandler.postDelayed(locationRunnable, GET_LOCATION_PERIOD);

                        return null;
                    }
                },

                new LocationUpdateCallback() {
                    @Override
                    public Object call() throws Exception {
                        // Same rescheduling as above, but checkLocation stays unset, so that wait
                        // ends only through checkCompleteTask's own fallback.
                        if (locationHandler != null && locationRunnable != null) {
                            locationHandler.removeCallbacks(locationRunnable);
                        }
                        if (locationHandler == null) {
                            locationHandler = new Handler();
                        }
                        if (locationRunnable == null) {
                            locationRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    checkLocation();
                                }
                            };
                        }
                        locationHandler.postDelayed(locationRunnable, GET_LOCATION_PERIOD);
                        return null;
                    }
                }
        );
    }

    private void init() {
        checkGPS();
        // Navigation needs the config response, so the splash stays up for at least these 2
        // seconds plus the request and image load times.
        new Handler().postDelayed(new Runnable() {

            public void run() {
                callConfigAPI();

            }
        }, 2000);
    }

    void callConfigAPI() {

        ConfigAPI.get(this, new Response.Listener<Object>() {
            @Override
            public void onResponse(Object o) {
                Log.i(LOG_TAG, "o :   " + o);
                JSONObject json;
                try {
                    // Volley passes the raw body, which is parsed again from its string form.
                    json = new JSONObject(String.valueOf(o));

                    // Gson maps the "response" object onto ConfigData. A payload without one,
                    // such as an error payload, is handled like a failed request.
                    String response = json.getJSONObject("response").toString();
                    ConfigData.getInstance(SplashScreen.this).setData(new Gson().fromJson(response, ConfigData.class));

                    // The force-update flag is set before the image loads start, so an image
                    // callback cannot navigate past a required update.
                    checkForceUpdate(ConfigData.getInstance(SplashScreen.this).getForce_update());
                    updateSplashImage();
                    updateHomeImage();
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A parse failure shows the same retry dialog as a network error, so the
                    // splash waits until a config parses.
                    apiFailMessage();
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                apiFailMessage();
            }
        });
    }

    void apiFailMessage() {
        // The dialog's only button calls callConfigAPI again, so a retry can repeat any number of
        // times.
        MessageDialog messageDialog = new MessageDialog(this, getString(R.string.message_no_network_config), getString(R.string.button_retry), new MessageDialog.AsyncResponse() {
            @Override
            public void confirm() {
                callConfigAPI();
            }
        });
        messageDialog.show();
    }

    void checkForceUpdate(final ForceUpdateModel model) {

        // A missing android version turns the force update off.
        if (model.getVersion_android() == null)
            forceUpdate = false;
        else {
            int forceVersion = Integer.parseInt(model.getVersion_android());
            // Only a version above 11 with the enable flag set forces the update. Example: "12"
            // while enabled shows the dialog, while "11" or a disabled model clears forceUpdate.
            if (11 < forceVersion && model.isEnable()) {
                forceUpdate = true;
                DialogHelper.getInstance().showAlertDialog(this, null, getString(R.string.message_force_update), false, null, null,
                        getString(R.string.button_ok), null, null, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // A failed launch of the update URL is swallowed; the activity
                                // finishes either way.
                                try {
                                    startActivity(new Intent(
                                            Intent.ACTION_VIEW,
                                            Uri.parse(model.getAndroid_update_url())));
                                } catch (Exception e) {
                                }
                                finish();
                            }
                        });
            } else
                forceUpdate = false;
        }
    }

    public void updateSplashImage() {
        // compareTime picks the image index; -1 from a parse failure falls through to index 0.
        int time = compareTime();
        String url;
        //0 : morning to sunset, 1 : sunset to evening, 2 : night
        if (time == 2) {
            url = ConfigData.getInstance(this).getSplash_images().get(2);
        } else if (time == 0) {
            url = ConfigData.getInstance(this).getSplash_images().get(0);
        } else if (time == 1) {
            url = ConfigData.getInstance(this).getSplash_images().get(1);
        } else {
            url = ConfigData.getInstance(this).getSplash_images().get(0);
        }
        // This load sets the completion flag. displayImage below then shows the same URL in
        // iv_splash, with a transparent placeholder.
        ImageLoader.getInstance().loadImage(url, setOptions(0, true, true),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        findViewById(R.id.layout_splash)
                                .setVisibility(View.VISIBLE);

                        dlSplashImage = true;
                        checkCompleteTask();

                        // If the first check already navigated, both flags were cleared, so this
                        // later call finds dlHomeImage false and does nothing.
                        new Handler().postDelayed(new Runnable() {
                            public void run() {
                                dlSplashImage = true;
                                checkCompleteTask();

                            }
                        }, 200);
                    }

                    // A failed load still sets the flag, so a broken image URL does not block
                    // navigation.
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        dlSplashImage = true;
                        checkCompleteTask();
                    }
                });

        ImageLoader.getInstance().displayImage(url, (ImageView) findViewById(R.id.iv_splash), setOptions(R.drawable.transparent, true, true));

    }

    public void updateHomeImage() {
        // The home background is only loaded here and not displayed; both outcomes count as done.
        String url = ConfigData.getInstance(this).getHome_bg_image();

        ImageLoader.getInstance().loadImage(url, setOptions(0, true, true),
                new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view,
                                                  Bitmap loadedImage) {
                        dlHomeImage = true;
                        checkCompleteTask();
                    }

                    @Override
                    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
                        dlHomeImage = true;
                        checkCompleteTask();
                    }
                });

    }

    /**
     * Returns 2 before the morning time or after the evening time, 0 from morning to sunset
     * inclusive, and 1 after sunset up to the evening time; returns -1 if a time fails to parse.
     * All four values parse onto the same epoch date, so only time of day is compared. Example:
     * morning 06:00:00, sunset 18:00:00, evening 20:00:00 and a current time of 19:30 give 1,
     * while 20:15 gives 2.
     */
    public int compareTime() {
        int time = -1;
        try {
            String morning = ConfigData.getInstance(this).getSplash_online().getMorning_time_android();
            SimpleDateFormat dateFormat = new SimpleDateFormat(
                    "HH:mm:ss");
            Date morningTime = null;
            morningTime = dateFormat.parse(morning);

            String sunset = ConfigData.getInstance(this).getSplash_online().getSunset_time_android();
            Date sunsetTime = dateFormat.parse(sunset);
            String evening = ConfigData.getInstance(this).getSplash_online().getEvening_time_android();
            Date eveningTime = dateFormat.parse(evening);

            // The current time is rebuilt from hour and minute and parsed as HH:mm, so seconds are
            // dropped and comparisons work at minute precision.
            String currentTime = DateHelper.getInstance().getCurrentHour() + ":" + DateHelper.getInstance().getCurrentMinute();
            Date currentDate = new SimpleDateFormat("HH:mm")
                    .parse(currentTime);

            Log.i(LOG_TAG, "x :   " + currentDate);

            if (currentDate.before(morningTime) || currentDate.after(eveningTime)) {
                time = 2;
            } else if ((currentDate.after(morningTime) && currentDate.before(sunsetTime)) || (currentDate.equals(morningTime)) || (currentDate.equals(sunsetTime))) {
                time = 0;
            } else {
                time = 1;
            }


        } catch (ParseException e) {
            e.printStackTrace();
        }
        Log.i(LOG_TAG, "time :   " + time);

        return time;
    }


    /**
     * Called from both image callbacks and from the location callback. If location has not been
     * handled yet, it stops waiting and sets showAboutUs. Navigation needs both image flags and no
     * force update; the flags are cleared before navigating so a later call cannot schedule it
     * again.
     */
    void checkCompleteTask() {
        if (!checkLocation) {
            showAboutUs = true;
            checkLocation = true;
        }
        if (dlSplashImage && dlHomeImage && !forceUpdate) {
            dlSplashImage = false;
            dlHomeImage = false;
            nextPage();
        }
    }


    void nextPage() {
        // The post goes through the field handler so that onDestroy can cancel it.
        handler.postDelayed(runnable, 100);
    }
}
