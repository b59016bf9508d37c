/*
 * Maps TSGeofence to and from rows of the geofences table through the shared DatabaseHelper.
 * create upserts by identifier. find rebuilds a TSGeofence through its Builder, so the same
 * validation applies to stored rows. The destroy methods delete one row or all of them.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The geofences that the library holds, in its database.
 */
public class GeofenceDAO {
    /**
     * This column order fixes the cursor indexes 0 to 8 that find reads.
     */
    private static final String[] COLUMNS = {"identifier", "latitude", "longitude", "radius",
            "notifyOnEntry", "notifyOnExit", "notifyOnDwell", "loiteringDelay", "extras"};

    private static GeofenceDAO instance;

    private final DatabaseHelper helper;

    public static synchronized GeofenceDAO getInstance(Context context) {
        if (instance == null) {
            instance = new GeofenceDAO(context.getApplicationContext());
        }
        return instance;
    }

    private GeofenceDAO(Context context) {
        helper = DatabaseHelper.getInstance(context);
    }

    /** Stores the geofence, replacing one of the same identifier. */
    public void create(TSGeofence geofence) {
        ContentValues values = new ContentValues();
        values.put("identifier", geofence.getIdentifier());
        values.put("latitude", geofence.getLatitude());
        values.put("longitude", geofence.getLongitude());
        values.put("radius", geofence.getRadius());
        // Booleans are bound as SQLite integers 1 or 0, and find reads them back with != 0.
        values.put("notifyOnEntry", geofence.getNotifyOnEntry());
        values.put("notifyOnExit", geofence.getNotifyOnExit());
        values.put("notifyOnDwell", geofence.getNotifyOnDwell());
        values.put("loiteringDelay", geofence.getLoiteringDelay());
        // extras is stored as JSON text and parsed back in find.
        values.put("extras", geofence.getExtras().toString());
        // CONFLICT_REPLACE turns a second create with the same identifier into an overwrite rather
        // than an error.
        helper.getWritableDatabase().insertWithOnConflict(DatabaseHelper.TABLE_GEOFENCES, null, values,
                SQLiteDatabase.CONFLICT_REPLACE);
    }

    /** The stored geofence, or null. */
    public TSGeofence find(String identifier) {
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_GEOFENCES, COLUMNS,
                "identifier = ?", new String[]{identifier}, null, null, null)) {
            // No row for the identifier gives null.
            if (!cursor.moveToFirst()) {
                return null;
            }
            // Rebuilding through Builder re-runs its checks. A row that fails them, or whose
            // extras cannot be parsed, is logged and also gives null.
            return new TSGeofence.Builder()
                    .setIdentifier(cursor.getString(0))
                    .setLatitude(cursor.getDouble(1))
                    .setLongitude(cursor.getDouble(2))
                    .setRadius(cursor.getFloat(3))
                    .setNotifyOnEntry(cursor.getInt(4) != 0)
                    .setNotifyOnExit(cursor.getInt(5) != 0)
                    .setNotifyOnDwell(cursor.getInt(6) != 0)
                    .setLoiteringDelay(cursor.getInt(7))
                    .setExtras(new JSONObject(cursor.getString(8)))
                    .build();
        } catch (JSONException | TSGeofence.Exception e) {
            TSLog.logger.error(TSLog.error("Unreadable geofence " + identifier + ": " + e.getMessage()));
            return null;
        }
    }

    public void destroy(String identifier) {
        helper.getWritableDatabase().delete(DatabaseHelper.TABLE_GEOFENCES, "identifier = ?", new String[]{identifier});
    }

    public void destroyAll() {
        helper.getWritableDatabase().delete(DatabaseHelper.TABLE_GEOFENCES, null, null);
    }
}
