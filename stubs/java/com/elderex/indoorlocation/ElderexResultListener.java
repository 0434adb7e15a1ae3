// Stand-in for the Elderex indoor-location engine's result callback (closed SDK, not available here).
package com.elderex.indoorlocation;

public interface ElderexResultListener {
    void error(String reason);

    void success();
}
