/*
 * Wraps a location that triggered a geofence transition and writes into it a geofence object with
 * the identifier, the action name and the geofence's extras. The tag is set on the TSLocation
 * passed in, so anything holding that same location sees it in toJson.
 */
package com.dorbefen.locationmanager.event;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A geofence transition: the location tagged with the geofence's identifier, action and extras.
 */
public class GeofenceEvent {
    private final TSLocation location;

    public GeofenceEvent(GeofencingEvent event, TSGeofence geofence, TSLocation location) {
        this.location = location;
        try {
            location.setGeofence(new JSONObject()
                    .put("identifier", geofence.getIdentifier())
                    .put("action", actionName(event.getGeofenceTransition()))
                    .put("extras", geofence.getExtras()));
        } catch (JSONException e) {
            // A JSON failure is logged and leaves the location untagged.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    /**
     * Maps Play Services transition codes to names; any other code becomes UNKNOWN.
     */
    private static String actionName(int transition) {
        switch (transition) {
            case Geofence.GEOFENCE_TRANSITION_ENTER: return "ENTER";
            case Geofence.GEOFENCE_TRANSITION_EXIT: return "EXIT";
            case Geofence.GEOFENCE_TRANSITION_DWELL: return "DWELL";
            default: return "UNKNOWN";
        }
    }

    public TSLocation getLocation() {
        return location;
    }
}
