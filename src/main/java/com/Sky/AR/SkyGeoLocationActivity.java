/*
 * Works as an AR screen that builds the points of interest for the current viewing zone and passes
 * them as JSON to the page's World.loadPoisFromJsonData once a device location is known. onCreate
 * calls loadLocation after one second, and MyApplication calls it again on reality updates;
 * injectData then waits on a background thread for lastKnownLocaton before sending.
 */
package com.Sky.AR;

import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

import com.Sky.AR.ar.ARModelViewActivity;
import com.Sky.AR.data.TourData;
import com.Sky.AR.object.TourModel;
import com.Sky.AR.settings.Config;

import helper.StorageHelper;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class SkyGeoLocationActivity extends ARModelViewActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Send POI information when the app has successfully obtained a location.
        final Handler handler = new Handler();
        // Posted on a Handler one second after creation instead of running inline.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                loadLocation();
            }
        }, 1000);


    }

    /**
     * The last POI array built here; injectData reads it only when the location wait ends, so data
     * from a later loadLocation is what gets sent.
     */
    JSONArray poiData;

    public void loadLocation() {

        try {
            // The zone comes from the stored latestView preference, not from a parameter; if it is
            // missing or empty, an empty array is sent.
            String zone = StorageHelper.getInstance(this).getPrefsString(Config.latestView);
            if (zone != null && !zone.isEmpty()) {
                List<TourModel> tourList = null;

                JSONArray jArray = new JSONArray();
                if (zone.equals("E")) {
                    tourList = TourData.getInstance(this).getTours().getE();
                } else if (zone.equals("S")) {
                    tourList = TourData.getInstance(this).getTours().getS();
                } else if (zone.equals("W")) {
                    tourList = TourData.getInstance(this).getTours().getW();
                } else if (zone.equals("N")) {
                    tourList = TourData.getInstance(this).getTours().getN();
                }

                // Zone "x" leaves jArray empty, so the page receives [].
                if (!zone.equals("x")) {
                    for (int i = 0; i < tourList.size(); i++) {
                        TourModel tourModel = tourList.get(i);

                        JSONObject arrayObj = new JSONObject();


                        // Each tour becomes one object, with its title as both description and
                        // name, plus its id and coordinates.
                        arrayObj.put("description", tourModel.getTour_title());
                        arrayObj.put("id", tourModel.getTour_id());
                        arrayObj.put("latitude", tourModel.getLatitude());
                        arrayObj.put("longitude", tourModel.getLongitude());
                        arrayObj.put("altitude", tourModel.getAltitude());
                        arrayObj.put("name", tourModel.getTour_title());
                        arrayObj.put("altitude", "500");



                        jArray.put(arrayObj);
                    }
                }
                poiData = jArray;

            } else {
                poiData = new JSONArray("[]");

            }
        } catch (Exception e) {
            // On a failure, poiData keeps its previous value, which is sent again if it is not
            // null.
            e.printStackTrace();
        }


        // Null only until the first array has been assigned.
        if (poiData != null) {
            injectData();
        }
    }


    @Override
    protected boolean hasGeo() {
        return true;
    }

    @Override
    public void injectData() {
        // Waits for a location on a background thread before passing the POI data to the page.

        if (isLoading) {
            // A call made during a wait returns at once; the running thread then sends whatever
            // poiData holds when the location arrives.
            return;
        }

        Thread t = new Thread(new Runnable() {

            @Override
            public void run() {
                isLoading = true;
                // Polls every 2 s, showing a toast each time, until a location exists or the
                // activity is finishing; an interrupt ends the wait.
                while (lastKnownLocaton == null && !isFinishing()) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(SkyGeoLocationActivity.this, R.string.location_fetching, Toast.LENGTH_SHORT).show();
                        }
                    });
                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        break;
                    }
                }
                // Sends nothing if the screen finished first; the whole array goes as one string
                // argument.
                if (lastKnownLocaton != null && !isFinishing()) {
                    callJavaScript("World.loadPoisFromJsonData", new String[]{poiData.toString()});
                }
                isLoading = false;
            }
        });
        t.start();
    }


}
