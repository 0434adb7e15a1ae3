// Stand-in for the Elderex indoor-location engine's preferences class (closed SDK, not available
// here); the app uses only its log tag.
package com.elderex.util;

public class MyPreferences {
    public static final String TAG = "ElderexIndoorLocation";
}
