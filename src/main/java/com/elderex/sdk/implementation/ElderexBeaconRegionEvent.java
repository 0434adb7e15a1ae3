/*
 * Adds the region and the beacon reading that caused the event to a base event, and carries both
 * through a Parcel. The base fields go first, then a presence flag and, when there is a beacon,
 * its five values; the Parcel constructor reads them in that same order.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;

/**
 * An entry into, or exit from, a beacon region, with the beacon reading that caused it.
 */
public class ElderexBeaconRegionEvent extends ElderexEvent {

    public final ElderexBeaconRegion region;
    public final ElderexBeacon beacon;

    public ElderexBeaconRegionEvent(ElderexBeaconRegion region, ElderexRule rule, ElderexBeacon beacon, int eventKind) {
        super(region, rule, eventKind);
        this.region = region;
        this.beacon = beacon;
    }

    protected ElderexBeaconRegionEvent(Parcel in) {
        super(in);
        // The region is not written separately; it is the area the base class already unparcelled,
        // cast back.
        region = (ElderexBeaconRegion) area();
        // The constructor recomputes distance and proximity; secondaryProximity, secondaryDistance
        // and seenAt are not parcelled, so they come back as -1, -1 and 0.
        beacon = in.readInt() == 0 ? null : new ElderexBeacon(in.readString(), in.readInt(), in.readInt(), in.readInt(), in.readInt());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(beacon == null ? 0 : 1);
        if (beacon != null) {
            dest.writeString(beacon.getProximityUuid());
            dest.writeInt(beacon.getMajor());
            dest.writeInt(beacon.getMinor());
            dest.writeInt(beacon.getTxPower());
            dest.writeInt(beacon.getRssi());
        }
    }

    public static final Creator<ElderexBeaconRegionEvent> CREATOR = new Creator<ElderexBeaconRegionEvent>() {
        public ElderexBeaconRegionEvent createFromParcel(Parcel source) {
            return new ElderexBeaconRegionEvent(source);
        }

        public ElderexBeaconRegionEvent[] newArray(int size) {
            return new ElderexBeaconRegionEvent[size];
        }
    };
}
