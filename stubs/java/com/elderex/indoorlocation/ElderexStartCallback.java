// Stand-in for the Elderex indoor-location engine's start callback (closed SDK, not available here).
package com.elderex.indoorlocation;

public interface ElderexStartCallback {
    void onSuccess();

    void onFailure();

    void onRestartedAfterContentAutoUpdated();
}
