/*
 * Runs on reconnection for ReconnectionListener. It fetches application limits unless they are
 * already stored, then either refreshes the advertising id or, without tracking mode, retries
 * registration while the user is not registered. Any exception, including getInstance failing, is
 * printed and dropped.
 */
package com.elderex.sdk.implementation;

final class ReconnectionTask implements Runnable {

    final ReconnectionListener owner;

    ReconnectionTask(ReconnectionListener owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        try {
        	if (!ElderexSDK.getInstance().preferences.getBoolean("GLOBAL_LIMITS_FETCHED", false)) {
	            owner.sdk.fetchApplicationLimits();
        	}

	        // check advertising id if advertising tracking is enabled
	        boolean advertisingTrackingModeEnabled = owner.sdk.preferences.getBoolean("advertising_tracking_mode_enabled", false);
	        if (advertisingTrackingModeEnabled) new AdvertisingIdTask(owner.sdk).execute();
	        else if (!owner.sdk.userUpdated) {
	            owner.sdk.registerCurrentUser(new ReconnectionRegistrationCallback(this));
	        }
        } catch (Exception ex) {
        	ex.printStackTrace();
        }
    }
}
