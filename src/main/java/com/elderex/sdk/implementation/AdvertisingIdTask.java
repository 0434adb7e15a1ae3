/*
 * Reads the advertising id on a background thread, then continues on the main thread. A new,
 * non-empty id is stored under "advertisingId" and written into the "advertising_id" field of the
 * stored "user.data" JSON. Registration then runs when that happened or when no earlier
 * registration has succeeded. AdvertisingIdRegistrationCallback marks success on the same
 * ElderexSDK.
 */
package com.elderex.sdk.implementation;

import android.content.SharedPreferences;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import java.io.IOException;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvertisingIdTask extends AsyncTask<Void, Void, String> {

    final ElderexSDK sdk;

    public AdvertisingIdTask(ElderexSDK sdk) {
        this.sdk = sdk;
    }

    @Override
    protected String doInBackground(Void... params) {
        // Play services may block, so the lookup runs on the AsyncTask worker thread; the result
        // arrives in onPostExecute on the main thread.
        return fetchAdvertisingId();
    }

    @Override
    protected void onPostExecute(String advertisingId) {
        boolean shouldUpdateUser = false;

        // An empty default means that on the first run any non-empty id counts as changed.
        String previousAdvertisingId = sdk.preferences.getString("advertisingId", "");

        // A null id (lookup failed) or an empty id leaves the stored data alone; an unchanged id
        // skips the rewrite too.
        if (advertisingId != null && !advertisingId.equals("") && !previousAdvertisingId.equals(advertisingId)) {
            SharedPreferences.Editor preferencesEditor = sdk.preferences.edit();
            preferencesEditor.putString("advertisingId", advertisingId);
            preferencesEditor.commit();
            try {
                String userData = sdk.getUserDataJson();
                // When "user.data" has never been saved, freshly built device JSON is the base, so
                // the first save has the full device fields plus the id.
                String userJson = sdk.preferences.getString("user.data", userData);
                JSONObject userJsonObject = new JSONObject(userJson);
                // Removing the key first and then putting it again leaves one "advertising_id"
                // entry with the new value.
                userJsonObject.remove("advertising_id");
                userJsonObject.put("advertising_id", advertisingId);
                String userJsonFinal = userJsonObject.toString();

                preferencesEditor = sdk.preferences.edit();
                preferencesEditor.putString("user.data", userJsonFinal);
                preferencesEditor.commit();
                shouldUpdateUser = true;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Registers even with an unchanged id while userUpdated is false, so a failed earlier
        // registration is retried on every run.
        if (shouldUpdateUser || !sdk.userUpdated) sdk.registerCurrentUser(new AdvertisingIdRegistrationCallback(this));
    }

    private String fetchAdvertisingId() {
        com.google.android.gms.ads.identifier.AdvertisingIdClient.Info adInfo = null;
        try {
            adInfo = AdvertisingIdClient.getAdvertisingIdInfo(sdk.context);
        } catch (GooglePlayServicesNotAvailableException e) {
            e.printStackTrace();
        } catch (GooglePlayServicesRepairableException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        String advertisingId = null;
        try {
            // Any of the three caught lookup errors leaves adInfo null; the NullPointerException
            // path then turns that into a null result.
            advertisingId = adInfo.getId();
        } catch (NullPointerException e) {
            e.printStackTrace();
        }

        return advertisingId;
    }
}
