/*
 * Decides, for one monitored area, whether an incoming event under one of its rules should end in
 * a user notification. The area is built from a server Area record, or rebuilt from storage and
 * JSON through its annotated fields. handleEvent either calls applyRule at once or defers it
 * through a per-area Timer running a LatchTask. The LatchTask re-checks beacon proximity before
 * applying the rule. applyRule checks time windows and the global, group and per-area counters,
 * then asks the area delegate on the main thread. sendNotification then fills the event's
 * notification on a worker thread, optionally from a server decision, and hands it back to the
 * AreaManager on the main thread.
 */
package com.elderex.sdk.implementation;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Parcelable;
import android.text.TextUtils;
import android.text.format.Time;

import com.android.volley.VolleyError;
import com.google.gson.annotations.SerializedName;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.elderex.sdk.ElderexAreaDelegate;
import com.elderex.sdk.ElderexAreaDelegateNotifyUserForEventCallback;
import com.elderex.sdk.ElderexDelayedCustomEventHandlingAreaDelegate;
import com.elderex.sdk.ElderexNotification;
import com.elderex.sdk.counter.EventCounter;
import com.elderex.sdk.counter.EventCounterPersistor;
import com.elderex.sdk.counter.EventGroupCounter;
import com.elderex.sdk.counter.EventGroupCounterPersistor;
import com.elderex.sdk.counter.GlobalLimitsCounter;
import com.elderex.sdk.counter.GlobalLimitsCounterPersistor;
import com.elderex.sdk.dto.Area;
import com.elderex.sdk.dto.RuleAction;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTriggerEventEnum;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.ApiClient;
import com.elderex.sdk.obfuscated.ServerRequest;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.BeaconManager;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.ServerResponseListener;

import java.io.Serializable;
import java.net.URL;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the SDK's public area type and is also Parcelable and Serializable. The transient caches
 * and latch state are not serialized, so after deserialization the caches are parsed again on
 * first use and no latch is pending. Subclasses supply getAreaType and getAreaManager.
 */
@SuppressWarnings({ "serial", "unused" })
public abstract class ElderexArea implements Parcelable, com.elderex.sdk.ElderexArea, Serializable {
    private static final long serialVersionUID = 8902346633694710092L;

    // Step table read only by decryptString below; changing any entry changes the names that log
    // resolves when it runs.
    private static final byte[] ENCRYPTED_STRINGS = {26, 70, 36, 2, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69, -15, 7,
            -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
    private static int stringSeed = 189;

	// Deferred rule application that handleEvent schedules after the rule's latch time. When it
	// fires it re-reads the area manager's current state rather than relying on the state at
	// scheduling time.
	static final class LatchTask extends TimerTask {

		private static final byte[] ENCRYPTED_STRINGS = {73, -28, -70, -119, 12, -2, -63, 71, -19, 19, -17, 17, -71,
				69, -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
		private static int stringSeed = 188;
	
		private ElderexArea area = null;
		private ElderexEvent event = null;
		private ElderexRule rule = null;
		
		LatchTask(ElderexArea area, ElderexEvent event, ElderexRule rule) {
			super();
			this.area = area;
			this.event = event;
			this.rule = rule;
		}

		/**
		 * Applies the rule for a beacon area only if the area is still monitored, the device is
		 * still inside the region and the last measured proximity lies in the rule's range. If the
		 * region was left, only on_exit rules apply. Geofence events apply with no further check.
		 * Any other pairing of manager and event does nothing.
		 */
		@Override
		public void run() {
			try {
				// Both instanceof checks guard the casts below; a beacon event in a geofence area,
				// or the reverse, falls through without applying anything.
				if (area.getAreaManager() instanceof BeaconManager && event instanceof ElderexBeaconRegionEvent) {
					BeaconManager beaconManager = (BeaconManager) area.getAreaManager();
					final ElderexBeaconRegionEvent beaconEvent = (ElderexBeaconRegionEvent) event; 
					
					// Both checks use the manager's live state, so an exit during the latch period
					// sends control to the else branch instead.
					if (beaconManager.isMonitoringArea(event.area()) && beaconManager.isInsideRegion(beaconEvent.region)) {
						final int maximumProximity  = rule.antecedant().maximumProximity(); 
						final int minimumProximity = rule.antecedant().minimumProximity();
						
						final ElderexBeacon beacon = beaconEvent.beacon;
				        	ElderexBeacon lastMeasuredBeacon = null;
				        	// Looks up the latest measurement of this beacon in the manager's
				        	// measuredBeacons map, keyed by UUID, major and minor. If there is
				        	// none, this task applies nothing and does not retry.
				        	final String key = BeaconManager.createBeaconKey(beacon.getProximityUuid(), Integer.valueOf(beacon.getMajor()), Integer.valueOf(beacon.getMinor()));
				        	
				        	if (beaconManager.measuredBeacons.get(key) != null) {
				        		lastMeasuredBeacon = beaconManager.measuredBeacons.get(key);
				        	}
				        	
				        	if (lastMeasuredBeacon != null) {
				        		int measuredProximity = lastMeasuredBeacon.getProximity();
				        		
				        		// proximity 3 is split into 4 or 5 by the medium/far distance threshold
				        		if (measuredProximity==3) {
				        			double latestMeasuredDistance = lastMeasuredBeacon.getDistance();
				        			double maxDistanceMediumFar = rule.antecedant().maxDistanceMediumFar();
				        			if (maxDistanceMediumFar<0) {
				        				// A negative threshold on the rule means the manager's
				        				// max_distance_medium_far preference is used, with a
				        				// default of "10.0". A non-numeric value throws
				        				// NumberFormatException, which the catch below logs.
				        				final String maxDistanceMediumFarString = beaconManager.getStringPreference("max_distance_medium_far","10.0");
				        				maxDistanceMediumFar = Double.valueOf(maxDistanceMediumFarString).doubleValue();
				        			}
				        			// For example, a distance of 7.5 with a threshold of 10.0
				        			// gives 4, and a distance of 12.0 gives 5.
				        			measuredProximity = latestMeasuredDistance < maxDistanceMediumFar ? 4 : 5;
				        		}

				        		// Rule bounds of 3 are widened to the split values: a minimum of 3
				        		// becomes 4 and a maximum of 3 becomes 5. For example, a rule
				        		// range of 1..3 accepts measured 1 through 5. A beacon at
				        		// proximity 3 and 12.0 m, with threshold 10.0, becomes 5 and is in
				        		// range.
				        		boolean isWithinRange = (minimumProximity == 3 ? 4 : minimumProximity) <= (measuredProximity) && (measuredProximity) <= (maximumProximity == 3 ? 5 : maximumProximity);
				 
				        		// An in-range measurement applies the rule when its trigger is
				        		// on_entry or on_exit, compared case-insensitively; any other
				        		// trigger is dropped.
				        		if ((isWithinRange && rule.antecedant().trigger().equalsIgnoreCase("on_entry")) || (isWithinRange && rule.antecedant().trigger().equalsIgnoreCase("on_exit"))) {
				        			area.applyRule(rule, event);
				        		
				        		}	
				        				        			
				        	}
				        	
					} else {
						// The device is outside the region or the area is no longer monitored:
						// only on_exit rules still fire here, and without any proximity check.
						if (rule.antecedant().trigger().equalsIgnoreCase("on_exit")) {
	            			area.applyRule(rule, event);
						}
					}
				} else if (area.getAreaManager() instanceof GeofenceManager && event instanceof ElderexGeofenceEvent) {
					// A geofence event is applied as soon as the latch time has elapsed.
					area.applyRule(rule, event);
				}
			} catch (Exception e) {
				// Any failure, including getAreaManager throwing, is logged, and the cleanup below
				// still runs.
				log("e", "Failed to retrieve manager", e);
			} finally {
				// Once the area's latest latch has run, its timer and the timer's thread end.
				synchronized (area) {
					// The identity check means that a newer latch, which handleEvent scheduled
					// after this one was taken off the queue, keeps its timer. The lock is the
					// area itself, the same monitor that handleEvent and applyRule hold.
					if (area.latchTask == this) {
						area.latchTimer.cancel();
						area.latchTimer = null;
						area.latchTask = null;
					}
				}
			}
		}

		// Reports a message with the "ElderexArea" tag through a class whose name is decrypted at runtime
		private static void log(String level, String message, Throwable error) {
			// The level string is used as the name of a static method that takes (String tag,
			// String message, Throwable) and returns an Integer; the returned value is unboxed and
			// then discarded.
			try {
				Object[] args = new Object[3];
				args[2] = error;
				args[1] = message;
				args[0] = "ElderexArea";
				// The length, value and index seeds all come from the same single byte, so every
				// call resolves the same name.
				byte first = (byte) (ENCRYPTED_STRINGS[26] + 1);
				byte second = (byte) first;
				((Integer) ReflectiveBootstrap.loadClass(decryptString(first, second, (byte) second))
						.getMethod(level, String.class, String.class, Throwable.class).invoke(null, args)).intValue();
			} catch (Throwable t) {
				// Reflection wraps a failure of the invoked method in InvocationTargetException,
				// so its cause is rethrown unchecked. When the failure has no cause, throwing the
				// null cause raises a NullPointerException instead.
				throw sneakyThrow(t.getCause());
			}
		}

		/**
		 * Builds a string of 26 - 4*lengthSeed bytes. The first byte is 99 - 2*valueSeed. Each
		 * later byte adds the next table entry, starting at index 3*indexSeed + 4, to a running
		 * sum that is truncated to a byte when stored. The bytes become chars with a zero high
		 * byte.
		 */
		private static String decryptString(byte lengthSeed, short valueSeed, byte indexSeed) {
			int index = indexSeed * 3 + 4;
			byte[] data = ENCRYPTED_STRINGS;
			int length = 26 - lengthSeed * 4;
			int value = 99 - valueSeed * 2;
			byte[] result = new byte[length];
			int cursor;
			int position;
			if (data == null) {
				cursor = index;
				cursor++;
				value = length + index;
				position = 0;
			} else {
				cursor = index;
				position = 0;
			}
			while (true) {
				int next = position + 1;
				result[position] = (byte) value;
				if (next == length) {
					return new String(result, 0);
				}
				byte step = data[cursor];
				cursor++;
				value += step;
				position = next;
			}
		}

		/**
		 * Throws any Throwable without declaring it: the cast to T is erased, so a checked
		 * exception passes as if it were unchecked. The RuntimeException return type only lets
		 * callers write throw sneakyThrow(...).
		 */
		@SuppressWarnings("unchecked")
		private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
			throw (T) thrown;
		}
	}
	
    // Receives the server's decision for a rule whose action has a server notification URL.
    // sendNotification polls the result field, which stays null until onResponse or onError sets
    // it.
    public static final class ServerNotificationCallback implements ServerResponseListener {

	private static final byte[] ENCRYPTED_STRINGS = {45, 122, -82, 34, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69,
			-15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};
	private static int stringSeed = 185;

	private ElderexArea area;
	private ElderexRule rule;
	    
	/**
	 * Written when the response or error arrives and read by the polling worker in
	 * sendNotification; volatile makes that write visible to the worker. Null means there is no
	 * answer yet.
	 */
	volatile NotificationResult result;
	    
	public ServerNotificationCallback(ElderexArea area, ElderexRule rule) {
		this.area = area;
		this.rule = rule;
	}
	
	/**
	 * Maps the decision field to a result. "enable" builds the content from the rule's own action.
	 * "notify" builds it from the JSON text in notify_user plus three URLs from the reply. Any
	 * other value, including a missing field, which optString reads as an empty string, gives a
	 * cancelled result.
	 */
	@Override
	public void onResponse(JSONObject status) throws Exception {
		log("b", "Received server notification response: %s", new Object[] { status });
		
		final String decision = status.optString("decision");
		
		if (decision==null) {
			result = new NotificationResult();
		} else if (decision.equalsIgnoreCase("enable")) {
			result =  ElderexArea.buildNotification(rule);
		} else if (decision.equalsIgnoreCase("notify")) {
			// notify_user is JSON text parsed through Action.parseJson; the result is cancelled
			// when that object has no non-null alertBody.
			result = new NotificationResult(status.optString("notify_user"));
			// optString returns an empty string, not null, for an absent key, so these URLs are
			// empty rather than null when the reply omits them.
			result.webPageUrl = status.optString("open_url");
			result.passbookUrl = status.optString("open_pbk");
			result.deepLinkUrl = status.optString("open_deep_link");
		} else {
			result = new NotificationResult();
		}
	}

	    
	/**
	 * An error always yields a cancelled result and broadcasts "com.elderex.sdk.error" with the
	 * message. A failure while broadcasting is ignored, so this method does not throw from there.
	 */
	@Override
	public void onError(VolleyError error, String url) {
		// Setting the result first means the waiting worker stops polling even if the logging
		// below throws.
		result = new NotificationResult();
		
		log("e", String.format("Caught exception while notifying server for area %s at url %s, exception: %s", area.id(), url, error != null ? error.getMessage() : "Exception object is null"), error);
        
		try {
			final String msg = String.format("%s: %s", "ElderexArea", error);
			final Context ctx = area.getAreaManager().getContext();
			
			Intent intent = new Intent();
			intent.setAction("com.elderex.sdk.error");
			intent.putExtra("errorMsg", msg);
			ctx.sendBroadcast(intent);
		} catch (Exception e) {}
	}

	// Reports a formatted message with the "ElderexArea" tag through a class whose name is decrypted at runtime
	private static void log(String level, String message, Object[] formatArgs) {
		try {
			Object[] args = new Object[3];
			// The format arguments travel as one Object[] value, matching a target method with
			// parameters (String, String, Object[]).
			args[2] = formatArgs;
			args[1] = message;
			args[0] = "ElderexArea";
			byte first = (byte) (ENCRYPTED_STRINGS[26] + 1);
			byte second = (byte) first;
			((Integer) ReflectiveBootstrap.loadClass(decryptString(first, second, (byte) second))
					.getMethod(level, String.class, String.class, Object[].class).invoke(null, args)).intValue();
		} catch (Throwable t) {
			throw sneakyThrow(t.getCause());
		}
	}

	/**
	 * Same reflective dispatch as the overload above, but with a Throwable as the third argument.
	 */
	private static void log(String level, String message, Throwable error) {
		try {
			Object[] args = new Object[3];
			args[2] = error;
			args[1] = message;
			args[0] = "ElderexArea";
			byte first = (byte) (ENCRYPTED_STRINGS[26] + 1);
			byte second = (byte) first;
			((Integer) ReflectiveBootstrap.loadClass(decryptString(first, second, (byte) second))
					.getMethod(level, String.class, String.class, Throwable.class).invoke(null, args)).intValue();
		} catch (Throwable t) {
			throw sneakyThrow(t.getCause());
		}
	}

	/**
	 * Uses a different layout from LatchTask's version. The length is 26 - 2*lengthSeed and the
	 * first byte is 99 - 3*valueSeed. The cursor starts at 3 - 3*indexSeed and advances before
	 * each read, so the first step comes from the entry after that start. The call passes its
	 * seeds in the order index, value, length.
	 */
	private static String decryptString(int indexSeed, int valueSeed, int lengthSeed) {
		int length = 26 - lengthSeed * 2;
		int value = 99 - valueSeed * 3;
		byte[] data = ENCRYPTED_STRINGS;
		int cursor = 3 - indexSeed * 3;
		byte[] result = new byte[length];
		int last = length - 1;
		int position;
		if (data == null) {
			position = 0;
			value += last;
		} else {
			position = 0;
		}
		while (true) {
			cursor++;
			result[position] = (byte) value;
			if (position == last) {
				return new String(result, 0);
			}
			byte step = data[cursor];
			position++;
			value += step;
		}
	}

	/**
	 * Same unchecked rethrow as in LatchTask.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
	}

	
	// Content for one notification, built from a rule's own action or from a server reply.
	// cancelled defaults to true, so an instance made with the no-argument constructor means "do
	// not notify".
	public static final class NotificationResult {
        boolean cancelled = true;
        
        String title;
        
        String shortText;
        
        String bigIconUrl;
        
        /**
         * The whole parsed action object, handed on to the event's notification so that fields not
         * copied out below are still available.
         */
        JSONObject payload;
        
        String webPageUrl;
        
        String deepLinkUrl;
        
        String passbookUrl;
        
        public NotificationResult() {
            super();
        }

        /**
         * Parses the text with ElderexRule.Action.parseJson and passes the resulting object to the
         * JSON constructor.
         */
        public NotificationResult(final String s) {
            this(ElderexRule.Action.parseJson(s));
        }
        
        public NotificationResult(final JSONObject data) {
            super();
            payload = data;
            // The result is not cancelled only when alertBody is present and not JSON null. For
            // example, {"alertBody":"Hi"} gives cancelled false and shortText "Hi", while {} gives
            // cancelled true and null texts. A null data argument throws NullPointerException.
            cancelled = data.isNull("alertBody");
            shortText = data.optString("alertBody",null);
            title = data.optString("alertTitle",null);
            bigIconUrl = data.optString("bigIconUrl",null);
        }
    }
	
	// Copies a server Area record. Timezone and opening hours are kept as JSON text and parsed
	// lazily by getTimezone and getOpenInterval. A null timezone, opening_hours or rules_actions
	// throws NullPointerException here. Each RuleAction is wrapped in its own ElderexRule.
	public ElderexArea(Area serverArea) {
		super();

		mId = serverArea.id;
		mGroupId = serverArea.group_id;
		mName = serverArea.name;
		mAddress = serverArea.address;
		mStartDatetime = serverArea.start;
		mEndDatetime = serverArea.end;
		mTimezone = serverArea.timezone.toString(); 
		mSchedule = serverArea.opening_hours.toString(); 
		mLastUpdatedDatetime = serverArea.updated_at;
		
		mRules = new ArrayList<ElderexRule>(serverArea.rules_actions.size());
		
		for (RuleAction r : serverArea.rules_actions) {
			mRules.add(new ElderexRule(r));
		}
	}
	
	// Used when instances are rebuilt from storage or JSON; the annotated fields are filled in
	// afterwards.
	protected ElderexArea() {
		super();
	}
	
	// Each persisted field carries both a JSON name and an ORMLite column. id is the primary key
	// and may not be null.
	@SerializedName("id")
    @DatabaseField(columnName="id", id=true, canBeNull=false)
    String mId;
	
	@SerializedName("group_id")
    @DatabaseField(columnName="groupId", canBeNull=true)
    String mGroupId;
	
	@SerializedName("name")
    @DatabaseField(columnName="name", canBeNull=false)
    String mName;

	@SerializedName("address")
    @DatabaseField(columnName="address", canBeNull=true)
    String mAddress;
	
	@SerializedName("start")
    @DatabaseField(dataType=DataType.DATE, columnName="startDatetime")
    Date mStartDatetime;
	
	@SerializedName("end")
    @DatabaseField(dataType=DataType.DATE, columnName="endDatetime")
    Date mEndDatetime;

	// Raw JSON text; getTimezone parses it into the transient timezone on first use.
	@SerializedName("timezone")
	@DatabaseField(canBeNull=true, columnName="timezone")
    private String mTimezone;

	// Parsed cache of mTimezone. It is not serialized, so it is null again after deserialization
	// until getTimezone runs.
	private transient ElderexTimezone timezone;
	
	@SerializedName("opening_hours")
	@DatabaseField(canBeNull=true, columnName="opening_hours")
    private String mSchedule;
	
	// Parsed cache of mSchedule, filled by getOpenInterval.
	private transient ElderexOpenInterval openInterval;

	// The pending latch, if any. It is read and written only under this area's monitor, and it is
	// set and cleared together with latchTimer, so latchTimer is non-null whenever latchTask is.
	private transient LatchTask latchTask;

	private transient Timer latchTimer;

	// Holds the creation time until the constructor copies updated_at or storage supplies a value.
	@SerializedName("updated_at")
    @DatabaseField(dataType=DataType.DATE, columnName="lastUpdatedDatetime")
    Date mLastUpdatedDatetime = new Date();

	// ORMLite loads this eagerly with the area. resetAllEventsCounters iterates it, so it must not
	// be null there.
	@SerializedName("rules_actions")
	@ForeignCollectionField(eager=true)
    public Collection<ElderexRule> mRules;
	
	@Override
	public String id() {
		return mId != null ? mId : null;
	}
	
	@Override
	public String name() {
		return mName;
	}
	
	@Override
	public String address() {
		return mAddress;
	}
	
	@Override
	public String groupId() {
		return mGroupId;
	}
	
	// Parses mSchedule once and caches it, tagging it with the area type plus id and with this
	// area's timezone. Returns null when there is no schedule or the JSON does not parse; a failed
	// parse is retried on the next call because the cache stays null.
	final ElderexOpenInterval getOpenInterval() {
		if (openInterval==null && mSchedule!=null) {
			try {
				openInterval = new ElderexOpenInterval(new JSONObject(mSchedule));
				// For example, an area of type "B" with id "42" gets the reference "B42".
				openInterval.setAreaRef(this.getAreaType() + this.id());
				openInterval.setTimezone(this.getTimezone());
			} catch (JSONException e) {
				log("b", "Schedule String object cannot be parsed to JSON object. String data must be corrupted.");
			}
		}
		return openInterval;
	}

	// Same lazy parse as getOpenInterval. Bad JSON prints a stack trace and leaves the cache null,
	// so callers get null and the parse is tried again on the next call.
	final ElderexTimezone getTimezone() {
		if (timezone==null && mTimezone!=null) {
			try {
				timezone = new ElderexTimezone(new JSONObject(mTimezone));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return timezone;
	}

	// The opening hours as parsed, or their stored text when they do not parse; for toString.
	String getSchedule() {
		return getOpenInterval() != null ? getOpenInterval().toString() : mSchedule;
	}

	// Entry point for an event. With no latch time or a latch time of zero, it applies the rule on
	// the calling thread; otherwise it schedules a LatchTask latchTime seconds later, so a latch
	// time of 5 fires after 5000 ms. A new event for this area always cancels the previous pending
	// latch, so only the last event in a latch window is evaluated.
	public final void handleEvent(final ElderexEvent event) {
		boolean run = false;
		
		final ElderexRule rule = event.rule();
		
		final Integer latchTime = rule.antecedant().latchTime();
		
		// a new event cancels any pending latched one
		synchronized (this) {			
			if (latchTask != null) {
		        latchTask.cancel();
		        latchTask = null;
		        // purge drops the cancelled task from the timer's queue. The timer and its thread
		        // are kept and reused for the new task.
		        latchTimer.purge();
			}
	        
	        if (latchTime == null || latchTime  == 0) {
	        	run = true;
	        } else {
		        latchTask = new LatchTask(this, event, rule);
		        if (latchTimer == null) {
		        	// Each Timer owns one background thread. LatchTask cancels the timer and
		        	// clears this field once the latest latch has run, so a later event creates a
		        	// new timer.
		        	latchTimer = new Timer("ElderexArea Latch Timer");
		        }
		        latchTimer.schedule(latchTask, 1000L * latchTime);
	        }
		}
		
        // applyRule runs outside the block above; it is synchronized on this area itself.
        if (run) {
        	applyRule(rule, event);
        }
	}
	
	// Builds a counter from the area id, area type, event kind and rule id, plus the rule's count
	// and period limits. It passes this to the trim call and then reads the current count. A
	// failure in either step is logged at level "d", and a failed read returns 0.
	final int getEventCount(final ElderexRule rule, final int eventKind) {
		final EventCounter c = new EventCounter();
		c.setAreaId(id());
		c.setAreaType(getAreaType());
		c.setEventKind(eventKind);
		c.setRuleId(rule.id());
		c.setMinimumEventCount(rule.antecedant().minimumEventCount());
		c.setMaximumEventCount(rule.antecedant().maximumEventCount());
		c.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
		c.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());
		
		try {
			// The count below is read after this trim call, so anything the trim removes is not
			// counted.
			EventCounterPersistor.getInstance(getAreaManager().getContext()).trimOutdatedHistoryElementsOfEventCounter(EventCounterPersistor.getInstance(this.getAreaManager().getContext()).findEventCounter(c));
		} catch (Exception e) {
			log("d", "Event counter has not yet been initialized: " + e.getMessage());
		}
				
		int currentCount = 0;
		
		try {
			currentCount = EventCounterPersistor.getInstance(getAreaManager().getContext()).getCurrentCounter(c);
		} catch (Exception e) {
			log("d", "Failed to retrieve events counter value: " + e.getMessage());
		}
		
		return currentCount;
	}
	
	// Group version of getEventCount. It uses the same trim-then-read order, and its counter also
	// carries the area's groupId and the rule's group limits. A failed read returns 0.
	private int getGroupEventCount(final ElderexRule rule, final int eventKind) {
		final EventGroupCounter c = new EventGroupCounter();
		c.groupId = groupId();
		c.setAreaId(id());
		c.setAreaType(getAreaType());
		c.setEventKind(eventKind);
		c.setRuleId(rule.id());
		c.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
		c.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
		c.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
		c.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());
		
		try {
			EventGroupCounterPersistor.getInstance(getAreaManager().getContext()).trimOutdatedHistoryElementsOfEventCounter(EventGroupCounterPersistor.getInstance(this.getAreaManager().getContext()).findEventGroupCounter(c));
		} catch (Exception e) {
			log("d", "Event group counter has not yet been initialized: " + e.getMessage());
		}
				
		int currentCount = 0;
		
		try {
			currentCount = EventGroupCounterPersistor.getInstance(getAreaManager().getContext()).getCurrentCounter(c);
		} catch (Exception e) {
			log("d", "Failed to retrieve group events counter value: " + e.getMessage());
		}
		
		return currentCount;
	}
	
	// Global version of the count. The GlobalLimitsCounter is fresh, with no area, rule or event
	// kind set, and the same trim-then-read order applies.
	private int getGlobalCount() {
		final GlobalLimitsCounter c  = new GlobalLimitsCounter();
				
		try {
			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).trimOutdatedHistoryElementsOfEventCounter();
		} catch (Exception e) {
			log("d", "Global counter has not yet been initialized: " + e.getMessage());
		}
				
		int currentCount = 0;
		
		try {
			currentCount = GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).getCurrentCounter(c);
		} catch (Exception e) {
			log("d", "Failed to retrieve global events counter value: " + e.getMessage());
		}
		
		return currentCount;
	}
	
	// Returns the stored global counter, or the fresh one when the lookup throws. applyRule reads
	// its limit, and a limit of 0 there means no global cap.
	private GlobalLimitsCounter getGlobalLimitsCounter() {
		GlobalLimitsCounter c = new GlobalLimitsCounter();
		
		try {
			c = GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).findGlobalLimitsCounter(c);
		} catch (SQLException e) {
			log("e", "Failed to retrieve global events limit counter", e);
		} catch (Exception e) {
			log("e", "Failed to retrieve global events limit counter", e);
		}
				
		return c;
	}

	// Returns false when the persistor throws. applyRule uses a false result to clear the global
	// last-event timestamp.
	private boolean incrementGlobalCounter() {
		GlobalLimitsCounter c = new GlobalLimitsCounter();
		
		boolean updateResult = false;

		try {
			updateResult = GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).increment(c);
	    } catch (android.database.SQLException e) {
	    	log("e", "Failed to increment global events counter", e);
	    } catch (Exception e) {
	    	log("e", "Failed to increment global events counter", e);
	    }

		return updateResult;
	}
	
	// count is the number of events removed from an area counter. The return value is not used by
	// the callers in this class.
	private boolean decrementGlobalCounter(int count) {
		GlobalLimitsCounter c = new GlobalLimitsCounter();
		
		boolean updateResult = false;

		try {
			updateResult = GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).decrement(c, count);
	    } catch (android.database.SQLException e) {
	    	log("e", "Failed to increment global events counter", e);
	    } catch (Exception e) {
	    	log("e", "Failed to increment global events counter", e);
	    }

		return updateResult;
	}
	
	// Returns the persistor's result, or -1 when it throws. decrementCounters passes that value on
	// as the amount to subtract from the global and group counters.
	private int decrementEventCounter(final ElderexRule rule, final int eventKind) {
		final EventCounter c = new EventCounter();
		c.setAreaId(id());
		c.setAreaType(getAreaType());
		c.setEventKind(eventKind);
		c.setRuleId(rule.id());
		c.setMinimumEventCount(rule.antecedant().minimumEventCount());
		c.setMaximumEventCount(rule.antecedant().maximumEventCount());
		c.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
		c.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

		int updateResult = -1;
		
		try {
			updateResult = EventCounterPersistor.getInstance(getAreaManager().getContext()).decrement(c);
	    } catch (android.database.SQLException e) {
	    	log("e", "Failed to reset events counter", e);
	    } catch (Exception e) {
	    	log("e", "Failed to reset events counter", e);
	    }
		return updateResult;
	}
	
		
	// Built with the same counter fields as decrementEventCounter. resetEventCounters uses the
	// persistor's return value, or -1 after a failure, as the number of events removed.
	private int resetEventCounter(final ElderexRule rule, final int eventKind) {
		final EventCounter c = new EventCounter();
		c.setAreaId(id());
		c.setAreaType(getAreaType());
		c.setEventKind(eventKind);
		c.setRuleId(rule.id());
		c.setMinimumEventCount(rule.antecedant().minimumEventCount());
		c.setMaximumEventCount(rule.antecedant().maximumEventCount());
		c.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
		c.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

		int updateResult = -1;
		
		try {
			updateResult = EventCounterPersistor.getInstance(getAreaManager().getContext()).reset(c);
	    } catch (android.database.SQLException e) {
	    	log("e", "Failed to reset events counter", e);
	    } catch (Exception e) {
	    	log("e", "Failed to reset events counter", e);
	    }
		return updateResult;
	}
	
	// True only when the persistor reports success; false also follows a caught exception.
	private boolean incrementEventCounter(final ElderexRule rule, final int eventKind) {
		final EventCounter c = new EventCounter();
		c.setAreaId(id());
		c.setAreaType(getAreaType());
		c.setEventKind(eventKind);
		c.setRuleId(rule.id());
		c.setMinimumEventCount(rule.antecedant().minimumEventCount());
		c.setMaximumEventCount(rule.antecedant().maximumEventCount());
		c.setMinimumEventsPeriod(rule.antecedant().minimumEventsPeriod());
		c.setMaximumEventsPeriod(rule.antecedant().maximumEventsPeriod());

		boolean updateResult = false;
		
		try {
			updateResult = EventCounterPersistor.getInstance(getAreaManager().getContext()).increment(c);
	    } catch (android.database.SQLException e) {
	    	log("e", "Failed to increment events counter", e);
	    } catch (Exception e) {
	    	log("e", "Failed to increment events counter", e);
	    }

		return updateResult;
	}
	
	// A failure is logged and not reported to the caller.
	private void decrementGroupEventCounter(final ElderexRule rule, final int eventKind, int count) {
		final EventGroupCounter c = new EventGroupCounter();
		c.groupId = groupId();
		c.setAreaId(id());
		c.setAreaType(getAreaType());
		c.setEventKind(eventKind);
		c.setRuleId(rule.id());
		c.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
		c.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
		c.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
		c.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());

		try {
			EventGroupCounterPersistor.getInstance(getAreaManager().getContext()).decrement(c, count);
	    } catch (android.database.SQLException e) {
	    	log("e", "Failed to increment group events counter", e);
	    } catch (Exception e) {
	    	log("e", "Failed to increment group events counter", e);
	    }
	}
	
	// Fills {namespace}, {udid}, {id} and {ext_id} in a URL template; a null template gives null.
	// User data comes from the user.data preference, falling back to the SDK's user data JSON, and
	// must parse as JSON or this method throws. {id} is the event's area id. For example,
	// "a/{id}/b" for area 7 becomes "a/7/b".
	protected String replaceUrlPlaceholders(String urlParam, ElderexEvent event) throws Exception {
		String url = null;
        
        if (urlParam != null) {
            ElderexSDK sdk = ElderexSDK.getInstance();
            String userData = sdk.getUserDataJson();
            userData = sdk.preferences.getString("user.data", userData);
			JSONObject userJson = new JSONObject(userData);
		    String externalId = "{ext_id}";
		    try {
		    	// Without an ext_id in the user data, {ext_id} is replaced by itself and so stays
		    	// in the URL.
		    	externalId = userJson.getString("ext_id");
		    } catch(Exception e) {}
            url = urlParam.replace("{namespace}", getAreaManager().namespace).replace("{udid}", ElderexSDK.getInstance().getDeviceUuid()).replace("{id}", event.area().id()).replace("{ext_id}", externalId);
        }
		return url;
	}
    
	// Builds content from the rule's own action: its payload object and its three URL templates.
	// sendNotification expands those templates later with replaceUrlPlaceholders.
	static NotificationResult buildNotification(ElderexRule rule) {
		final ElderexRule.Action action = rule.internalAction();
        
		final NotificationResult result = new NotificationResult(action.payload());
		result.webPageUrl = action.webPageUrlTemplate();
		result.passbookUrl = action.passbookUrlTemplate();
    	result.deepLinkUrl = action.deepLinkUrlTemplate();
    	
    	return result;
    }
    
    
	// Holds this area's monitor, so a latch task and a direct call never evaluate rules for the
	// same area at the same time. Any exception, including a null schedule, start date or end
	// date, is logged with the rule and the area.
	private synchronized void applyRule(final ElderexRule rule, final ElderexEvent event) {
        try {
	        final int eventKind = event.eventKind();
	        
	        // A rule reacts to one event kind; an event of another kind returns without touching
	        // any counter.
	        if (rule.internalAntecedant().eventKind() != eventKind) {
	        	return;
	        }

	        final Date currentDate = new Date();
	
	        // Both bounds are exclusive: an event at exactly mStartDatetime or mEndDatetime is not
	        // handled.
	        if (mStartDatetime.before(currentDate) && currentDate.before(mEndDatetime)) {
	        	
		        if (getOpenInterval().isWithinOpenHours(currentDate) && shouldHandleEvent(rule, event)) {
					
					try {
						final LogItem logItem = new LogItem();
						
						LogData logData = logItem.getData();
						
						logItem.setUdid(ElderexSDK.getInstance().getDeviceUuid());
						
						LogAreaTypeEnum areaType = getAreaType().equalsIgnoreCase("B") ? LogAreaTypeEnum.beacon : LogAreaTypeEnum.geofence;
						
						// Event kind 2 is logged as on_exit and any other kind as on_entry;
						// resetAllEventsCounters treats kinds 1 and 2 as the two kinds.
						LogTriggerEventEnum triggerEvent = (eventKind == 2) ? LogTriggerEventEnum.on_exit : LogTriggerEventEnum.on_entry;

						logData.setForTypeTrigger(triggerEvent, areaType, mId);
						logData.setType(LogTypeEnum.trigger);
						logData.setRuleId(rule.id());
						
						logItem.setData(logData);
						
						logItem.setEvent(LogEventTypeEnum.log);
						
						getAreaManager().sendLog(logItem);
					} catch (Exception e) {
						log("e", "Failed to log event", e);
					}
					

		        	
					// The limit checks run before any increment. With a global limit of 3 and a
					// global count of 3 the event stops here. The group check applies only to
					// areas with a non-empty group id. Each check is skipped when the rule has no
					// maximum of that kind.
					if (rule.antecedant().underGlobalCounter() && getGlobalLimitsCounter().getLimit() != 0 && getGlobalCount() >= getGlobalLimitsCounter().getLimit()) {
			    			// abort
					} else if (((mGroupId != null && !TextUtils.isEmpty(mGroupId)) && rule.antecedant().hasNoMaximumGroupEventCount() == false && getGroupEventCount(rule, eventKind) >= rule.antecedant().maximumGroupEventCount())) {
			    			// abort
					} else if (((rule.antecedant().hasNoMaximumEventCount() == false) && getEventCount(rule, eventKind) >= rule.antecedant().maximumEventCount())) {
			    			// abort
					} else {	  
		    			// These flags record whether the increments below succeeded; a failed one
		    			// clears the global timestamp afterwards.
		    			boolean globalUpdateResult = false;
		    			boolean internalUpdateResult = false;
						
		    			// set the current time
		    			if (event.rule().antecedant().underGlobalCounter()) {
		    				long currentTimeMillis = System.currentTimeMillis();
							GlobalLimitsCounter c = new GlobalLimitsCounter();
				    		
				    		try {
				    			// Records this event's time on the global counter. Every branch
				    			// below that does not reach the delegate resets it to 0, and so
				    			// does a delegate that declines.
				    			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).setLastEventTimeMillis(c, currentTimeMillis);
				    	    } catch (Exception e) {
				    	    	e.printStackTrace();
				    	    }

		    				globalUpdateResult = incrementGlobalCounter();
		    			}
	
						// The per-area counter is incremented for every event that passed the
						// limits, whether or not the rule is under the global counter.
						internalUpdateResult = incrementEventCounter(rule, event.eventKind());
			    		
			    		// first check if we should consider group limits and events
			        	if (mGroupId != null && !TextUtils.isEmpty(mGroupId)) {
				    		final EventGroupCounter c = new EventGroupCounter();
				    		c.groupId = groupId();
				    		c.setAreaId(id());
				    		c.setAreaType(getAreaType());
				    		c.setEventKind(event.eventKind());
				    		c.setRuleId(rule.id());
				    		c.setMinimumGroupEventCount(rule.antecedant().minimumGroupEventCount());
				    		c.setMaximumGroupEventCount(rule.antecedant().maximumGroupEventCount());
				    		c.setMinimumGroupEventsPeriod(rule.antecedant().minimumGroupEventsPeriod());
				    		c.setMaximumGroupEventsPeriod(rule.antecedant().maximumGroupEventsPeriod());
					    	
					    	try {
					    		EventGroupCounterPersistor.getInstance(getAreaManager().getContext()).increment(c);
					    	} catch (android.database.SQLException e) {
			    				log("e", "Failed to increment group events counter", e);
					    	} catch (Exception e) {
			    				log("e", "Failed to increment group events counter", e);
					    	}
			        	}
		        	
		        	
			        	// Only one of these branches runs. A failed global or area increment
			        	// clears the timestamp, and so does a count still below the rule's area or
			        	// group minimum. Counters already incremented stay incremented, so early
			        	// events still count toward the minimum. For example, with a minimum of 3,
			        	// counts 1 and 2 stop here and the third event reaches the delegate.
			        	if (event.rule().antecedant().underGlobalCounter() && globalUpdateResult == false) {
		    				GlobalLimitsCounter c = new GlobalLimitsCounter();
		    		    	
				    		try {
				    			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).setLastEventTimeMillis(c, 0);
				    	    } catch (Exception e) {
				    	    	e.printStackTrace();
				    	    }
		    			} else if (internalUpdateResult == false) {
			    			GlobalLimitsCounter c = new GlobalLimitsCounter();
			    		
				    		try {
				    			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).setLastEventTimeMillis(c, 0);
				    	    } catch (Exception e) {
				    	    	e.printStackTrace();
				    	    }
			    		
			    		} else if ((rule.antecedant().hasNoMinimumEventCount() == false && rule.antecedant().minimumEventCount() > getEventCount(rule, eventKind))) {
			    			GlobalLimitsCounter c = new GlobalLimitsCounter();
				    		   		
				    		try {
				    			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).setLastEventTimeMillis(c, 0);
				    	    } catch (Exception e) {
				    	    	e.printStackTrace();
				    	    }			    		            					    		
			    		} else if (((mGroupId != null && !TextUtils.isEmpty(mGroupId)) && rule.antecedant().hasNoMinimumGroupEventCount() == false && rule.antecedant().minimumGroupEventCount() > getGroupEventCount(rule, eventKind))) {
			    			GlobalLimitsCounter c = new GlobalLimitsCounter();
				    		
				    		try {
				    			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).setLastEventTimeMillis(c, 0);
				    	    } catch (Exception e) {
				    	    	e.printStackTrace();
				    	    }
			    		} else {
			    			// The delegate is consulted on the main thread through a Handler on
			    			// the context's main Looper; applyRule returns before the delegate
			    			// answers.
			    			final Handler mainHandler = new Handler(getAreaManager().getContext().getMainLooper());
				    		
			    			/* Ask the delegate on the main thread */
			    			mainHandler.post(new Runnable() {
		
								@Override
								public void run() {
									try {
										final AreaManager areaManager = getAreaManager();
											
										// A delayed delegate answers through a callback, possibly
										// later. A plain delegate answers synchronously, and with
										// no delegate at all the user is notified.
										if(areaManager.areaDelegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) {
											
											ElderexAreaDelegate delegate = areaManager.areaDelegate;
											
											if (delegate != null && delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) {
												
												((ElderexDelayedCustomEventHandlingAreaDelegate) delegate).shouldNotifyUserForEvent(event, new ElderexAreaDelegateNotifyUserForEventCallback() {
		
													    @Override
													    public void shouldNotifyUser(boolean notify) {
													    	if (notify) {
														    	sendNotification(rule, event);
													    	}
													    	else {
													    		// A declined event rolls back the counts it added,
													    		// through decrementCounters, and clears the global
													    		// timestamp.
													    		rule.area().decrementCounters(rule, event.eventKind());
													    		resetGlobalLimitsTimestamp();
													    	}
													    }
		
												});
											
											}
										}
										else {
											
											ElderexAreaDelegate delegate = areaManager.areaDelegate;
		
									    	final boolean shouldNotifyUser = delegate!=null && !(delegate instanceof ElderexDelayedCustomEventHandlingAreaDelegate) ?  delegate.shouldNotifyUserForEvent(event) : true;
									    	
									    	if (shouldNotifyUser) {
												sendNotification(rule, event);
									    	}
									    	else {
									    		rule.area().decrementCounters(rule, event.eventKind());
									    		resetGlobalLimitsTimestamp();
									    	}
									    	
										}
									} catch (Exception e) {
										e.printStackTrace();
									}
								}
			    			});
			    		}
					}
		        }
	        }
        } catch (Exception e) {
        	// The message uses the rule's toString and this area's toString.
        	log("e", String.format("Caught exception while applying rule %s for area %s", rule, this), e);
        }
    }

	// Works on a new thread so that waiting for the server does not block the main thread. With a
	// server URL template and auto server sending on, it sends a request and polls the callback.
	// With auto sending off, requestServerDecision gives a yes or no. Without a template, the
	// rule's own action supplies the content.
	private void sendNotification(final ElderexRule rule, final ElderexEvent event) {
		
		/* Send notification in another thread */
		new Thread(
			new Runnable() {
				
				@Override
				public void run() {
					try {
						
						/* Set up notification */
				    	final AreaManager areaManager = getAreaManager();
				    	NotificationResult result = null;
				    	
				    	if (rule.action().hasServerNotificationUrlTemplate()) {
				    		// Auto server sending is on unless this preference has been set to
				    		// false.
				    		if (areaManager.getBooleanPreference("com.elderex.sdk.PREF_AUTO_SERVER_NOTIFICATION_SENDING_ENABLED", true)) {
				    		
					    		final String url = replaceUrlPlaceholders(rule.action().serverNotificationUrlTemplate(), event);
					    		
					    		ApiClient apiClient = new ApiClient(getAreaManager().getContext());
					    		
					    		final ServerNotificationCallback callback = new ServerNotificationCallback(ElderexArea.this, rule);
					    		
					    		ServerRequest request = new ServerRequest(url, callback);
					    		
					    		//add any custom headers the user has set
					    		Map headers = getAreaManager().customHeaders;
					    		
					    		if (headers != null) {
					    			@SuppressWarnings("unchecked")
									Set<Map.Entry<String, String>> entrySet = headers.entrySet();
					    			
					    			for (Map.Entry<String, String> entry : entrySet) {
										String entryKey = entry.getKey();
										String entryValue = entry.getValue();
										
										if (entryKey != null && !entryKey.equals("") && entryValue != null && !entryValue.equals("")) {
											if (request.headers == null) {
												request.headers = new HashMap<>();
											}
											request.headers.put(entryKey, entryValue);
										}
									}
					    		}
					    		
					    		apiClient.enqueue(request);
					            // The answer is delivered on the main thread; this worker thread waits
					            // for it, up to 70 s.
					            for (int i = 0; callback.result == null && i < 700; i++) Thread.sleep(100);
					            result = callback.result; 
				    		} else {
				    			
				    			// An expanded URL that is malformed throws MalformedURLException;
				    			// the outer handler catches it and nothing is delivered.
				    			final URL url = new URL(replaceUrlPlaceholders(rule.action().serverNotificationUrlTemplate(), event));
					        	
					        	// True gives the rule's own content; false gives a cancelled
					        	// result, which ends delivery just below.
					        	if (getAreaManager().requestServerDecision(url, ElderexArea.this, rule) == true) {
						        	result = buildNotification(rule);
					        	} else {
					        		result = new NotificationResult();
					        	}
				    		}
					        
				            // A cancelled result stops delivery, and so does none: the server has
				            // not answered within the wait.
				            if (result == null || result.cancelled) {
				            	return;
				            }
				    	
				    	} else {
					        // The cancelled flag is checked only in the server branch above, not
					        // for content built here.
					        result = buildNotification(rule);
				    	}               
				   	
				    	if (result != null) {
				        	// update event with result
				    		final ElderexNotification notification = event.notification();
				        	notification.setTitle(result.title);
				        	notification.setShortText(result.shortText);
				        	notification.setPayload(result.payload);
				        	notification.setBigIconUrl(result.bigIconUrl);
				        	// Empty URLs from a server reply stay empty and null templates stay
				        	// null; the rest are expanded.
				        	notification.setWebPageUrl(replaceUrlPlaceholders(result.webPageUrl, event));
				        	notification.setPassbookUrl(replaceUrlPlaceholders(result.passbookUrl, event));
				        	notification.setDeepLinkUrl(replaceUrlPlaceholders(result.deepLinkUrl, event));
				    	}
				        
				        final Handler mainHandler = new Handler(getAreaManager().getContext().getMainLooper());
					
						/* Deliver the notification on the main thread */
						mainHandler.post(new Runnable() {
						
						    @Override
							public void run() {
						    	
						    	/* On automatic user notification sending send the message immediately */
								if (areaManager.getBooleanPreference("com.elderex.sdk.PREF_AUTO_USER_NOTIFICATION_SENDING_ENABLED", true)) {
									areaManager.notifyUser(event, event.rule());
									areaManager.onUserNotified(event);
								} 
								
								/* Otherwise send the notification through the callback */
								else {
									
									/* No notification delegate set */
									if (areaManager.areaDelegate == null) {
									    
										// notifyDelegate is posted after the wait whether or not a
										// delegate has appeared by then.
										try {
									    	 new Thread(new Runnable() {
													
										    	 @Override
										         public void run() {
										             Time startTime = new Time();
										             startTime.setToNow();
									             
										             Time currentTime = new Time();
									
										             // Wait up to one minute for a delegate to be set
										             while (areaManager.areaDelegate == null) {
										                 try {
										                	 Thread.sleep(1000);
										                	 currentTime.setToNow();
										                	 // currentTime is moved back one minute, so
										                	 // startTime.before(currentTime) becomes true once
										                	 // more than 60 s have passed. If the wait began at
										                	 // t, then at t+61 s the shifted value is t+1 s and
										                	 // the loop ends.
										                	 currentTime.set(currentTime.toMillis(false) - 1000 *60);
										
										                	 if (startTime.before(currentTime)) break;
										                 } catch (InterruptedException e) {
														// Do nothing if exception occurs
										                 }
										             }
									
										             // Hand the notification to the delegate on the main thread
										             try {
										                 // Create the Handler to run on the main UI thread
										                 Handler handlerMain = new Handler(getAreaManager().getContext().getMainLooper());
										
										                 // Create the runnable to be execute on the main UI thread
										                 Runnable runnableOnMainThread = new Runnable() {
										
										                     @Override
										                     public void run() {
										                         areaManager.notifyDelegate(event, rule);
										                     }
										                 };
									
										                 handlerMain.post(runnableOnMainThread);
										             } catch (Exception e) {
														// Do nothing if exception occurs
										             }
										         }
												 }).start();
											} catch (ActivityNotFoundException e) {
												e.printStackTrace();
											}

									
									} else { 
									    	// A delegate is already set, so it is told at once, on
									    	// the main thread.
									    	areaManager.notifyDelegate(event, rule);
									}
								}

							}
						});
					
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		).start();
    }

	// The same timestamp reset that applyRule performs inline; it runs when the delegate declines
	// an event.
	private void resetGlobalLimitsTimestamp() {
		GlobalLimitsCounter c = new GlobalLimitsCounter();
    	
    	try {
			GlobalLimitsCounterPersistor.getInstance(getAreaManager().getContext()).setLastEventTimeMillis(c, 0);
	    } catch (Exception e) {
	    	e.printStackTrace();
	    }
	}
	

	// subclasses may refuse to handle an event
	protected boolean shouldHandleEvent(final ElderexRule rule, final ElderexEvent event) {
		// The base class accepts every event.
		return true;
	}
	
	// Resets both event kinds, 1 and 2, for every rule of the area, and subtracts whatever each
	// reset removed from the global and group counters.
	@Override
	public void resetAllEventsCounters() {
		for (ElderexRule r : mRules) {
			resetEventCounters(r, 1);
			resetEventCounters(r, 2);
		}
	}

	// removedCount is the persistor's reset result, or -1 after a failure. It is subtracted from
	// the global counter only for rules under it, and from the group counter only when the area
	// has a non-empty group id.
	private void resetEventCounters(ElderexRule r, int eventKind) {
		final int removedCount = resetEventCounter(r, eventKind);
    	
        if (r.antecedant().underGlobalCounter()) {
        	decrementGlobalCounter(removedCount);
        }
    	
    	if (mGroupId != null && !TextUtils.isEmpty(mGroupId)) {
    		decrementGroupEventCounter(r, eventKind, removedCount);
    	}
	}

	// Undoes one event's counting after the delegate declines it, in the same scopes applyRule
	// incremented: the area counter, then the global counter when the rule is under it, then the
	// group counter when the area has a group.
	public final void decrementCounters(final ElderexRule r, final int eventKind) {
		final int removedCount = decrementEventCounter(r, eventKind);
    	
        if (r.antecedant().underGlobalCounter()) {
        	decrementGlobalCounter(removedCount);
        }
    	
    	if (mGroupId != null && !TextUtils.isEmpty(mGroupId)) {
    		decrementGroupEventCounter(r, eventKind, removedCount);
    	}
	}
	
	// "B" marks a beacon area in trigger logs, and any other value is logged as a geofence. The
	// value is also set on every counter and is part of the schedule's area reference.
	public abstract String getAreaType();
	
	// May throw; every call in this class sits inside a try block.
	public abstract AreaManager getAreaManager() throws Exception;

	// Reports a message with the "ElderexArea" tag through a class whose name is decrypted at runtime
	private static void log(String level, String message) {
		try {
			// Two arguments, so the target method is looked up with (String, String) parameters.
			Object[] args = new Object[2];
			args[1] = message;
			args[0] = "ElderexArea";
			byte first = (byte) (ENCRYPTED_STRINGS[26] + 1);
			byte second = (byte) first;
			((Integer) ReflectiveBootstrap.loadClass(decryptString(first, second, (byte) second))
					.getMethod(level, String.class, String.class).invoke(null, args)).intValue();
		} catch (Throwable t) {
			throw sneakyThrow(t.getCause());
		}
	}

	// Throwable overload of the method above; the same single byte seeds the name lookup.
	private static void log(String level, String message, Throwable error) {
		try {
			Object[] args = new Object[3];
			args[2] = error;
			args[1] = message;
			args[0] = "ElderexArea";
			byte first = (byte) (ENCRYPTED_STRINGS[26] + 1);
			byte second = (byte) first;
			((Integer) ReflectiveBootstrap.loadClass(decryptString(first, second, (byte) second))
					.getMethod(level, String.class, String.class, Throwable.class).invoke(null, args)).intValue();
		} catch (Throwable t) {
			throw sneakyThrow(t.getCause());
		}
	}

	// Builds 26 + 4*lengthSeed bytes. The first byte is 99 + 3*valueSeed. Each later byte adds the
	// table entry at the running index, starting at 3*indexSeed + 4, truncated to a byte when
	// stored.
	private static String decryptString(byte lengthSeed, byte valueSeed, byte indexSeed) {
		int index = indexSeed * 3 + 4;
		int length = lengthSeed * 4 + 26;
		int value = valueSeed * 3 + 99;
		byte[] data = ENCRYPTED_STRINGS;
		byte[] result = new byte[length];
		int last = length - 1;
		int position;
		if (data == null) {
			value = index + value;
			index++;
			position = 0;
		} else {
			position = 0;
		}
		while (true) {
			result[position] = (byte) value;
			int next = position + 1;
			if (position == last) {
				return new String(result, 0);
			}
			value += data[index];
			index++;
			position = next;
		}
	}

	// Same unchecked rethrow as in the nested classes.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
