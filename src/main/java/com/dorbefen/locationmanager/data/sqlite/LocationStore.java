/*
 * Holds locations as JSON rows of the locations table until a sync deletes them. persist inserts
 * one row and then trims the table by age and by count, both read from TSConfig. It does this
 * under the instance lock that all and destroy also take, so a read for sync never sees a
 * half-trimmed table. Rows are ordered by their rising id, oldest first.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stored locations, in the library's database, waiting to be synced.
 */
public class LocationStore {

    private static LocationStore instance;

    private final Context context;
    private final DatabaseHelper helper;

    public static synchronized LocationStore getInstance(Context context) {
        if (instance == null) {
            instance = new LocationStore(context.getApplicationContext());
        }
        return instance;
    }

    private LocationStore(Context context) {
        this.context = context;
        this.helper = DatabaseHelper.getInstance(context);
    }

    /**
     * Stores the location, then keeps at most maxRecordsToPersist rows (-1: no limit) and none older
     * than maxDaysToPersist days. True when the location is stored.
     */
    public synchronized boolean persist(TSLocation location) {
        TSConfig config = TSConfig.getInstance(context);
        SQLiteDatabase db = helper.getWritableDatabase();
        // One timestamp serves as both the row's created value and the base of the age cut-off.
        long now = System.currentTimeMillis();

        ContentValues values = new ContentValues();
        values.put("created", now);
        values.put("data", location.toJson().toString());
        long id = db.insert(DatabaseHelper.TABLE_LOCATIONS, null, values);

        // Example: maxDaysToPersist 1 at time T deletes rows created before T minus 86,400,000 ms.
        // A value of 0 removes every row older than this call and keeps the new one.
        db.delete(DatabaseHelper.TABLE_LOCATIONS, "created < ?",
                new String[]{String.valueOf(now - TimeUnit.DAYS.toMillis(config.getMaxDaysToPersist()))});
        int maxRecords = config.getMaxRecordsToPersist();
        // Keeps only the maxRecords highest ids, the newest. Example: a limit of 3 with ids 5 to 8
        // removes 5; a limit of 0 removes every row, including the one just inserted.
        if (maxRecords >= 0) {
            db.delete(DatabaseHelper.TABLE_LOCATIONS,
                    "id NOT IN (SELECT id FROM " + DatabaseHelper.TABLE_LOCATIONS + " ORDER BY id DESC LIMIT ?)",
                    new String[]{String.valueOf(maxRecords)});
        }
        // insert returns -1 on failure, and the existence check catches a new row that trimming
        // removed, so false means the location is not kept.
        if (id == -1 || !exists(db, id)) {
            return false;
        }
        TSLog.logger.debug("Stored location " + id);
        return true;
    }

    private boolean exists(SQLiteDatabase db, long id) {
        try (Cursor cursor = db.query(DatabaseHelper.TABLE_LOCATIONS, new String[]{"id"}, "id = ?",
                new String[]{String.valueOf(id)}, null, null, null)) {
            return cursor.moveToFirst();
        }
    }

    /** All stored locations, oldest first. */
    public synchronized List<LocationModel> all() {
        List<LocationModel> locations = new ArrayList<>();
        try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_LOCATIONS,
                new String[]{"id", "data"}, null, null, null, null, "id ASC")) {
            while (cursor.moveToNext()) {
                try {
                    // A row whose data is not valid JSON is logged and skipped, so sync neither
                    // posts nor deletes it.
                    locations.add(new LocationModel(cursor.getLong(0), new JSONObject(cursor.getString(1))));
                } catch (JSONException e) {
                    TSLog.logger.error(TSLog.error("Unreadable location " + cursor.getLong(0)), e);
                }
            }
        }
        return locations;
    }

    public synchronized void destroy(List<LocationModel> locations) {
        SQLiteDatabase db = helper.getWritableDatabase();
        for (LocationModel location : locations) {
            // Deletes one id at a time; an id that is already gone is a no-op.
            db.delete(DatabaseHelper.TABLE_LOCATIONS, "id = ?", new String[]{String.valueOf(location.getId())});
        }
    }
}
