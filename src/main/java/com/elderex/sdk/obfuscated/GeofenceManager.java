/*
 * Geofence flavour of the area manager. It parses geofence JSON into ElderexGeofence areas and,
 * while monitoring runs, registers each area's Play services geofence under one PendingIntent
 * aimed at ElderexService. The service passes that intent back to handleTransition, which turns
 * enter or exit into event kind 1 or 2 for the matching rules. Starting registers the geofences
 * and then posts the tracker start task to the handler; stopping stops the tracker and removes the
 * geofences by the same intent. Tracker and handleTransition both write lastLocation, which
 * requestLocation returns.
 */
package com.elderex.sdk.obfuscated;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;
import android.util.Log;

import com.elderex.sdk.implementation.ElderexArea;
import com.elderex.sdk.implementation.ElderexGeofence;
import com.elderex.sdk.implementation.ElderexGeofenceEvent;
import com.elderex.sdk.implementation.ElderexRule;
import com.elderex.sdk.implementation.ElderexSDK;
import com.elderex.sdk.implementation.GeofenceTrackerStartTask;
import com.elderex.sdk.service.ElderexService;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;

import java.util.ArrayList;
import java.util.List;

/**
 * Watches the geofences: registers them with Play services' geofencing, which sends each
 * transition to ElderexService as ACTION_GEOFENCE_TRANSITION, and turns a transition into an
 * entry or exit event of the geofence's rules that watch it.
 */
public class GeofenceManager extends AreaManager {

    /** The last location known, for the {lat} and {lng} URL placeholders and the rules request. */
    public Location lastLocation;

    /**
     * There is one Tracker per manager; getTracker hands out this same instance.
     */
    private final Tracker tracker = new Tracker();

    protected GeofenceManager(Context context, ElderexSDK sdk) {
        super(context, sdk);
    }

    public static GeofenceManager create(Context context, ElderexSDK sdk) {
        return new GeofenceManager(context, sdk);
    }

    @Override
    public String getRulesPath() {
        return "/u_applications/geofences.json";
    }

    @Override
    protected Class<? extends ElderexArea> areaType() {
        return ElderexGeofence.class;
    }

    @Override
    protected ElderexArea parseArea(String json) {
        // The JSON becomes the DTO, goes through complete, is wrapped as ElderexGeofence, and the
        // result goes through linkRules before it is returned.
        return linkRules(new ElderexGeofence(complete(GSON.fromJson(json, com.elderex.sdk.dto.Geofence.class))));
    }

    @Override
    protected Location requestLocation() {
        // This is null until the tracker or a transition has set a location.
        return lastLocation;
    }

    public Tracker getTracker() {
        return tracker;
    }

    @Override
    protected void onStartMonitoring() {
        registerGeofences();
        // The registration above runs on the calling thread, but the tracker task is posted to
        // handler and runs later.
        handler.post(new GeofenceTrackerStartTask(sdk));
    }

    @Override
    protected void onStopMonitoring() {
        tracker.stop();
        try {
            // Play services removes every geofence registered with an equal PendingIntent;
            // transitionIntent rebuilds the same one, so this matches what registerGeofences
            // added.
            LocationServices.getGeofencingClient(context).removeGeofences(transitionIntent());
        } catch (RuntimeException e) {
            Log.e(TAG, "Cannot remove the geofences", e);
        }
    }

    @Override
    protected void onAreasChanged() {
        if (running) {
            // Nothing is registered while monitoring is off. Re-adding a geofence whose request ID
            // is already registered replaces the old one.
            registerGeofences();
        }
    }

    /** The intent Play services fills with a transition's GeofencingEvent. */
    private PendingIntent transitionIntent() {
        Intent intent = new Intent(context, ElderexService.class).setAction(ElderexService.ACTION_GEOFENCE_TRANSITION);
        // A fixed request code of 0 and FLAG_UPDATE_CURRENT make every call return the same
        // PendingIntent, which is what lets add and remove refer to one registration.
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void registerGeofences() {
        List<Geofence> geofences = new ArrayList<>();
        for (ElderexArea area : currentAreas()) {
            Geofence geofence = ((ElderexGeofence) area).buildGeofence();
            // An area whose buildGeofence gives null is skipped.
            if (geofence != null) {
                geofences.add(geofence);
            }
        }
        // GeofencingRequest.Builder will not build a request without geofences, so no request is
        // sent in that case.
        if (geofences.isEmpty()) {
            return;
        }
        // INITIAL_TRIGGER_ENTER makes a device already inside a geofence get an enter transition
        // right after registration.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
                .addGeofences(geofences).build();
        try {
            // Play services reports a failure later through the returned task, and the failure
            // listener only logs it; exceptions thrown at once are caught below.
            LocationServices.getGeofencingClient(context).addGeofences(request, transitionIntent())
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(Exception e) {
                            Log.e(TAG, "Play services refused the geofences", e);
                        }
                    });
        } catch (RuntimeException e) {
            // SecurityException without the location permission, or no Play services
            Log.e(TAG, "Cannot register the geofences", e);
        }
    }

    /** A transition from Play services: each triggering geofence's rules that watch it get an event. */
    public void handleTransition(Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        if (event == null || event.hasError()) {
            Log.e(TAG, "Geofence transition error " + (event == null ? "(no event)" : event.getErrorCode()));
            return;
        }
        if (event.getTriggeringLocation() != null) {
            // A missing triggering location leaves the previous lastLocation in place.
            lastLocation = event.getTriggeringLocation();
        }
        int transition = event.getGeofenceTransition();
        // ENTER maps to kind 1 and EXIT to kind 2. DWELL or any other value gives -1, and the
        // whole event is dropped.
        int kind = transition == Geofence.GEOFENCE_TRANSITION_ENTER ? 1 : transition == Geofence.GEOFENCE_TRANSITION_EXIT ? 2 : -1;
        if (kind == -1 || event.getTriggeringGeofences() == null) {
            return;
        }
        for (Geofence geofence : event.getTriggeringGeofences()) {
            // The geofence request ID is looked up among the areas; an ID with no area is skipped.
            ElderexGeofence area = (ElderexGeofence) findArea(geofence.getRequestId());
            if (area == null) {
                continue;
            }
            // The loop runs over a copy, so changes to area.mRules during handleEvent do not
            // disturb it.
            for (ElderexRule rule : new ArrayList<>(area.mRules)) {
                // The transition constants are bit flags (enter 1, exit 2), so the rule's mask is
                // tested with AND. For example, mask 3 matches both transitions, and mask 2
                // matches only exit.
                if ((rule.eventConfiguration().geofenceTransitionTypes() & transition) != 0) {
                    area.handleEvent(new ElderexGeofenceEvent(area, rule, kind));
                }
            }
        }
    }

    /**
     * Keeps lastLocation: the last known location, and with location updates enabled, the
     * locations other apps get (passive provider).
     */
    public final class Tracker implements LocationListener {

        public void start() {
            LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            try {
                // The passive provider's last fix seeds lastLocation at once; a null result keeps
                // the current value.
                Location last = locations.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
                if (last != null) {
                    lastLocation = last;
                }
                if (locationUpdatesEnabled) {
                    // Passive updates deliver fixes that other apps request, at most one per 60000
                    // ms and 50 m, on the main thread.
                    locations.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, 60000, 50, this, Looper.getMainLooper());
                }
            } catch (SecurityException e) {
                Log.e(TAG, "No location permission", e);
            }
        }

        public void stop() {
            ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }

        @Override
        public void onLocationChanged(Location location) {
            // Every update overwrites lastLocation, without comparing accuracy or time.
            lastLocation = location;
        }

        /**
         * The interface needs this and the next two callbacks; provider state is not used here.
         */
        @Override
        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

        @Override
        public void onProviderEnabled(String provider) {
        }

        @Override
        public void onProviderDisabled(String provider) {
        }
    }
}
