/*
 * Queues two independent GETs through the inherited ApiClient. One goes to the rules path, uses
 * the inherited listener and is flagged as a rules request. The other goes to the beacon API path
 * and reports to the separate beacons listener. Each request carries the namespace and device UUID
 * of its own manager, and the two responses may arrive in either order.
 */
package com.elderex.sdk.obfuscated;

import android.content.Context;

public final class RulesFetchRequest extends FetchRequest {

    private Context context;
    private BeaconManager beaconManager;
    private BeaconManager.BeaconsListener beaconsListener;

    public RulesFetchRequest(Context context, BeaconManager beaconManager, BeaconManager.RulesListener rulesListener, BeaconManager.BeaconsListener beaconsListener) {
        super(context, beaconManager, rulesListener);
        this.context = context;
        this.beaconManager = beaconManager;
        this.beaconsListener = beaconsListener;
    }

    @Override
    public final void fetchRules() {
        // Logging is skipped when no EventLogger instance exists.
        if (EventLogger.getInstance() != null) EventLogger.getInstance().log("FETCHING_RULES_BEGIN");

        String url;
        url = rulesManager.sdk.baseUrl + rulesManager.getRulesPath();
        ServerRequest rulesRequest = new ServerRequest(url, listener);
        rulesRequest.namespace = rulesManager.namespace;
        rulesRequest.udid = rulesManager.sdk.getDeviceUuid();
        rulesRequest.isRulesRequest = true;
        apiClient.enqueue(rulesRequest);

        // Here the base URL comes from beaconManager's sdk rather than rulesManager's, and
        // isRulesRequest stays false.
        url = beaconManager.sdk.baseUrl + BeaconManager.getApiPath();
        ServerRequest configRequest = new ServerRequest(url, beaconsListener);
        configRequest.namespace = beaconManager.namespace;
        configRequest.udid = beaconManager.sdk.getDeviceUuid();
        apiClient.enqueue(configRequest);
    }
}
