package com.Sky.AR.object;

/**
 * config.json's force_update: version_android is the lowest build the server accepts, as text.
 */
public class ForceUpdateModel {
    private String version_android;
    private boolean enable;
    private String android_update_url;

    public String getVersion_android() {
        return version_android;
    }

    public boolean isEnable() {
        return enable;
    }

    public String getAndroid_update_url() {
        return android_update_url;
    }
}
