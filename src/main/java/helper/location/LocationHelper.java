/*
 * Wraps LocationManager to get a position once: requestLocationUpdates registers a listener that
 * stores the first fix in the shared static mLocation and runs a success callback, while a delayed
 * task runs a fail callback after a timeout. The three-argument form drives this for GPS and
 * network together and lets only the first outcome through. getCurrentLocation then picks between
 * mLocation and the last known fix using isBetterLocation, and the other methods check providers,
 * permissions and settings or reverse geocode a position.
 */
package helper.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocationHelper {

    private static final String LOG_TAG = LocationHelper.class.getSimpleName();
    private static final boolean SHOW_LOCATION_INFO = false;
    public static final int MY_PERMISSIONS_REQUEST_LOCATION = 10001;
    /**
     * Two minutes in milliseconds, 120000, used as the staleness threshold in isBetterLocation.
     */
    private static final int TWO_MINUTES = 1000 * 60 * 2;

    /**
     * Shared by all requests: the latest fix received by any listener, read by the callbacks and
     * by getCurrentLocation.
     */
    private static Location mLocation;

    /**
     * Registers for one provider; success runs on the first fix, failure after timeoutSeconds, and
     * a timeout of zero or less schedules no failure.
     */
    public static void requestLocationUpdates(final Context context, String locationProvider, final Callback<Object> successCallback, final Callback<Object> failCallback, int timeoutSeconds) {
        // Created on the calling thread, so that thread needs a Looper for the timeout to be
        // posted.
        final Handler handler = new Handler();
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Stored before the permission check, so the fix is kept even if the listener is
                // not removed.
                mLocation = location;
                if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                        ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                    // Unregistering after the first fix keeps the success callback from running
                    // again for this request.
                    locationManager.removeUpdates(this);
                    if (successCallback != null) {
                        try {
                            successCallback.call();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                Log.d(LOG_TAG, provider + " onStatusChanged");
            }
            @Override
            public void onProviderEnabled(String provider) {
                Log.d(LOG_TAG, provider + " onProviderEnabled");
            }
            @Override
            public void onProviderDisabled(String provider) {
                Log.d(LOG_TAG, provider + " onProviderDisabled");
            }
        };
        // Request location updates from the given provider.
        if (hasPermission(context)) {
            // Zero minimum time and distance ask for every update; without permission no listener
            // is registered, yet the timeout below is still scheduled.
            locationManager.requestLocationUpdates(locationProvider, 0, 0, locationListener);
        }
        if (timeoutSeconds > 0) {
            Runnable r = new Runnable () {
                @Override
                public void run() {
                    // The timeout is not cancelled when a fix arrives, so it still removes the
                    // listener and runs the fail callback; callers that need one outcome must
                    // guard it, as the three-argument form does.
                    if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                            ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
                        locationManager.removeUpdates(locationListener);
                        if (failCallback != null) {
                            try {
                                failCallback.call();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } ;
            // Seconds to milliseconds: a 60 second timeout posts the task 60000 ms later.
            handler.postDelayed(r, timeoutSeconds * 1000);
        }
    }

    public static void requestLocationUpdates(final Context context, final LocationUpdateCallback<Object> successCallback, final Callback<Object> failCallback) {
        // Shared by both providers' callbacks, so whichever success or timeout runs first wins and
        // later ones are ignored.
        final AtomicBoolean called = new AtomicBoolean(false);

        final Callback<Object> sCallback = new Callback<Object>() {
            @Override
            public Object call() throws Exception {
                Log.d(LOG_TAG, "called=" + called);
                if (!called.get()) {
                    called.set(true);
                    if (mLocation != null) {
                    }
                    if (successCallback != null) {
                        successCallback.call(mLocation);
                    }
                }
                return null;
            }
        };

        final Callback<Object> fCallback = new Callback<Object>() {
            @Override
            public Object call() throws Exception {
                if (!called.get()) {
                    called.set(true);
                    if (failCallback != null) {
                        failCallback.call();
                    }
                }
                return null;
            }
        };

        // Priority order: GPS, then Network.
        if (checkLocationProviderStatus(context, LocationManager.GPS_PROVIDER)) {
            // GPS waits up to 60 s and network 20 s; with both enabled and no fix within 20 s, the
            // network timeout reports failure even though GPS may still be listening. With neither
            // enabled, no callback ever runs.
            requestLocationUpdates(context, LocationManager.GPS_PROVIDER, sCallback, fCallback, 60);
        }
        if (checkLocationProviderStatus(context, LocationManager.NETWORK_PROVIDER)) {
            requestLocationUpdates(context, LocationManager.NETWORK_PROVIDER, sCallback, fCallback, 20);
        }
    }

    public static Location getLastKnownLocation(Context context, String locationProvider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Without fine or coarse permission the method returns null instead of asking the manager.
        if (ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            return locationManager.getLastKnownLocation(locationProvider);
        }
        return null;
    }

    public static Location getLastKnownLocation(Context context) {
        // GPS is tried first; the network provider's fix is used only when GPS has none.
        Location location = getLastKnownLocation(context, LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = getLastKnownLocation(context, LocationManager.NETWORK_PROVIDER);
        }
        if (location != null) {
            // Logs coordinates, or null when neither provider has a stored fix.
            Log.i(LOG_TAG, "Last location: " + location.getLatitude() + ", " + location.getLongitude());
        } else {
            Log.i(LOG_TAG, "Last location: null");
        }
        return location;
    }

    public static boolean checkLocationProviderStatus(Context context, String locationProvider) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Reports whether the provider is enabled in settings, not whether a fix is available.
        return locationManager.isProviderEnabled(locationProvider);
    }

    public static boolean checkAllLocationProviderStatus(Context context) {
        return checkLocationProviderStatus(context, LocationManager.GPS_PROVIDER)
                || checkLocationProviderStatus(context, LocationManager.NETWORK_PROVIDER);
    }

    public static void openLocationSourceSettings(Context context) {
        context.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
    }

    public static void startGpsSetting(Context context) {
        // The settings screen opens only when both GPS and network are disabled.
        if (!checkAllLocationProviderStatus(context)) {
            openLocationSourceSettings(context);
        }
    }

    /** Determines whether one Location reading is better than the current Location fix
     * @param location  The new Location that you want to evaluate
     * @param currentBestLocation  The current Location fix, to which you want to compare the new one
     */
    public static boolean isBetterLocation(Location location, Location currentBestLocation) {
        boolean isBetter = false;
        if (currentBestLocation == null) {
            // A new location is always better than no location
            isBetter = true;
        } else {
            // Check whether the new location fix is newer or older
            long timeDelta = location.getTime() - currentBestLocation.getTime();
            // Example: a fix 150 s newer has timeDelta 150000, above 120000, so it wins whatever
            // its accuracy.
            boolean isSignificantlyNewer = timeDelta > TWO_MINUTES;
            boolean isSignificantlyOlder = timeDelta < -TWO_MINUTES;
            boolean isNewer = timeDelta > 0;

            if (isSignificantlyNewer) {
                // If it's been more than two minutes since the current location, use the new location
                // because the user has likely moved
                isBetter = true;
            } else if (isSignificantlyOlder) {
                // If the new location is more than two minutes older, it must be worse
                isBetter = false;
            } else {
                // Check whether the new location fix is more or less accurate
                int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
                // The accuracy difference is cast to int, so differences under one metre count as
                // equal: 20.4 against 20.0 gives 0, neither more nor less accurate.
                boolean isLessAccurate = accuracyDelta > 0;
                boolean isMoreAccurate = accuracyDelta < 0;
                // Example: a fix 30 s newer, 50 m against 20 m, from the same provider gives
                // accuracyDelta 30, less accurate but not by more than 200, so it is still better.
                boolean isSignificantlyLessAccurate = accuracyDelta > 200;

                // Check if the old and new location are from the same provider
                boolean isFromSameProvider = isSameProvider(location.getProvider(), currentBestLocation.getProvider());

                // Determine location quality using a combination of timeliness and accuracy
                isBetter = isMoreAccurate || isNewer && !isLessAccurate || isNewer && !isSignificantlyLessAccurate && isFromSameProvider;
            }
        }
        return isBetter;
    }

    /** Checks whether two providers are the same */
    public static boolean isSameProvider(String provider1, String provider2) {
        // Two null providers count as the same; a null and a non-null one do not.
        if (provider1 == null) {
            return provider2 == null;
        }
        return provider1.equals(provider2);
    }

    public static String getAddressFromLocation(Context mContext, double latitude, double longitude) {
        String strReturnedAddress = null;
        try {
            Geocoder geocoder = new Geocoder(mContext, Locale.getDefault());
            List<Address> addresses = geocoder.getFromLocation(latitude, longitude, 1);
            // Uses the first of at most one address the geocoder returns for the default locale.
            if (addresses != null && addresses.size() > 0) {
                Address returnedAddress = addresses.get(0);
                StringBuilder addressLines = new StringBuilder("");

                // Address lines are joined with no separator; an address with no lines gives an
                // empty string, while no result or an IOException gives null.
                for (int i = 0; i <= returnedAddress.getMaxAddressLineIndex(); i++) {
                    addressLines.append(returnedAddress.getAddressLine(i));
                }
                strReturnedAddress = addressLines.toString();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return strReturnedAddress;
    }

    public static boolean hasPermission(Context context) {
        // Either fine or coarse location is enough.
        return ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(final Activity activity) {
        if (!LocationHelper.hasPermission(activity)) {
            Log.d(LOG_TAG, "Request location permission");
            // Both permissions are requested together; the answer comes to the activity under
            // request code 10001.
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION},
                    MY_PERMISSIONS_REQUEST_LOCATION);
        }
    }

    public static Location getCurrentLocation(Context context) {
        Location currentLocation;
        // With no fix received yet, the last known location is used as is.
        if (mLocation == null) {
            currentLocation = getLastKnownLocation(context);
        } else {
            Location lastKnownLocation = getLastKnownLocation(context);
            // A null last known location makes isBetterLocation return true, so mLocation is kept.
            if (LocationHelper.isBetterLocation(mLocation, lastKnownLocation)) {
                currentLocation = mLocation;
            } else {
                currentLocation = lastKnownLocation;
            }
        }
        if (currentLocation != null) {
            Log.i(LOG_TAG, "Current location: " + currentLocation.getLatitude() + "," + currentLocation.getLongitude());
        } else {
            Log.i(LOG_TAG, "Current location: null");
        }
        return currentLocation;
    }

}
