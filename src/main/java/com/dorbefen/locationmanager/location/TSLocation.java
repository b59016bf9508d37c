/*
 * Holds an Android Location together with the detected activity, a provider-state object and an
 * optional geofence tag, and serializes them into the JSON that is stored and synced. toJson
 * builds a fresh object on every call, so a geofence tag set after construction appears in later
 * output.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.Location;

import com.google.android.gms.location.DetectedActivity;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A location fix as the library records, stores and syncs it.
 */
public class TSLocation {
    private final Location location;
    private final DetectedActivity activity;
    private final JSONObject provider;
    /**
     * Not final, because GeofenceEvent sets it after construction.
     */
    private JSONObject geofence;

    public TSLocation(Context context, Location location, DetectedActivity activity, JSONObject provider) {
        this.location = location;
        this.activity = activity;
        this.provider = provider;
    }

    public TSLocation(Context context, Location location, DetectedActivity activity) {
        // Without a provider argument, each provider's enabled state is read from
        // TSLocationManager once, at construction.
        this(context, location, activity, TSLocationManager.getInstance(context).getCurrentLocationProvider());
    }

    /** Tags this location with the geofence whose transition it triggered. */
    public void setGeofence(JSONObject geofence) {
        this.geofence = geofence;
    }

    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("timestamp", location.getTime());
            json.put("coords", new JSONObject()
                    .put("latitude", location.getLatitude())
                    .put("longitude", location.getLongitude())
                    .put("accuracy", location.getAccuracy()));
            json.put("activity", new JSONObject()
                    .put("type", activity.getType())
                    .put("confidence", activity.getConfidence()));
            json.put("provider", provider);
            if (geofence != null) {
                json.put("geofence", geofence);
            }
        } catch (JSONException e) {
            // A put failure is logged, and the keys added before it are still returned.
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        return json;
    }

    @Override
    public String toString() {
        return toJson().toString();
    }
}
