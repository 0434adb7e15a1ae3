// Stand-in for the Elderex indoor-location engine's position update (closed SDK, not available
// here): a point on a floor of a map and the zone closest to it, shown as text by MapFragment.
package com.elderex.indoorlocation;

import java.util.Locale;

public class ElderexPositionUpdate {
    private final double x;
    private final double y;
    private final int floorNumber;
    private final ElderexZone closestZone;

    public ElderexPositionUpdate(double x, double y, int floorNumber, ElderexZone closestZone) {
        this.x = x;
        this.y = y;
        this.floorNumber = floorNumber;
        this.closestZone = closestZone;
    }

    public ElderexZone getClosestZone() {
        return closestZone;
    }

    @Override
    public String toString() {
        return String.format(Locale.US, "(%.1f, %.1f) floor %d", x, y, floorNumber);
    }
}
