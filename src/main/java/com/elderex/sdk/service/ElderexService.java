/*
 * Android service that receives intents carrying action strings and routes them. It starts and
 * stops the geofence and beacon area managers, forwards geofence transitions, opens URLs or deep
 * links from notification taps, dispatches custom notification actions, and schedules its own
 * restart when the app task is removed. onCreate fetches the SDK singleton and binds to this same
 * service. Start requests then wait, through WaitForConnectionTask, for sdk.service to be non-null
 * before StartMonitoringTask calls startMonitoring. Diagnostics go to a logging class loaded by
 * reflection, whose name each decode helper builds from a byte table. The service stops itself
 * once neither manager is running, and onDestroy stops any manager still running.
 */
package com.elderex.sdk.service;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Binder;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import com.elderex.sdk.ElderexBeaconManager;
import com.elderex.sdk.ElderexGeofenceManager;
import com.elderex.sdk.implementation.ElderexEvent;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.log.CollectLogData;
import com.elderex.sdk.log.LogActionTypeEnum;
import com.elderex.sdk.log.LogAreaTypeEnum;
import com.elderex.sdk.log.LogData;
import com.elderex.sdk.log.LogEventTypeEnum;
import com.elderex.sdk.log.LogItem;
import com.elderex.sdk.log.LogTypeEnum;
import com.elderex.sdk.obfuscated.AreaManager;
import com.elderex.sdk.obfuscated.GeofenceManager;
import com.elderex.sdk.obfuscated.ReflectiveBootstrap;
import com.elderex.sdk.obfuscated.ServiceRegistry;

/**
 * Elderex SDK service class.
 * 
 */
public class ElderexService extends Service
{
	// Extras
	public static final String EXTRA_RULE_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_RULE_ID";
	/**
	 * Read by logAction as a LogAreaTypeEnum; the beacon value selects EXTRA_BEACON_ID for the
	 * logged id, and any other value, null included, selects EXTRA_GEOFENCE_ID.
	 */
	public static final String EXTRA_AREA_TYPE = "com.elderex.sdk.service.ElderexService.extra.EXTRA_AREA_TYPE";
	public static final String EXTRA_BEACON_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_BEACON_ID";
	public static final String EXTRA_GEOFENCE_ID = "com.elderex.sdk.service.ElderexService.extra.EXTRA_GEOFENCE_ID";
	/**
	 * Holds a serializable LogTypeEnum; logAction records nothing unless this extra is present.
	 */
	public static final String EXTRA_NOTIFICATION_TYPE = "com.elderex.sdk.service.ElderexService.extra.NOTIFICATION_TYPE";
	/**
	 * The URL read by the web-page, wallet and deep-link actions; when it is absent those actions
	 * only write a debug log.
	 */
	public static final String EXTRA_URL_KEY = "com.elderex.sdk.service.ElderexService.extra.URL";
	
	// Constants
	public static final String ACTION_START_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_GEOFENCES";
	public static final String ACTION_STOP_MONITORING_GEOFENCES = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_GEOFENCES";
	public static final String ACTION_GEOFENCE_TRANSITION = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_TRANSITION";
	/**
	 * On this action the service stops itself only when the beacon manager is also absent or not
	 * running, and likewise for ACTION_BEACON_MANAGER_STOPPED the other way round.
	 */
	public static final String ACTION_GEOFENCE_MANAGER_STOPPED = "com.elderex.sdk.service.ElderexService.action.GEOFENCE_MANAGER_STOPPED";
	public static final String ACTION_START_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.START_MONITORING_BEACONS";
	public static final String ACTION_STOP_MONITORING_BEACONS = "com.elderex.sdk.service.ElderexService.action.STOP_MONITORING_BEACONS";
	public static final String ACTION_BEACON_MANAGER_STOPPED = "com.elderex.sdk.service.ElderexService.action.BEACON_MANAGER_STOPPED";
	public static final String ACTION_DISPLAY_WEB_PAGE = "com.elderex.sdk.service.ElderexService.action.DISPLAY_WEB_PAGE";
	public static final String ACTION_OPEN_SAMSUNG_WALLET = "com.elderex.sdk.service.ElderexService.action.OPEN_SAMSUNG_WALLET";
	public static final String ACTION_OPEN_DEEP_LINK = "com.elderex.sdk.service.ElderexService.action.OPEN_DEEP_LINK";
	/**
	 * Matched against the string extra "customActionIndicator", not against the intent action; in
	 * that case the intent action carries the custom action's own name.
	 */
	public static final String ACTION_NOTIFICATION_CUSTOM_ACTION = "com.elderex.sdk.service.ElderexService.action.ACTION_NOTIFICATION_CUSTOM_ACTION";
	/**
	 * Broadcast to this app's own package once the restart runnable finds the SDK connection.
	 */
	public static final String ACTION_SERVICE_RESTARTED = "com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED";
	/**
	 * Delivered by the alarm that onTaskRemoved schedules.
	 */
	public static final String ACTION_RESTART_SERVICE = "com.elderex.sdk.service.ElderexService.action.ACTION_RESTART_SERVICE";
	/**
	 * Broadcast with the event and the custom action name when the matching area manager has no
	 * delegate to receive them directly.
	 */
	public static final String ACTION_SERVICE_RESTARTED_WITH_EVENT = "com.elderex.sdk.service.ElderexService.action.ACTION_SERVICE_RESTARTED_WITH_EVENT";

	// Encoded table used to resolve the logging class by reflection
	private static final byte[] ENCODED_TABLE = {75, 19, -9, -28, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65, 13,
			-4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
	
	/**
	 * Counts 100 ms waits made by WaitForConnectionTask while the SDK connection is missing. It is capped
	 * at 5 and reset to 0 either on success or on giving up. The counter is shared by every
	 * pending start runnable, so concurrent starts count against the same limit.
	 */
	volatile int restartAttempts = 0;
	// Variables
    private final ServiceBinder binder = new ServiceBinder();
    /**
     * Set in onCreate; every handler dereferences it without a null check, so none may run before
     * onCreate.
     */
    protected ElderexSDK sdk;

    /**
	 * Binder handed out to bound clients.
	 */
	public final class ServiceBinder extends Binder 
	{
		/**
		 * Gives bound clients a direct reference to the running service instance.
		 */
		public final ElderexService service = ElderexService.this;
	}
	
	/**
	 * Obtains the SDK singleton, binds the application context to this service with
	 * BIND_AUTO_CREATE through sdk.serviceConnection, and registers the instance with
	 * ServiceRegistry.
	 */
	@Override
	public void onCreate()
	{
		this.sdk = ElderexSDK.getInstance(this);
		Context applicationContext = getApplicationContext();
		// The restart runnable and WaitForConnectionTask both poll sdk.service before acting, so
		// the start paths depend on this binding.
		applicationContext.bindService(new Intent(applicationContext, ElderexService.class), sdk.serviceConnection, Context.BIND_AUTO_CREATE);
		// Set right after bindService is called, not when the connection is actually made.
		sdk.serviceBound = true;

		ServiceRegistry.register(this);
	}

    /**
     * Builds a LogItem with event type log and the device UUID, wrapping a LogData with the action
     * type, notification type, area type, area id and rule id, and stores it through
     * CollectLogData.addLog. It does nothing when the notification-type extra is missing. An
     * SQLException or any other Exception is handed to the reflective logger's "e" method instead
     * of propagating.
     */
    private void logAction(Intent intent, LogActionTypeEnum actionType) throws Throwable {
        Bundle extras = intent.getExtras();
        if (extras != null && extras.getSerializable(EXTRA_NOTIFICATION_TYPE) != null) {
            try {
                LogItem item = new LogItem();
                LogData logData = new LogData();
                logData.setActionType(actionType);
                item.setEvent(LogEventTypeEnum.log);
                item.setUdid(sdk.getDeviceUuid());

                logData.setType((LogTypeEnum) extras.getSerializable(EXTRA_NOTIFICATION_TYPE));
                LogAreaTypeEnum areaType = (LogAreaTypeEnum) extras.getSerializable(EXTRA_AREA_TYPE);
                logData.setAreaType(areaType);

                // Exactly one id is stored: the beacon id only for the beacon area type, otherwise
                // the geofence id.
                if (areaType == LogAreaTypeEnum.beacon) {
                    logData.setBeaconId(extras.getString(EXTRA_BEACON_ID));
                } else {
                    logData.setGeofenceId(extras.getString(EXTRA_GEOFENCE_ID));
                }

                logData.setRuleId(extras.getString(EXTRA_RULE_ID));
                item.setData(logData);

                item.setEvent(LogEventTypeEnum.log);

                CollectLogData.addLog(this.getApplicationContext(), item);
            } catch (SQLException sqle) {
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = sqle;
                    logArgs[1] = "postLog caught exception";
                    logArgs[0] = "elderex.ElderexService";
                    // The seed is the negated entry 26 of ENCODED_TABLE; decode(seed, seed + 1,
                    // seed + 1) yields the class name that is loaded.
                    byte seed = (byte) -ENCODED_TABLE[26];
                    byte next = (byte) (seed + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
                            .getMethod("e", String.class, String.class, Throwable.class)
                            .invoke(null, logArgs)).intValue();
                } catch (Throwable reflectionError) {
                    // Throws the cause of the reflection failure, so an exception raised inside
                    // the logger surfaces as itself rather than wrapped by the reflective invoke.
                    throw reflectionError.getCause();
                }
            } catch (Exception e) {
                try {
                    Object[] logArgs = new Object[3];
                    logArgs[2] = e;
                    logArgs[1] = "postLog caught exception";
                    logArgs[0] = "elderex.ElderexService";
                    byte seed = (byte) -ENCODED_TABLE[26];
                    byte next = (byte) (seed + 1);
                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
                            .getMethod("e", String.class, String.class, Throwable.class)
                            .invoke(null, logArgs)).intValue();
                } catch (Throwable reflectionError) {
                    throw reflectionError.getCause();
                }
            }
        }
    }
	
	/**
	 * Handles the action of an intent sent to the service.
	 * @param action action string
	 * @return true if action was handled, false otherwise
	 */
	private boolean handleAction(String action, Intent intent)
	{
		// Every Throwable, including checked ones from the reflective logging, leaves through
		// rethrow at the end unchecked, so callers see the original exception type.
		try {
		// A null action returns false without logging anything.
		if (action == null) {
			return false;
		}
		// Passed as the Object[] varargs parameter of the logger's three-argument "b" method,
		// which fills the %s in the message.
		Object[] receivedArgs = {action};
		try {
			Object[] logArgs = new Object[3];
			logArgs[2] = receivedArgs;
			logArgs[1] = "received intent with action %s";
			logArgs[0] = "elderex.ElderexService";
			byte seed = (byte) -ENCODED_TABLE[26];
			byte next = (byte) (seed + 1);
			((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
					.getMethod("b", String.class, String.class, Object[].class)
					.invoke(null, logArgs)).intValue();
		} catch (Throwable reflectionError) {
			throw reflectionError.getCause();
		}

        // if the service has been tasked for removal
        // and autostart options are enabled re-create it
        if(action.equals(ACTION_RESTART_SERVICE)){
            // A new handler on the main looper for each restart request; the runnable is posted
            // with no delay and reposts itself every 1000 ms while sdk.service is null, with no
            // limit on attempts.
            final Handler handler = new Handler(Looper.getMainLooper());
            final ElderexService service = this;
            handler.postDelayed(new Runnable() {
                // Encoded table used to resolve the logging class by reflection
                private final byte[] encodedTable = {2, 17, 64, 103, 12, -2, -63, 71, -19, 19, -17, 17, -71, 69,
                        -15, 7, -61, 65, -13, 4, 15, -2, -16, -2, 19, -15, -1, -54, 22};

                // After the connection exists, broadcasts ACTION_SERVICE_RESTARTED, then restarts
                // each manager whose saved "was running" preference is true, provided its
                // automatic restart is enabled.
                @Override
                public void run() {
                    try {
                    if (service.sdk.service == null) {
                        handler.postDelayed(this, 1000);
                    } else {
                        Intent restartedIntent = new Intent();
                        // FLAG_INCLUDE_STOPPED_PACKAGES lets the broadcast reach receivers in a
                        // stopped app, and setPackage limits delivery to this app.
                        restartedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                        restartedIntent.setAction(ElderexService.ACTION_SERVICE_RESTARTED);
                        restartedIntent.setPackage(service.getPackageName());
                        service.getApplicationContext().sendBroadcast(restartedIntent);

                        // Defaults to false, so with no saved preference the beacon manager is not
                        // restarted.
                        if (service.sdk.preferences.getBoolean("com.elderex.sdk.PREF_BEACON_MANAGER_WAS_RUNNING", false))
                        {
                            // With automatic restart disabled, the only effect is a debug log.
                            if (!ElderexBeaconManager.getInstance(service.sdk.getBeaconManager()).automaticRestartEnabled())
                            {
                                try {
                                    Object[] logArgs = new Object[2];
                                    logArgs[1] = "Automatic restart for Beacon Manager is disabled.";
                                    logArgs[0] = "elderex.ElderexService";
                                    // The seeds here come from this runnable's own table and feed
                                    // its own decode, not the service's.
                                    byte seed = (byte) (encodedTable[26] + 1);
                                    byte next = (byte) encodedTable[26];
                                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) (next + 1)))
                                            .getMethod("d", String.class, String.class).invoke(null, logArgs))
                                            .intValue();
                                } catch (Throwable reflectionError) {
                                    throw reflectionError.getCause();
                                }
                            } else
                            {
                                // A false result from start() is treated as the manager already
                                // running and is only logged.
                                if (!ElderexBeaconManager.getInstance(service.sdk.getBeaconManager()).start()) {
                                    Object[] formatArgs = new Object[0];
                                    try {
                                        Object[] logArgs = new Object[3];
                                        logArgs[2] = formatArgs;
                                        logArgs[1] = "Beacon manager is already running.";
                                        logArgs[0] = "elderex.ElderexService";
                                        byte seed = (byte) (encodedTable[26] + 1);
                                        byte next = (byte) encodedTable[26];
                                        ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) (next + 1)))
                                                .getMethod("b", String.class, String.class, Object[].class)
                                                .invoke(null, logArgs)).intValue();
                                    } catch (Throwable reflectionError) {
                                        throw reflectionError.getCause();
                                    }
                                }
                            }
                        }
                        // Same sequence as the beacon branch above, driven by the geofence
                        // preference and manager.
                        if (service.sdk.preferences.getBoolean("com.elderex.sdk.PREF_GEOFENCE_MANAGER_WAS_RUNNING", false))
                        {
                            if (!ElderexGeofenceManager.getInstance(service.sdk.getGeofenceManager()).automaticRestartEnabled())
                            {
                                try {
                                    Object[] logArgs = new Object[2];
                                    logArgs[1] = "Automatic restart for Geofence Manager is disabled.";
                                    logArgs[0] = "elderex.ElderexService";
                                    byte seed = (byte) (encodedTable[26] + 1);
                                    byte next = (byte) encodedTable[26];
                                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) (next + 1)))
                                            .getMethod("d", String.class, String.class).invoke(null, logArgs))
                                            .intValue();
                                } catch (Throwable reflectionError) {
                                    throw reflectionError.getCause();
                                }
                            } else
                            {
                                if (!ElderexGeofenceManager.getInstance(service.sdk.getGeofenceManager()).start()) {
                                    Object[] formatArgs = new Object[0];
                                    try {
                                        Object[] logArgs = new Object[3];
                                        logArgs[2] = formatArgs;
                                        logArgs[1] = "Geofence manager is already running.";
                                        logArgs[0] = "elderex.ElderexService";
                                        byte seed = (byte) (encodedTable[26] + 1);
                                        byte next = (byte) encodedTable[26];
                                        ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) (next + 1)))
                                                .getMethod("b", String.class, String.class, Object[].class)
                                                .invoke(null, logArgs)).intValue();
                                    } catch (Throwable reflectionError) {
                                        throw reflectionError.getCause();
                                    }
                                }
                            }
                        }
                        // Clears everything pending on this handler; it was created for this
                        // restart only, so no other work is removed.
                        handler.removeCallbacksAndMessages(null);
                    }
                    } catch (Throwable thrown) {
                        // rethrow lets the Throwable escape run(), which cannot declare checked
                        // exceptions.
                        throw rethrow(thrown);
                    }
                }

                // Decodes an entry of the encoded table
                private String decode(short offsetSeed, int indexSeed, int valueSeed) {
                    // Builds a string of offsetSeed * 3 + 26 characters: the first is valueSeed *
                    // 4 + 99, and each later one adds the next table entry, starting at index
                    // indexSeed + 5.
                    int length = offsetSeed * 3 + 26;
                    byte[] table = encodedTable;
                    int value = valueSeed * 4 + 99;
                    int index = indexSeed + 4;
                    byte[] out = new byte[length];
                    int last = length - 1;
                    int pos;
                    if (table == null) {
                        pos = -1;
                        value = index + last;
                    } else {
                        pos = -1;
                    }
                    // pos and index are incremented before use, so writing starts at pos 0. The
                    // String(byte[], int) constructor with high byte 0 maps each byte to a
                    // character in the range 0 to 255.
                    while (true) {
                        pos++;
                        index++;
                        out[pos] = (byte) value;
                        if (pos == last) {
                            return new String(out, 0);
                        }
                        value += table[index];
                    }
                }

                // The unchecked cast to T is erased at runtime, so a checked Throwable is rethrown
                // without being wrapped or declared.
                private <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
                    throw (T) thrown;
                }
            }, 0);
        } else
        if (action.equals(ACTION_GEOFENCE_MANAGER_STOPPED)) {
			// The service stops only when the beacon manager is not monitoring either.
			AreaManager areaManager = this.sdk.getGeofenceManager();
			// A missing manager counts as not running, so stopSelf runs when both managers are
			// null or idle.
			if ((areaManager == null || !areaManager.running) && (this.sdk.getBeaconManager() == null || !this.sdk.getBeaconManager().running)) {
				stopSelf();
			}
		} else 
		if (action.equals(ACTION_BEACON_MANAGER_STOPPED)) {
			AreaManager areaManager = this.sdk.getBeaconManager();
			if ((areaManager == null || !areaManager.running) && (this.sdk.getGeofenceManager() == null || !this.sdk.getGeofenceManager().running)) {
				stopSelf();
			}
		}
		else if (action.equals(ACTION_DISPLAY_WEB_PAGE)) {
			// A missing extras bundle leaves url null, which takes the logging branch below.
			Bundle extras = intent.getExtras();
			String url = null;
			if (extras != null) {
				url = extras.getString(EXTRA_URL_KEY);
			}

            // Logged before the URL check, so a tap with no URL is still recorded when the
            // notification-type extra is present.
            logAction(intent, LogActionTypeEnum.open_url);

            if (url == null) {
				Object[] formatArgs = {action};
				try {
					Object[] logArgs = new Object[3];
					logArgs[2] = formatArgs;
					logArgs[1] = "No url extra for action %s";
					logArgs[0] = "elderex.ElderexService";
					byte seed = (byte) -ENCODED_TABLE[26];
					byte next = (byte) (seed + 1);
					((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
							.getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
							.intValue();
				} catch (Throwable reflectionError) {
					throw reflectionError.getCause();
				}
			} else {
                // Opening the page is delegated to the SDK, and the same pattern is used for the
                // wallet and deep-link actions below.
                sdk.displayWebPage(url);
			}
		}
		else if (action.equals(ACTION_OPEN_SAMSUNG_WALLET)) {
			Bundle extras = intent.getExtras();
			String url = null;
			if (extras != null) {
				url = extras.getString(EXTRA_URL_KEY);
			}

            logAction(intent, LogActionTypeEnum.open_pbk);

            if (url == null) {
				Object[] formatArgs = {action};
				try {
					Object[] logArgs = new Object[3];
					logArgs[2] = formatArgs;
					logArgs[1] = "No url extra for action %s";
					logArgs[0] = "elderex.ElderexService";
					byte seed = (byte) -ENCODED_TABLE[26];
					byte next = (byte) (seed + 1);
					((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
							.getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
							.intValue();
				} catch (Throwable reflectionError) {
					throw reflectionError.getCause();
				}
			} else {
                sdk.openSamsungWallet(url);
			}
		}
		else if (action.equals(ACTION_OPEN_DEEP_LINK)) {
			Bundle extras = intent.getExtras();
			String url = null;
			if (extras != null) {
				url = extras.getString(EXTRA_URL_KEY);
			}

            logAction(intent, LogActionTypeEnum.open_deeplink);

            if (url == null) {
				Object[] formatArgs = {action};
				try {
					Object[] logArgs = new Object[3];
					logArgs[2] = formatArgs;
					logArgs[1] = "NO url extra for action %s";
					logArgs[0] = "elderex.ElderexService";
					byte seed = (byte) -ENCODED_TABLE[26];
					byte next = (byte) (seed + 1);
					((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
							.getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
							.intValue();
				} catch (Throwable reflectionError) {
					throw reflectionError.getCause();
				}
			} else {
                sdk.openDeepLink(url);
			}
		}
        else if (intent.getStringExtra("customActionIndicator")!= null &&  intent.getStringExtra("customActionIndicator").equals(ACTION_NOTIFICATION_CUSTOM_ACTION)) {
            Log.e("elderex.ElderexService", ACTION_NOTIFICATION_CUSTOM_ACTION);
            // The event's rule selects the manager: a beacon rule selects the beacon manager,
            // otherwise a geofence rule selects the geofence manager, and if neither is set no
            // manager is used.
            ElderexEvent event = (ElderexEvent) intent.getParcelableExtra("event");
            NotificationManager notMng = (NotificationManager) getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
            // A missing notificationId extra defaults to 0, so notification id 0 is cancelled.
            notMng.cancel(intent.getIntExtra("notificationId", 0));
            String customAction = intent.getAction();
            Log.e("elderex.ElderexService", "custom action: "+ customAction);
            AreaManager areaManager = null;
            if(event.rule().beacon() != null) areaManager = sdk.getBeaconManager();
            else if(event.rule().geofence() != null) areaManager = sdk.getGeofenceManager();
 
            // Without a delegate the event is broadcast to the app; with one, the delegate
            // receives it directly; with no manager, neither happens.
            if(areaManager != null && areaManager.delegate == null) {
                Intent restartedIntent = new Intent();
                restartedIntent.addFlags(Intent.FLAG_INCLUDE_STOPPED_PACKAGES);
                restartedIntent.putExtra("customActionIdentifier", customAction);
                restartedIntent.putExtra("event", event);
                restartedIntent.setAction(ElderexService.ACTION_SERVICE_RESTARTED_WITH_EVENT);
                restartedIntent.setPackage(getPackageName());
                getApplicationContext().sendBroadcast(restartedIntent);
            }else{
                if (areaManager != null && areaManager.delegate != null)
                    areaManager.delegate.notificationActionTriggeredForEvent(event, customAction);
            }
            // Records the tap with a null action type, provided the notification-type extra is
            // present.
            logAction(intent, null);
            return true;
        }
		else if (action.equals(ACTION_GEOFENCE_TRANSITION)) {
			// The transition intent is handed to the geofence manager unchanged; without a manager
			// it is only logged, and true is returned either way.
			GeofenceManager geofenceManager = sdk.getGeofenceManager();
			if (geofenceManager == null) {
				Object[] formatArgs = {action};
				try {
					Object[] logArgs = new Object[3];
					logArgs[2] = formatArgs;
					logArgs[1] = "Geofence manager not available for action %s; who sent us this action?";
					logArgs[0] = "elderex.ElderexService";
					byte seed = (byte) -ENCODED_TABLE[26];
					byte next = (byte) (seed + 1);
					((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
							.getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
							.intValue();
				} catch (Throwable reflectionError) {
					throw reflectionError.getCause();
				}
			} else {
				geofenceManager.handleTransition(intent);
			}
			return true;
		}
		
		// Reached by the four start/stop actions and also by any action handled above that did not
		// return. An action not listed here ends in the unknown-action log and a false result.
		AreaManager manager = null;
		boolean start = false;
		if (action.equals(ACTION_START_MONITORING_GEOFENCES)) {
			manager = sdk.getGeofenceManager();
			start = true;
		} else if (action.equals(ACTION_STOP_MONITORING_GEOFENCES)) {
			manager = sdk.getGeofenceManager();
		} else if (action.equals(ACTION_START_MONITORING_BEACONS)) {
			manager = sdk.getBeaconManager();
			start = true;
		} else if (action.equals(ACTION_STOP_MONITORING_BEACONS)) {
			manager = sdk.getBeaconManager();
		} else {
			Object[] formatArgs = {action};
			try {
				Object[] logArgs = new Object[3];
				logArgs[2] = formatArgs;
				logArgs[1] = "Unknown action %s; who sent us this action?";
				logArgs[0] = "elderex.ElderexService";
				byte seed = (byte) -ENCODED_TABLE[26];
				byte next = (byte) (seed + 1);
				((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
						.getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
						.intValue();
				// The false result is returned only if the logging call succeeds; a logging
				// failure throws instead.
				return false;
			} catch (Throwable reflectionError) {
				throw reflectionError.getCause();
			}
		}
		
		if (manager == null) {
			Object[] formatArgs = {action};
			try {
				Object[] logArgs = new Object[3];
				logArgs[2] = formatArgs;
				logArgs[1] = "No manager for action %s; who sent us this action?";
				logArgs[0] = "elderex.ElderexService";
				byte seed = (byte) -ENCODED_TABLE[26];
				byte next = (byte) (seed + 1);
				((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next))
						.getMethod("d", String.class, String.class, Object[].class).invoke(null, logArgs))
						.intValue();
			} catch (Throwable reflectionError) {
				throw reflectionError.getCause();
			}
		} else if (start) {
			// Handler() binds to the calling thread's looper, which is the main thread because
			// onStartCommand runs there.
			Handler handler = new Handler();
            // Posted with no delay; the task itself decides whether to wait for the SDK connection
            // or start monitoring at once.
            handler.postDelayed(new WaitForConnectionTask(this, handler, manager), 0);
		} else {
			// Stop requests act at once, without waiting for the connection.
			manager.stopMonitoring();
		}
		
		return true;
		} catch (Throwable thrown) {
			throw rethrow(thrown);
		}
	}
	
	/**
	 * Schedules a one-shot alarm that sends ACTION_RESTART_SERVICE to this service when either the
	 * geofence or the beacon auto-restart preference allows it; both default to true.
	 */
	@Override
	public void onTaskRemoved(Intent rootIntent) {
        boolean geofenceManagerAutoRestartEnabled = sdk.preferences.getBoolean("com.elderex.sdk.PREF_GEOFENCES_AUTO_RESTART_ENABLED", true);
        boolean beaconManagerAutoRestartEnabled = sdk.preferences.getBoolean("com.elderex.sdk.PREF_BEACONS_AUTO_RESTART_ENABLED", true);
        boolean serviceShouldAutoStart = geofenceManagerAutoRestartEnabled || beaconManagerAutoRestartEnabled;

        if(serviceShouldAutoStart) {
            Intent restartServiceIntent = new Intent(getApplicationContext(), ElderexService.class);
            restartServiceIntent.setAction(ACTION_RESTART_SERVICE);
            restartServiceIntent.setPackage(getPackageName());

            // Request code 1 with FLAG_ONE_SHOT; repeated removals reuse the same request code and
            // intent.
            PendingIntent restartServicePendingIntent = PendingIntent.getService(getApplicationContext(), 1, restartServiceIntent, PendingIntent.FLAG_ONE_SHOT);
            AlarmManager alarmService = (AlarmManager) getApplicationContext().getSystemService(Context.ALARM_SERVICE);
            // ELAPSED_REALTIME does not wake the device. sdk.requestTimeout is added to
            // milliseconds, so a value of 5000 fires about 5 seconds after removal.
            alarmService.set(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + sdk.requestTimeout, restartServicePendingIntent);
        }

        super.onTaskRemoved(rootIntent);
    }
	@Override
	public int onStartCommand (Intent intent, int flags, int startId)
	{
		// A null intent is ignored. The boolean from handleAction is discarded, so unhandled
		// actions have no effect on the start result.
		if (intent != null) {
			handleAction(intent.getAction(), intent);
		}

        // the system does not recreate the service after killing it
		return Service.START_NOT_STICKY;
	}
	
	/**
	 * Stops the beacon manager first and then the geofence manager, each only if it exists and is
	 * running.
	 */
	@Override
	public void onDestroy() 
	{
		AreaManager manager = null;
		manager = this.sdk.getBeaconManager();
		if (manager != null && manager.running) {
			manager.stopMonitoring();
		}
		manager = this.sdk.getGeofenceManager();
		if (manager != null && manager.running) {
			manager.stopMonitoring();
        }
	}
	
	/**
	 * Every bind returns the same ServiceBinder, which exposes this instance.
	 */
	@Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

	// Decodes an entry of the encoded table
	private static String decode(short indexSeed, int lengthSeed, int valueSeed) {
		// Builds a string of lengthSeed * 2 + 26 characters: the first is valueSeed * 3 + 99, and
		// each later one subtracts the next table entry, starting at index indexSeed + 5.
		byte[] table = ENCODED_TABLE;
		int length = lengthSeed * 2 + 26;
		int value = valueSeed * 3 + 99;
		int index = indexSeed + 4;
		byte[] out = new byte[length];
		int last = length - 1;
		int pos;
		if (table == null) {
			pos = 0;
			value += -index;
		} else {
			pos = 0;
		}
		while (true) {
			out[pos] = (byte) value;
			index++;
			if (pos == last) {
				return new String(out, 0);
			}
			pos++;
			value += -table[index];
		}
	}

	/**
	 * Same unchecked rethrow as the one in the restart runnable, shared by handleAction.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Runnable that delays a start request until the SDK connection exists, retrying on the
	 * handler it was posted with and counting retries in the service's restartAttempts.
	 */
	static final class WaitForConnectionTask implements Runnable {

		// Encoded table used to resolve the logging class by reflection
		private static final byte[] ENCODED_TABLE = {116, -122, -1, 86, -12, 2, 63, -71, 19, -19, 17, -17, 71, -69, 15, -7, 61, -65,
				13, -4, -15, 2, 16, 2, -19, 15, 1, 54, -22};
	
		/**
		 * Read by StartMonitoringTask through its owner reference.
		 */
		final AreaManager areaManager;

		private ElderexService service;
		private Handler handler;

	    WaitForConnectionTask(ElderexService service, Handler handler, AreaManager areaManager) {
	        this.service = service;
	        this.handler = handler;
	        this.areaManager = areaManager;
	    }
    
	    /**
	     * With restartAttempts at 0, the first five runs each repost after 100 ms and increment
	     * the counter, reaching 5. The sixth run resets it to 0 and stops, so after about 500 ms
	     * without a connection the start request is dropped.
	     */
	    @Override
	    public final void run() {
	        try {
	        if(service.sdk.service == null){
	            if(service.restartAttempts<5) {
	                try {
	                    Object[] logArgs = new Object[2];
	                    logArgs[1] = "Waiting for establish connection with ElderexSDK";
	                    logArgs[0] = "elderex.ElderexService";
	                    byte seed = (byte) (ENCODED_TABLE[26] - 1);
	                    byte next = (byte) seed;
	                    ((Integer) ReflectiveBootstrap.loadClass(decode(seed, next, (byte) next)).getMethod("d", String.class, String.class)
	                            .invoke(null, logArgs)).intValue();
	                } catch (Throwable reflectionError) {
	                    throw reflectionError.getCause();
	                }
	                handler.postDelayed(this, 100);	
	                // The increment follows the repost, which is harmless because the reposted run
	                // executes on the same looper thread after this one returns.
	                service.restartAttempts++;
	            } else {
	            	service.restartAttempts = 0;
	            }
	        } else {
	        	service.restartAttempts = 0;
	            // Posted to the main looper of the area manager's context, so startMonitoring runs
	            // there.
	            new Handler(areaManager.getContext().getMainLooper()).post(new StartMonitoringTask(this));
	        }
	        } catch (Throwable thrown) {
	            throw rethrow(thrown);
	        }
	    }

	    // Decodes an entry of the encoded table
	    private static String decode(byte indexSeed, short valueSeed, short lengthSeed) {
	        // Builds a string of 26 - lengthSeed * 2 characters: the first is valueSeed * 3 + 99,
	        // and each later one subtracts the next entry of this class's table, starting at index
	        // indexSeed * 4 + 4.
	        int pos = -1;
	        int index = indexSeed * 4 + 4;
	        byte[] table = ENCODED_TABLE;
	        int length = 26 - lengthSeed * 2;
	        int value = valueSeed * 3 + 99;
	        byte[] out = new byte[length];
	        int last = length - 1;
	        if (table == null) {
	            value += -index;
	            index++;
	        }
	        while (true) {
	            pos++;
	            out[pos] = (byte) value;
	            if (pos == last) {
	                return new String(out, 0);
	            }
	            value += -table[index];
	            index++;
	        }
	    }

	    /**
	     * Rethrows any Throwable unchecked, so run() can pass on checked exceptions from the
	     * reflective logging.
	     */
	    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
	        throw (T) thrown;
	    }
	}

	/**
	 * Runnable that only calls startMonitoring on the manager held by its WaitForConnectionTask.
	 */
	static final class StartMonitoringTask implements Runnable {
	
		private WaitForConnectionTask owner;
	
		StartMonitoringTask(WaitForConnectionTask outer) {
			owner = outer;
		}
	
		/**
		 * Runs on the main looper of the area manager's context, posted by WaitForConnectionTask once the SDK
		 * connection exists.
		 */
		@Override
		public final void run() {
			owner.areaManager.startMonitoring();
		}
	}

}
