package com.elderex.sdk.obfuscated;

import android.content.Context;

public final class RulesFetchRequest extends FetchRequest {

    private Context context;
    private BeaconManager config;
    private BeaconManager.BeaconsListener callback;

    public RulesFetchRequest(Context context, BeaconManager config, BeaconManager.RulesListener callback, BeaconManager.BeaconsListener cb) {
        super(context, config, callback);
        this.context = context;
        this.config = config;
        this.callback = cb;
    }

    @Override
    public final void fetchRules() {
        if (EventLogger.getInstance() != null) EventLogger.getInstance().log("FETCHING_RULES_BEGIN");

        // Two independent requests are queued back to back. Neither waits for the other, so their
        // responses can arrive in either order.
        String baseUrl;
        baseUrl = rulesManager.sdk.baseUrl + rulesManager.getRulesPath();
        ServerRequest rulesRequest = new ServerRequest(baseUrl, listener);
        rulesRequest.namespace = rulesManager.namespace;
        rulesRequest.udid = rulesManager.sdk.getDeviceUuid();
        // Only the rules request is flagged and answered through the inherited listener. The
        // second request goes to the beacons callback, the last constructor argument.
        rulesRequest.isRulesRequest = true;
        apiClient.enqueue(rulesRequest);

        baseUrl = config.sdk.baseUrl + BeaconManager.getApiPath();
        ServerRequest configRequest = new ServerRequest(baseUrl, callback);
        configRequest.namespace = config.namespace;
        configRequest.udid = config.sdk.getDeviceUuid();
        apiClient.enqueue(configRequest);
    }
}
