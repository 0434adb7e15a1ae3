package com.elderex.sdk.implementation;

/**
 * One reading of an iBeacon: its identity, the power it advertises at one metre, the received
 * signal strength, and the distance and proximity worked out from them. secondaryProximity and
 * secondaryDistance hold the previous reading of the same beacon (-1 when there is none), so a
 * rule can see the beacon cross into or out of its proximity range.
 */
public class ElderexBeacon {

    private final String proximityUuid;
    private final int major;
    private final int minor;
    private final int txPower;
    private final int rssi;
    private final double distance;
    private final int proximity;

    public int secondaryProximity = -1;
    public double secondaryDistance = -1;

    /** android.os.SystemClock.elapsedRealtime() of the reading. */
    public long seenAt;

    public ElderexBeacon(String proximityUuid, int major, int minor, int txPower, int rssi) {
        this.proximityUuid = proximityUuid;
        this.major = major;
        this.minor = minor;
        this.txPower = txPower;
        this.rssi = rssi;
        this.distance = distanceOf(txPower, rssi);
        this.proximity = proximityOf(distance);
    }

    /**
     * Log-distance path loss with exponent 2: at the advertised one-metre power the distance is
     * 1 m, and every 6 dB weaker doubles it. -1 when either value is missing.
     */
    static double distanceOf(int txPower, int rssi) {
        if (rssi == 0 || txPower == 0) {
            return -1;
        }
        return Math.pow(10.0, (txPower - rssi) / 20.0);
    }

    /** 1 immediate (under 0.5 m), 2 near (under 3 m), 3 far, -1 unknown. */
    static int proximityOf(double distance) {
        if (distance < 0) {
            return -1;
        }
        return distance < 0.5 ? 1 : distance < 3.0 ? 2 : 3;
    }

    public String getProximityUuid() { return proximityUuid; }
    public int getMajor() { return major; }
    public int getMinor() { return minor; }
    public int getTxPower() { return txPower; }
    public int getRssi() { return rssi; }
    public double getDistance() { return distance; }
    public int getProximity() { return proximity; }

    @Override
    public String toString() {
        return String.format("(beacon %s %d %d (rssi %d) (distance %.2f) (proximity %d))", proximityUuid, major, minor, rssi, distance, proximity);
    }
}
