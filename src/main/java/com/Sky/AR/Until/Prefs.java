package com.Sky.AR.Until;

import android.content.Context;

import com.Sky.AR.settings.Config;

import helper.StorageHelper;

/**
 * Static boolean flags (screen-visit flags, the rating prompt) kept in the same preference file as
 * StorageHelper. initPrefs must run first; MyApplication calls it in onCreate.
 */
public class Prefs {

    private static Context mContext;

    public static void initPrefs(Context ctx) {
        mContext = ctx.getApplicationContext();
    }

    /** A key never saved gives defValue. */
    public static boolean getBoolean(String key, boolean defValue) {
        if (!mContext.getSharedPreferences(Config.store, Context.MODE_PRIVATE).contains(key))
            return defValue;
        return StorageHelper.getInstance(mContext).getPrefsBoolean(key);
    }

    public static void putBoolean(String key, boolean value) {
        StorageHelper.getInstance(mContext).savePrefs(key, value);
    }
}
