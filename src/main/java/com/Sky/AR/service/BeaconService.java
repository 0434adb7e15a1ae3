package com.Sky.AR.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.Sky.AR.MyApplication;
import com.Sky.AR.settings.Config;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.ElderexSDK;
import com.elderex.sdk.implementation.ElderexEvent;
import com.elderex.sdk.obfuscated.GeofenceManager;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import helper.StorageHelper;

/**
 * Turns the Elderex beacon events into the app's messages and zone state. init() starts the SDK's
 * beacon monitoring and becomes its area delegate (of geofences too), with the SDK's own
 * notifications off: each rule's notification comes here, and its payload's "type" picks the
 * MyApplication router (a dialog in the foreground, a notification in the background). A zone entry also stores the zone
 * (latestView, with its time in epoch seconds), the map image and at_sky100; a coupon adds its id
 * to the stored beacon coupon list.
 */
public class BeaconService extends Service implements ElderexAreaDelegate {

    private Context context;

    public BeaconService() {
    }

    public BeaconService(Context context) {
        this.context = context;
    }

    public void init() {
        // The facade first: it applies the server and namespace settings to the SDK it creates.
        ElderexSDK.getSharedInstance(context);
        ElderexBeaconManager beaconManager = ElderexBeaconManager.getInstance(
                com.elderex.sdk.implementation.ElderexSDK.getInstance(context).getBeaconManager());
        beaconManager.setAutomaticUserNotificationSendingEnabled(false);
        beaconManager.setDelegate(this);
        beaconManager.start();
        // Notifications are off for geofences too (one setting), so their rules come here as well.
        GeofenceManager geofences = com.elderex.sdk.implementation.ElderexSDK.getInstance(context).getGeofenceManager();
        if (geofences != null) ElderexGeofenceManager.getInstance(geofences).setDelegate(this);
    }

    @Override
    public boolean shouldNotifyUserForEvent(ElderexEvent event) {
        return true;
    }

    @Override
    public void notifyUserForEvent(ElderexEvent event) {
        JSONObject payload = event.notification().getPayload();
        if (payload == null) return;
        String msg = event.notification().getShortText();
        String type = payload.optString("type");
        MyApplication app = MyApplication.getApplication();
        StorageHelper storage = StorageHelper.getInstance(app);

        if (type.equals("zone") || type.equals("clear_reality")) {
            String zone = payload.optString("zone");
            storage.savePrefs(Config.latestView, zone);
            storage.savePrefs(Config.latestViewTs, (int) (System.currentTimeMillis() / 1000));
            if (payload.has("map_image_name"))
                storage.savePrefs(Config.map_image_name, payload.optString("map_image_name"));
            if (payload.has("at_sky100"))
                storage.savePrefs(Config.at_sky100, payload.optBoolean("at_sky100"));
            if (type.equals("zone"))
                app.updateReality(zone, msg);
            else
                app.clearReality();
        } else if (type.equals("coupon")) {
            List<String> coupons = new ArrayList<>();
            Object stored = storage.readObject(Config.beacon);
            if (stored != null) coupons.addAll((List<String>) stored);
            String couponId = payload.optString("coupon_id");
            if (!couponId.isEmpty() && !coupons.contains(couponId)) {
                coupons.add(couponId);
                storage.saveObject(Config.beacon, coupons);
            }
            app.getNewCoupon(msg);
        } else if (type.equals("questionnaire")) {
            app.getQuestionnaire(msg, payload.optString("link"));
        } else if (type.equals("web_link")) {
            app.openWebLink(msg, payload.optString("link"));
        } else if (type.equals("ar")) {
            app.msgArHandle(msg);
        } else if (type.equals("message")) {
            app.sendMessage(msg);
        }
    }

    @Override
    public void notificationActionTriggeredForEvent(ElderexEvent event, String customAction) {
        // The rules name no notification actions, and the SDK's own notifications are off.
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
