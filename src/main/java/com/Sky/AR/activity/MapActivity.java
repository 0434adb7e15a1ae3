package com.Sky.AR.activity;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import com.Sky.AR.MyApplication;
import com.Sky.AR.R;
import com.Sky.AR.data.TourData;
import com.Sky.AR.fragment.TourFragment;
import com.Sky.AR.network.TourAPI;
import com.Sky.AR.settings.Config;
import com.Sky.AR.view.MessageDialog;
import com.Sky.AR.view.MessageDialog2;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.google.gson.Gson;
import com.elderex.fragment.BaseFragment;
import com.elderex.fragment.MapFragment;

import helper.AnalyticsHelper;
import helper.DialogHelper;
import helper.StorageHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Map screen with the Elderex MapFragment. The camera button opens the tour camera only when a
 * recent view is stored and Bluetooth is on.
 */
public class MapActivity extends BaseFragmentActivity implements BaseFragment.ViewController {

    /**
     * This is static and written only by checkCanPass. Read it right after calling checkCanPass,
     * since it is shared with every other instance.
     */
    public static boolean canPass = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map);
        init();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    void init() {
        // show the map tutorial first
        startActivity(new Intent(MapActivity.this, MapTutorialActivity.class));

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        findViewById(R.id.iv_camera).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                accessTourCamera();
            }
        });

        // Map
        final MapFragment mapFragment = MapFragment.getInstance();
        // The container is replaced with the shared MapFragment instance.
        getSupportFragmentManager().beginTransaction().replace(R.id.map_fragment, mapFragment).commit();

    }

    public void accessTourCamera() {
        // Stays false when the device has no Bluetooth adapter or it is off.
        boolean bluetoothEnabled = false;
        BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (mBluetoothAdapter != null) {
            if (mBluetoothAdapter.isEnabled())
                bluetoothEnabled = true;
            else
                bluetoothEnabled = false;
        } else
            bluetoothEnabled = false;

        checkCanPass("cam");
        // The proximity check comes before Bluetooth, so a user who is not near sees only that
        // message, even when Bluetooth is off.
        if (!canPass) {
            final MessageDialog messageDialog = new MessageDialog(MapActivity.this, getString(R.string.message_not_near_sky100), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {
                }
            });
            messageDialog.show();

        } else if (!bluetoothEnabled) {
            final MessageDialog messageDialog = new MessageDialog(MapActivity.this, getString(R.string.message_bluetooth_not_enable), getString(R.string.button_ok), new MessageDialog.AsyncResponse() {
                @Override
                public void confirm() {
                }
            });
            messageDialog.show();

        } else  {
            AnalyticsHelper.getInstance().setScreenTracker(Config.screenTourCam);
            callTourAPI();
        }
    }

    /**
     * "cam" sets canPass from a stored latest view, which expires after 2 hours (2*60*60 = 7200
     * s). A stored timestamp of 0 skips the expiry check. Example: a stored 1000 with now 8200
     * gives 7200, so the view is cleared and the timestamp becomes 8200. "map" checks the stored
     * map image name. Any other target leaves canPass unchanged.
     */
    void checkCanPass(String target) {
        if (target.equals("cam")) {
            Long tsLong = System.currentTimeMillis() / 1000;
            int tsInt = tsLong.intValue();
            if (StorageHelper.getInstance(MapActivity.this).getPrefsInt(Config.latestViewTs) != 0 && tsInt - StorageHelper.getInstance(MapActivity.this).getPrefsInt(Config.latestViewTs) >= 2 * 60 * 60) {
                StorageHelper.getInstance(MapActivity.this).savePrefs(Config.latestViewTs, tsInt);
                StorageHelper.getInstance(MyApplication.getApplication()).savePrefs(Config.latestView, "");
            }
            if (!StorageHelper.getInstance(MapActivity.this).getPrefsString(Config.latestView).equals(""))
                canPass = true;
            else
                canPass = false;

        } else if (target.equals("map")) {
            if (!StorageHelper.getInstance(MapActivity.this).getPrefsString(Config.map_image_name).equals(""))
                canPass = true;
            else
                canPass = false;
        }
    }

    void toCamVIew() {
        startActivity(new Intent(MapActivity.this, RoundActivity.class));
    }

    /**
     * On success, the tour data is stored and RoundActivity opens. On a network error, a retry
     * dialog appears, and retry calls this method again with no limit.
     */
    void callTourAPI() {
        DialogHelper.getInstance().showProgressDialog(MapActivity.this, null, getString(R.string.loading), false);
        TourAPI.get(
                this,
                new Response.Listener() {
                    @Override
                    public void onResponse(Object o) {
                        Log.i(LOG_TAG, "o :   " + o);

                        // The dialog is dismissed before parsing, so a JSONException (an answer
                        // without a "response" object) offers the retry without the spinner.
                        DialogHelper.getInstance().dismissProgressDialog();

                        try {
                            JSONObject jsonObject = new JSONObject(String.valueOf(o));
                            String response = jsonObject.getJSONObject("response").toString();
                            Gson gson = new Gson();

                            TourData.getInstance(MapActivity.this).setData(gson.fromJson(response, TourData.class));
                            // setAll runs after setData, on the freshly parsed tours.
                            TourData.getInstance(MapActivity.this).getTours().setAll();

                            // The flag is set before RoundActivity starts.
                            TourFragment.showLandmark = true;
                            toCamVIew();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            apiFailMessage();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        DialogHelper.getInstance().dismissProgressDialog();
                        apiFailMessage();
                    }
                }
        );
    }

    void apiFailMessage() {
        final MessageDialog2 messageDialog = new MessageDialog2(MapActivity.this, getString(R.string.message_no_network), getString(R.string.button_retry), getString(R.string.button_cancel), new MessageDialog2.AsyncResponse() {
            @Override
            public void confirm() {
                callTourAPI();
            }

            @Override
            public void dismiss() {
            }
        });
        messageDialog.show();
    }

    @Override
    public void onProgressDialogShowRequested(String message) {
    }

    @Override
    public void onProgressDialogHideRequested() {
    }

    @Override
    public void onMapFragmentRequested() {

    }

    @Override
    public void onScanQrCodeFragmentRequested() {

    }

    @Override
    public void onRadarFragmentRequested() {

    }

    @Override
    public void onSettingsFragmentRequested() {

    }

    @Override
    public void mapFragmentResumed() {

    }

    @Override
    public void radarFragmentResumed() {

    }

    @Override
    public void scanQrCodeFragmentResumed() {

    }

    @Override
    public void scanQrCodeFragmentPaused() {

    }

    @Override
    public void onDialogShowRequested(String title, String message, BaseFragment.DialogResponseListener dialogResponseListener, boolean showNegativeButton) {

    }

    @Override
    public void onNamespaceChanged(String currentNamespace) {

    }

    @Override
    public void onNoQrCodeScannedOrAccepted() {

    }
}
