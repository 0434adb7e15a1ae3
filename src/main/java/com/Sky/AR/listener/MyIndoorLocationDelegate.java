package com.Sky.AR.listener;

import com.elderex.indoorlocation.ILBeacon;
import com.elderex.indoorlocation.ElderexIndoorLocationDelegate;
import com.elderex.indoorlocation.ElderexPositionUpdate;
import com.elderex.indoorlocation.ElderexZone;

import java.util.List;

/**
 * Every ElderexIndoorLocationDelegate callback has an empty body, so position, beacon, zone, map and
 * movement updates sent here are ignored. Subclasses can override only the ones they need.
 */
public class MyIndoorLocationDelegate implements ElderexIndoorLocationDelegate {

    @Override
    public void positionChanged(ElderexPositionUpdate update) {

    }
    @Override
    public void closestBeaconChanged(ElderexPositionUpdate update) {

    }

    @Override
    public void closestZoneChanged(ElderexPositionUpdate update) {

    }

    @Override
    public void zonesChanged(List<ElderexZone> zones) {

    }

    @Override
    public void closestNavigablePointChanged(ElderexPositionUpdate update) {

    }

    @Override
    public void beaconsUpdated(List<ILBeacon> ilBeacons) {

    }

    @Override
    public void mapChanged(String mapId, int floorNumber) {

    }

    @Override
    public void movementChanged(boolean isStopped) {

    }
}
