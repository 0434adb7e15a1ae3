/*
 * Models a beacon region keyed by proximity UUID with an optional major and minor, stored through
 * ORMLite and passed between components as a Parcelable. matchesBeacon decides whether a sighted
 * beacon belongs to the region. evaluateProximity and shouldHandleEvent test a beacon's reported
 * proximity against a rule's minimum and maximum. Both fetch the beacon manager from the
 * ElderexSDK singleton for the medium/far distance threshold. replaceUrlPlaceholders fills beacon
 * values into a rule's URL after the base class has done its own substitution.
 */
package com.elderex.sdk.implementation;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;
import com.elderex.sdk.dto.BeaconRegion;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.StringWrapper;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.BeaconManager;

import java.util.ArrayList;

/**
 * Implementation of a beacon area in the Elderex SDK, which
 * notifies the user when he steps in or out of a region associated with a given beacon.
 * The region may be restricted to a beacon of given major and minor (in which case the beacon
 * must have the corresponding proximityUUID as well).
 */
@DatabaseTable(tableName="ElderexBeaconRegion")
public class ElderexBeaconRegion extends ElderexArea implements Parcelable, com.elderex.sdk.ElderexBeaconRegion, Comparable<Object> {
    // IMPORTANT: If you ever change something in any of the serializable classes,
    // make sure you bump the serialVersionUID.
    private static final long serialVersionUID = 1;

    // Encoded data from which the logger class name is rebuilt at runtime.
    private static final byte[] ENCODED_STRINGS = {121, 126, 57, 12, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15,
            -7, 61, -65, 13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
    private static int sStringSeed = 47;

    /**
     * The proximity UUID of this beacon region as a String.
     */
    @DatabaseField(columnName="proximity_uid")
    private String mProximityUUID;

    /**
     * The major of this beacon region.
     */

    @DatabaseField(columnName="major")
    public Integer mMajor;

    /**
     * The minor of this beacon region.
     */
    @DatabaseField(columnName="minor")
    private Integer mMinor;

    @DatabaseField(columnName="serial_number")
    public
    String mSerialNumber;

    @DatabaseField(columnName="shared_secret")
    public
    String mSharedSecret;

    /**
     * Orders areas by the priority of the first rule in each rule collection, parsed as an
     * integer, so equal priorities give 0. The argument is cast to ElderexBeaconRegion, so any
     * other type throws ClassCastException. An empty rule set makes get(0) throw
     * IndexOutOfBoundsException, and a non-numeric priority makes parseInt throw
     * NumberFormatException.
     */
    @Override
	public int compareTo(Object arg) {
		ElderexArea anotherArea = (ElderexBeaconRegion)arg;
		
		int res = 0;
		if(Integer.parseInt(new ArrayList<ElderexRule>(mRules).get(0).antecedant().priority()) > 
				Integer.parseInt(new ArrayList<ElderexRule>(anotherArea.mRules).get(0).antecedant().priority())){
			res = 1;
		}else if(Integer.parseInt(new ArrayList<ElderexRule>(mRules).get(0).antecedant().priority()) < 
				Integer.parseInt(new ArrayList<ElderexRule>(anotherArea.mRules).get(0).antecedant().priority())){
			res = -1;
		}else{
			res = 0;
		}
		
		return res;
	}

    /**
     * The manager comes from the SDK singleton, and any exception from getInstance or
     * getBeaconManager passes to the caller.
     */
    @Override
    public final AreaManager getAreaManager() throws Exception {
        return ElderexSDK.getInstance().getBeaconManager();
    }

    public static final Parcelable.Creator<ElderexBeaconRegion> CREATOR = new Creator<ElderexBeaconRegion>() {
        public ElderexBeaconRegion createFromParcel(Parcel source) {
            return new ElderexBeaconRegion(source);
        }

        public ElderexBeaconRegion[] newArray(int size) {
            return new ElderexBeaconRegion[size];
        }
    };

    /**
     * Reads fields in exactly the order writeToParcel writes them. Rules and the shared secret are
     * not parceled, so a copy rebuilt here has neither.
     */
    protected ElderexBeaconRegion(Parcel p) {
        mGroupId = p.readString();
        mAddress = p.readString();
        mId = p.readString();
        mName = p.readString();
        mProximityUUID = p.readString();
        mSerialNumber = p.readString();
        mMajor = (Integer) p.readValue(Integer.class.getClassLoader());
        mMinor = (Integer) p.readValue(Integer.class.getClassLoader());
    }

    /**
     * Returns null whenever the base substitution does, and skips the beacon-specific steps in
     * that case.
     */
    @Override
    protected final String replaceUrlPlaceholders(String urlTemplate, ElderexEvent ev) throws Exception {
        String res = super.replaceUrlPlaceholders(urlTemplate, ev);
        if(res == null){
            return null;
        }

        // This cast assumes the event is a ElderexBeaconRegionEvent; any other event type throws
        // ClassCastException. Beacon placeholders are filled only when the event carries a beacon.
        final ElderexBeacon beacon = ((ElderexBeaconRegionEvent)ev).beacon;
        if(beacon != null){
            // Patterns are regular expressions, so the braces are escaped. The proximity and
            // proximityEnd placeholders come from the rule's bounds, not from the beacon's
            // measured proximity.
            res = res.replaceAll("\\{proximityUUID\\}", beacon.getProximityUuid())
                    .replaceAll("\\{major\\}", String.valueOf(beacon.getMajor()))
                    .replaceAll("\\{minor\\}", String.valueOf(beacon.getMinor()))
                    .replaceAll("\\{proximity\\}", String.valueOf(ev.rule().antecedant().minimumProximity()))
                    .replaceAll("\\{proximityEnd\\}", String.valueOf(ev.rule().antecedant().maximumProximity()));
        }
        // The type marker is always appended, even when the event has no beacon. For example, a
        // template ending in /x becomes /x?type=beacon, while /x?a=1 becomes /x?a=1&type=beacon.
        if(res.contains("?")){
            res += "&type=beacon";
        }else{
            res += "?type=beacon";
        }
        return res;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Parcel format: four area strings, then UUID and serial number, then major and minor via
     * writeValue, which keeps a null. Any change here must be mirrored in the Parcel constructor.
     */
    @Override
    public void writeToParcel(Parcel p, int flags) {
        p.writeString(mGroupId);
        p.writeString(mAddress);
        p.writeString(mId);
        p.writeString(mName);
        p.writeString(mProximityUUID);
        p.writeString(mSerialNumber);
        p.writeValue(mMajor);
        p.writeValue(mMinor);
    }

    @Override
    public String proximityUUID() {
        return mProximityUUID;
    }

    @Override
    public Integer major() {
        return mMajor;
    }

    @Override
    public Integer minor() {
        return mMinor;
    }


    public ElderexBeaconRegion() {

    }

    /**
     * A null or empty major or minor becomes null, which matchesBeacon treats as "any".
     * Non-numeric text makes Integer.valueOf throw NumberFormatException. The serial number and
     * shared secret default to an empty string, and a null UUID is wrapped as an empty string.
     */
    public ElderexBeaconRegion(BeaconRegion beaconRegion) {
        super(beaconRegion);
        mProximityUUID = new StringWrapper(beaconRegion.proximity_uid == null ? "" : beaconRegion.proximity_uid).toString();
        mMajor = (beaconRegion.major == null || TextUtils.isEmpty(beaconRegion.major)) ? null : Integer.valueOf(beaconRegion.major);
        mMinor = (beaconRegion.minor == null || TextUtils.isEmpty(beaconRegion.minor)) ? null : Integer.valueOf(beaconRegion.minor);
        mSerialNumber = (beaconRegion.serial_number == null || TextUtils.isEmpty(beaconRegion.serial_number)) ? "" : beaconRegion.serial_number.toString();
        mSharedSecret = (beaconRegion.shared_secret == null || TextUtils.isEmpty(beaconRegion.shared_secret)) ? "" : beaconRegion.shared_secret.toString();
    }

    /**
     * Sets only the beacon key, leaving the base-class fields and the serial number and secret
     * unset.
     */
    public ElderexBeaconRegion(String proximityUUID, Integer major, Integer minor) {
        mProximityUUID = new StringWrapper(proximityUUID).toString();
        mMajor = major;
        mMinor = minor;
    }

    /**
     * Keeps only the values 1 and 2; anything else becomes -1.
     */
    public static int normalizeProximity(int proximityValue) {
        return (proximityValue == 1) ? 1 : ((proximityValue == 2) ? 2 : -1);
    }

    /**
     * Returns 2 or 1 when the beacon's proximity satisfies the rule for this event kind, otherwise
     * -1. It also returns -1 when the beacon manager cannot be obtained or the beacon is null. res
     * starts as the rule's configured beacon event kind, and the case 3 branch only lets a result
     * through if it equals that kind.
     */
    public static int evaluateProximity(int eventKind, ElderexRule rule, ElderexBeacon beacon) {
        int res = -1;
        BeaconManager beaconManager = null;
        try {
            beaconManager = ElderexSDK.getInstance().getBeaconManager();
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }

        // A negative rule threshold means "unset", so the manager's max_distance_medium_far value
        // is used, falling back to 10.0.
        double maximumMediumFarDistance = rule.antecedant().maxDistanceMediumFar();
        if(maximumMediumFarDistance < 0.0){
            maximumMediumFarDistance = Double.valueOf(beaconManager.getConfigValue("max_distance_medium_far", "10.0"));
        }

        if(beacon == null){
            res = -1;
        }else {
            res = rule.eventConfiguration().beaconEventKind();
            int maximumProximity = rule.antecedant().maximumProximity();
            int minimumProximity = rule.antecedant().minimumProximity();
            int reportedEventProximity = beacon.getProximity();
            // proximity 3 is resolved from the distance into 4 (closer) or 5 (farther)
            if(reportedEventProximity == 3 || maximumMediumFarDistance < 4.0){
                if(beacon.getDistance() < maximumMediumFarDistance){
                    reportedEventProximity = 4;
                }else{
                    reportedEventProximity = 5;
                }
            }

            int secondaryEventProximity = beacon.secondaryProximity;
            // A secondary proximity of -1 is left as -1 unless the value is 3. This keeps an
            // absent secondary reading from being turned into 4 or 5.
            if(secondaryEventProximity == 3 ||
                            (secondaryEventProximity != -1 && maximumMediumFarDistance < 4.0)) {
                if(beacon.secondaryDistance < maximumMediumFarDistance){
                    secondaryEventProximity = 4;
                }else{
                    secondaryEventProximity = 5;
                }
            }

            // Bounds of 3 are widened to cover both resolved values, with minimum 4 and maximum 5,
            // so a rule bound of 3 accepts either.
            if(maximumProximity == 3){
                maximumProximity = 5;
            }
            if(minimumProximity == 3){
                minimumProximity = 4;
            }
            switch (eventKind) {
                case 4:
                    // Kind 4 checks only the current reading. For example, with min 1 and max 3, a
                    // resolved 4 lies in 1..5 and yields 2.
                    res = reportedEventProximity >= minimumProximity && reportedEventProximity <= maximumProximity ? 2 : -1;
                    break;

                case 3:
                    // Kind 3 reports a crossing between the secondary and the reported reading.
                    // Entering the range yields 1 only if the rule's kind is 1, and leaving it
                    // yields 2 only if the rule's kind is 2. For example, with min 1 and max 2,
                    // reported 1 and secondary 5 give 1. Equal readings mean no change and give
                    // -1.
                    if (reportedEventProximity == secondaryEventProximity) {
                        res = -1;
                    } else if (reportedEventProximity >= minimumProximity && reportedEventProximity <= maximumProximity) {
                        if ((secondaryEventProximity < minimumProximity || secondaryEventProximity > maximumProximity) && res == 1) {
                            res = 1;
                        } else {
                            res = -1;
                        }
                    } else if (secondaryEventProximity >= minimumProximity && secondaryEventProximity <= maximumProximity && res == 2) {
                        res = 2;
                    } else {
                        res = -1;
                    }

                    break;

                default:
                    res = -1;
                    break;
            }
        }
        return res;
    }

    /**
     * Decides whether a rule fires for this event by checking the beacon's proximity against the
     * rule's bounds. Rules with no maximum, or with maximum 6, always pass. Non-beacon events, and
     * beacon events lacking a beacon for a specific region, are logged and rejected.
     */
    @Override
    protected final boolean shouldHandleEvent(ElderexRule rule, ElderexEvent event) {
        boolean res = true;

        BeaconManager beaconManager = null;
        try {
            beaconManager = ElderexSDK.getInstance().getBeaconManager();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }

        if (rule.antecedant().hasNoMaximumProximity()) {
            res = true;
        } else {
            int maxProximity = rule.antecedant().maximumProximity();
            int minProximity = rule.antecedant().minimumProximity();
            // A maximum of 6 is treated like "no maximum" and accepts every event.
            if (maxProximity == 6) {
                res = true;
            } else {
                if(maxProximity == 3){
                    maxProximity = 5;
                }
                if(minProximity == 3){
                    minProximity = 4;
                }

                // The logger class is resolved by name through ReflectiveBootstrap, and its static
                // d(tag, format, args) is invoked with these three arguments.
                if(!(event instanceof ElderexBeaconRegionEvent)) {
                    try {
                        Object[] logArgs = {"elderex.ElderexBeaconRegion", "internal error: ElderexBeaconRegion.areaSpecificRuleCondition got an event that is not a ElderexBeaconRegionEvent. (rule %s) (event %s)", new Object[]{rule, event}};
                        byte seed = (byte) (ENCODED_STRINGS[26] - 1);
                        ((Integer) ReflectiveBootstrap.loadClass(decodeString(seed, seed, seed))
                                .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
                                .intValue();
                        res = false;
                    } catch (Throwable e) {
                        // Reflection wraps failures, so the underlying cause is rethrown unchecked
                        // instead of the wrapper.
                        throw sneakyThrow(e.getCause());
                    }
                } else {
                    final ElderexBeaconRegionEvent beaconRegionEvent = (ElderexBeaconRegionEvent)event;
                    int eventProximity = -1;
                    if(beaconRegionEvent.beacon == null){
                        if(!(beaconRegionEvent.area() instanceof ElderexBeaconRegion)){
                            return false;
                        }else{
                            // a global beacon region does not exclude this beacon
                            final ElderexBeaconRegion beaconRegionArea = (ElderexBeaconRegion) beaconRegionEvent.area();
                            // A region with neither major nor minor accepts a beaconless event,
                            // while a specific region logs and rejects it.
                            if (beaconRegionArea.major() == null && beaconRegionArea.minor() == null) {
                                return true;
                            }
                            try {
                                Object[] logArgs = {"elderex.ElderexBeaconRegion", "internal error: got a beacon event without a beacon! (rule %s) (event %s)", new Object[]{rule, event}};
                                byte seed = (byte) (ENCODED_STRINGS[26] - 1);
                                ((Integer) ReflectiveBootstrap.loadClass(decodeString(seed, seed, seed))
                                        .getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
                                        .intValue();
                                return false;
                            } catch (Throwable e) {
                                throw sneakyThrow(e.getCause());
                            }
                        }
                    }else{
                        eventProximity = beaconRegionEvent.beacon.getProximity();
                        // Unlike evaluateProximity, only proximity 3 is resolved from distance
                        // here, whatever the threshold.
                        if (eventProximity == 3) {
                            double maximumDistance = rule.antecedant().maxDistanceMediumFar();
                            if(maximumDistance < 0.0) {
                                maximumDistance = Double.valueOf(beaconManager.getConfigValue("max_distance_medium_far","10.0"));
                            }
                            if (beaconRegionEvent.beacon.getDistance() < maximumDistance) {
                                eventProximity = 4;
                            } else {
                                eventProximity = 5;
                            }
                        }
                        
                        // if it's a global beacon region, we don't check the proximity
                        final ElderexBeaconRegion beaconRegionArea = (ElderexBeaconRegion) beaconRegionEvent.area();
                        if (beaconRegionArea.major() == null && beaconRegionArea.minor() == null) {
                            return true;
                        }
                    }
                    // Event kind 2 is accepted without a proximity check. Other kinds need the
                    // resolved proximity within the adjusted min..max.
                    if(event.eventKind() == 2){
                        res = true;
                    }else{
                        res = eventProximity <= maxProximity && eventProximity >= minProximity;
                    }
                }
            }
        }
        return res;
    }

    /**
     * The UUID comparison ignores case. A null major matches any major and skips the minor check.
     * The minor is compared only when a major is set.
     */
    public final boolean matchesBeacon(ElderexBeacon beacon) {
        // this filter can match several beacons if the regions overlaps
        // e.g. :
        //  b[(UUID,Major,Minor)] = 1, 2, 1
        //  b[(UUID,Major)] = 1, 2, any
        //  b[(UUID)] = 1, any, any
        // etc ...
        boolean res = mProximityUUID.equalsIgnoreCase(beacon.getProximityUuid());
        res = res && (mMajor == null || (mMajor == beacon.getMajor() && (mMinor == null || mMinor == beacon.getMinor())));
        return res;
    }

    @Override
    public final String getAreaType() {
        return "B";
    }

    /**
     * A null rule collection prints as an empty list.
     */
    @Override
    public String toString() {
        String rulesString = mRules != null ? (new ArrayList<ElderexRule>(mRules)).toString() : (new ArrayList<ElderexRule>()).toString();
        return String.format("(%s (id \"%s\") (name \"%s\") (address \"%s\") (group-id \"%s\") (timezone %s) (start %s) (end %s) (updated-at %s) (schedule %s) (rules %s) (proximity-uuid %s) (major %s) (minor %s))",
                             getClass().getName(), id(), name(), address(), groupId(), getTimezone(), mStartDatetime, mEndDatetime, mLastUpdatedDatetime, super.getSchedule(),
                             rulesString, proximityUUID(), major(), minor());
    }

    /**
     * Builds a string by running differences through ENCODED_STRINGS. A seed s sets the start
     * index to 3-4s, the length to 26-4s and the first byte to 99-4s. Each later byte is the
     * previous one minus the next table entry. new String(bytes, 0) makes each char a byte with
     * its high byte zero.
     */
    private static String decodeString(short lengthSeed, short offsetSeed, byte valueSeed) {
        int index = 3 - offsetSeed * 4;
        int length = 26 - lengthSeed * 4;
        int value = 99 - valueSeed * 4;
        byte[] data = ENCODED_STRINGS;
        byte[] out = new byte[length];
        int count;
        if (data == null) {
            count = 0;
            value = index + -length;
        } else {
            count = 0;
        }
        // The index is advanced before it is read, so entries from start+1 onward are used and the
        // entry at the start index itself is skipped.
        while (true) {
            out[count] = (byte) value;
            count++;
            index++;
            if (count == length) {
                return new String(out, 0);
            }
            value += -data[index];
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Because of erasure, the cast to T is unchecked and the original throwable is thrown as
        // is. The RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
