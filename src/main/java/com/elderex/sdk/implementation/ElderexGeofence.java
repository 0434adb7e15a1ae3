/*
 * Models a circular geofence by centre coordinates and a radius in kilometres, loaded from a DTO,
 * stored through ORMLite and passed as a Parcelable. buildGeofence merges the transition types of
 * all rules into a Play services Geofence request keyed by the area id, and returns null when no
 * rule asks for a transition. replaceUrlPlaceholders adds the geofence manager's last known
 * location and a type marker to a rule's URL.
 */
package com.elderex.sdk.implementation;

import android.location.Location;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.obfuscated.AreaManager;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * A circular area given by a centre and a radius. buildGeofence multiplies the radius by 1000 for
 * metres, so the radius is held in kilometres.
 */
@DatabaseTable(tableName="ElderexGeofence")

public class ElderexGeofence extends ElderexArea implements Parcelable, com.elderex.sdk.ElderexGeofence {
    // IMPORTANT: If you ever change something in any of the serializable classes,
    // make sure you bump the serialVersionUID.
    private static final long serialVersionUID = 1;

    @DatabaseField(columnName="lat")
    private double mCenterLatitude;

    @DatabaseField(columnName="lng")
    private double mCenterLongitude;

    @DatabaseField(columnName="radius")
    private double mRadius;

    @Override
    public final AreaManager getAreaManager() throws Exception {
        return ElderexSDK.getInstance().getGeofenceManager();
    }

    public static final Parcelable.Creator<ElderexGeofence> CREATOR = new Creator<ElderexGeofence>() {
        public ElderexGeofence createFromParcel(Parcel source) {
            return new ElderexGeofence(source);
        }

        public ElderexGeofence[] newArray(int size) {
            return new ElderexGeofence[size];
        }
    };

    /**
     * Reads in writeToParcel's order. Rules and schedule data are not parceled, so a rebuilt copy
     * has none and buildGeofence would see no rules.
     */
    protected ElderexGeofence(Parcel p) {
        mGroupId = p.readString();
        mAddress = p.readString();
        mId = p.readString();
        mName = p.readString();
        mCenterLatitude = p.readDouble();
        mCenterLongitude = p.readDouble();
        mRadius = p.readDouble();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mGroupId);
        p.writeString(mAddress);
        p.writeString(mId);
        p.writeString(mName);
        p.writeDouble(mCenterLatitude);
        p.writeDouble(mCenterLongitude);
        p.writeDouble(mRadius);
    }

    @Override
    public double centerLatitude() {
        return mCenterLatitude;
    }

    @Override
    public double centerLongitude() {
        return mCenterLongitude;
    }

    @Override
    public double radius() {
        return mRadius;
    }

    /**
     * Returns null here; buildGeofence builds the Play services Geofence.
     */
    @Override
    public Geofence nativeGeofence() {
        return null;
    }

    public ElderexGeofence() {

    }

    /**
     * A missing centre defaults to 0.0, 0.0. A missing radius defaults to 0.01, which is 10 m once
     * buildGeofence converts it.
     */
    public ElderexGeofence(com.elderex.sdk.dto.Geofence geofence) {
        // Values are taken as given, so no range check is done on latitude, longitude or radius.
        super(geofence);
        mCenterLatitude = geofence.lat == null ? 0.0 : geofence.lat.doubleValue();
        mCenterLongitude = (geofence.lng == null) ? 0.0 : geofence.lng.doubleValue();
        mRadius = (geofence.radius == null) ? 0.01 : geofence.radius.doubleValue();
    }

    @Override
    public final String getAreaType() {
        return "G";
    }

    @Override
    public String toString() {
        String rulesString = mRules != null ? (new ArrayList<ElderexRule>(mRules)).toString() : (new ArrayList<ElderexRule>()).toString();
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (latitude %s) (longitude %s) (radius %s))",
                             getClass().getName(), id(), name(), address(), groupId(), getTimezone(), mStartDatetime, mEndDatetime, mLastUpdatedDatetime, super.getSchedule(),
                             rulesString, centerLatitude(), centerLongitude(), radius());
    }

    /**
     * Returns null when no rule sets a transition type, so callers must skip registering such an
     * area. The request id is the area id, which is how a Play services trigger maps back to this
     * area.
     */
    public final Geofence buildGeofence() {
        // combined transition types of all rules
        int transitionTypes = 0;
        Iterator<ElderexRule> iterator = (new ArrayList<ElderexRule>(mRules)).iterator();
        do {
            if (!iterator.hasNext()) {
                break;
            }
            ElderexRule rule = iterator.next();
            // OR-ing combines the flags, so for example a rule wanting enter (1) and another
            // wanting exit (2) produce 3.
            transitionTypes = rule.eventConfiguration().geofenceTransitionTypes() | transitionTypes;
        } while (true);

        if (transitionTypes == 0) {
            return null;
        }

        final Geofence.Builder request = new Geofence.Builder();
        request.setRequestId(id());
        // The radius is converted from kilometres to metres, so 0.25 becomes 250 m.
        request.setCircularRegion(mCenterLatitude, mCenterLongitude, (float)(mRadius * 1000.0));
        request.setExpirationDuration(mEndDatetime.getTime());
        request.setTransitionTypes(transitionTypes);
        return request.build();
    }

    @Override
    protected final String replaceUrlPlaceholders(String urlTemplate, ElderexEvent ev) throws Exception {
        String res = super.replaceUrlPlaceholders(urlTemplate, ev);
        if(res == null){
            return null;
        }

        // The coordinates come from the manager's last recorded location, not the geofence centre.
        // Without a location, the {lat} and {lng} placeholders stay in the URL.
        Location lastLocation = ElderexSDK.getInstance().getGeofenceManager().lastLocation;
        if(lastLocation != null){
            res = res.replaceAll("\\{lat\\}", String.valueOf(lastLocation.getLatitude()))
                    .replaceAll("\\{lng\\}", String.valueOf(lastLocation.getLongitude()));
        }

        // As with beacons, the type marker is appended with ? or & depending on whether a query
        // already exists.
        if(res.contains("?")){
            res += "&type=geofence";
        }else{
            res += "?type=geofence";
        }

        return res;
    }
}
