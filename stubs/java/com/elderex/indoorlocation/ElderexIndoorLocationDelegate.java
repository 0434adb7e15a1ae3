// Stand-in for the Elderex indoor-location engine's delegate (closed SDK, not available here): the
// eight updates the engine sends, as MyIndoorLocationDelegate overrides them.
package com.elderex.indoorlocation;

import java.util.List;

public interface ElderexIndoorLocationDelegate {
    void positionChanged(ElderexPositionUpdate update);

    void closestBeaconChanged(ElderexPositionUpdate update);

    void closestZoneChanged(ElderexPositionUpdate update);

    void zonesChanged(List<ElderexZone> zones);

    void closestNavigablePointChanged(ElderexPositionUpdate update);

    void beaconsUpdated(List<ILBeacon> ilBeacons);

    void mapChanged(String mapId, int floorNumber);

    void movementChanged(boolean isStopped);
}
