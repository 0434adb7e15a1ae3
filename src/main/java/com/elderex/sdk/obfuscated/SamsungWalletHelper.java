/*
 * Answer listener for a wallet pass request. On success it reads "url" from the JSON and starts an
 * ACTION_VIEW activity that only the Samsung Wallet package may handle; a missing URL or a wallet
 * that cannot open it is only logged, and so are request errors. isAvailable checks the install
 * through PackageManager, and the helper keeps the application context, so no Activity is held.
 */
package com.elderex.sdk.obfuscated;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.util.Log;

import com.android.volley.VolleyError;

import org.json.JSONObject;

/**
 * Opens a wallet pass in the Samsung Wallet app: the SDK asks the pass URL of a rule's action,
 * and the answer's "url" is handed to the wallet.
 */
public final class SamsungWalletHelper implements ServerResponseListener {

    static final String WALLET_PACKAGE = "com.sec.android.wallet";

    private final Context context;

    private SamsungWalletHelper(Context context) {
        this.context = context;
    }

    public static SamsungWalletHelper create(Context context) {
        // The application context is kept, so the helper can outlive the caller's Activity.
        return new SamsungWalletHelper(context.getApplicationContext());
    }

    /**
     * True when the wallet app is installed.
     */
    public static boolean isAvailable(Context context) {
        try {
            // getPackageInfo throws NameNotFoundException when the package is not installed, which
            // becomes false.
            context.getPackageManager().getPackageInfo(WALLET_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    @Override
    public void onResponse(JSONObject response) throws Exception {
        // optString gives "" when the key is absent, which is caught by the empty check below.
        String url = response.optString("url");
        if (url.isEmpty()) {
            Log.e("elderex.SamsungWallet", "No pass URL in " + response);
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Limiting the intent to the wallet package means no other app can take the URL; if the
        // wallet has no matching activity, the catch below logs it.
        intent.setPackage(WALLET_PACKAGE);
        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            Log.e("elderex.SamsungWallet", "The wallet cannot open " + url, e);
        }
    }

    @Override
    public void onError(VolleyError error, String url) {
        Log.e("elderex.SamsungWallet", "Couldn't get the pass at " + url, error);
    }
}
