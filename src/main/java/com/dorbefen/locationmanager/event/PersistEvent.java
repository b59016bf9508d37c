/*
 * Bundles a location, the params and a Context for a subscriber, with no behavior of its own.
 */
package com.dorbefen.locationmanager.event;

import android.content.Context;

import com.dorbefen.locationmanager.location.TSLocation;

import org.json.JSONObject;

/**
 * Handed to the host app's subscriber, which stores the location itself.
 */
public class PersistEvent {
    private final Context context;
    private final TSLocation location;
    private final JSONObject params;

    public PersistEvent(Context context, TSLocation location, JSONObject params) {
        this.context = context;
        this.location = location;
        this.params = params;
    }

    public Context getContext() {
        return context;
    }

    public TSLocation getLocation() {
        return location;
    }

    public JSONObject getParams() {
        return params;
    }
}
