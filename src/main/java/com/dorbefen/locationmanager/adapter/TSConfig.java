/*
 * Holds the library's settings as one JSONObject that is loaded from private SharedPreferences
 * once, when the singleton is created. Every setter goes through updateWithJSONObject, which
 * merges keys into the in-memory object and writes the whole object back as a string, so reads
 * never touch SharedPreferences after construction. Getters and the merge share the instance lock,
 * and each getter supplies its own default for a missing or mistyped key.
 */
package com.dorbefen.locationmanager.adapter;

import android.content.Context;
import android.content.SharedPreferences;

import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's config, one per app, kept in SharedPreferences as one JSON object.
 */
public class TSConfig {
    private static final String PREFERENCES_NAME = "TSLocationManager";
    private static final String PREFERENCES_KEY = "config";

    public static final String ENABLED = "enabled";
    public static final String TRACKING_MODE = "trackingMode";
    public static final String IS_MOVING = "isMoving";
    public static final String ODOMETER = "odometer";
    public static final String PERSIST = "persist";
    public static final String MAX_RECORDS_TO_PERSIST = "maxRecordsToPersist";
    public static final String MAX_DAYS_TO_PERSIST = "maxDaysToPersist";
    public static final String AUTO_SYNC = "autoSync";
    public static final String PARAMS = "params";
    public static final String URL = "url";
    public static final String DEBUG = "debug";

    private static TSConfig instance;

    private final SharedPreferences preferences;
    private final JSONObject values;

    public static synchronized TSConfig getInstance(Context context) {
        if (instance == null) {
            instance = new TSConfig(context.getApplicationContext());
        }
        return instance;
    }

    private TSConfig(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        JSONObject stored;
        try {
            // A missing entry reads as an empty JSON object. Unparsable text is logged and
            // replaced by an empty object, so every getter falls back to its default.
            stored = new JSONObject(preferences.getString(PREFERENCES_KEY, "{}"));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error("Config unreadable: " + e.getMessage()));
            stored = new JSONObject();
        }
        values = stored;
    }

    /** Merges the keys of config into this config and stores it. */
    public synchronized void updateWithJSONObject(JSONObject config) {
        try {
            for (Iterator<String> keys = config.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // A key already present is overwritten and keys absent from config keep their
                // values. If a get throws partway, the keys merged before it stay and are still
                // saved below.
                values.put(key, config.get(key));
            }
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
        // apply writes to disk asynchronously, but the in-memory values are already current for
        // readers.
        preferences.edit().putString(PREFERENCES_KEY, values.toString()).apply();
    }

    private void set(String key, Object value) {
        try {
            // Each setter builds a one-key object and reuses the merge, so the change is also
            // persisted.
            updateWithJSONObject(new JSONObject().put(key, value));
        } catch (JSONException e) {
            TSLog.logger.error(TSLog.error(e.getMessage()));
        }
    }

    public synchronized boolean getEnabled() { return values.optBoolean(ENABLED, false); }
    public void setEnabled(boolean enabled) { set(ENABLED, enabled); }

    public synchronized int getTrackingMode() { return values.optInt(TRACKING_MODE, 1); }
    public void setTrackingMode(int mode) { set(TRACKING_MODE, mode); }

    public synchronized boolean getIsMoving() { return values.optBoolean(IS_MOVING, false); }
    public void setIsMoving(boolean isMoving) { set(IS_MOVING, isMoving); }

    /**
     * optDouble reads the stored number, 0 when unset, and the cast narrows it to float.
     */
    public synchronized float getOdometer() { return (float) values.optDouble(ODOMETER, 0); }
    public void setOdometer(float odometer) { set(ODOMETER, odometer); }

    public synchronized boolean getPersist() { return values.optBoolean(PERSIST, true); }

    /**
     * Defaults to -1; LocationStore applies no row limit for any negative value.
     */
    public synchronized int getMaxRecordsToPersist() { return values.optInt(MAX_RECORDS_TO_PERSIST, -1); }

    /**
     * Defaults to one day; LocationStore deletes rows older than this many days on each persist.
     */
    public synchronized int getMaxDaysToPersist() { return values.optInt(MAX_DAYS_TO_PERSIST, 1); }

    public synchronized boolean getAutoSync() { return values.optBoolean(AUTO_SYNC, Settings.DEFAULT_AUTO_SYNC); }

    public synchronized JSONObject getParams() {
        JSONObject params = values.optJSONObject(PARAMS);
        // When present, the stored object itself is returned, so a caller that modifies it should
        // copy it first, as sync does.
        return (params != null) ? params : new JSONObject();
    }

    public synchronized String getUrl() { return values.optString(URL, ""); }

    public synchronized boolean getDebug() { return values.optBoolean(DEBUG, false); }

    public boolean shouldPersist(TSLocation location) {
        return getPersist();
    }
}
