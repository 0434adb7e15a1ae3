// Stand-in for the Elderex indoor-location engine's beacon scanning strategy (closed SDK, not
// available here). The app only creates the default one and hands it to the manager.
package com.elderex.beacon;

public class ScanningStrategy {
    public ScanningStrategy() {
    }
}
