/*
 * Opens one SQLite database per process through a singleton SQLiteOpenHelper, and creates the
 * locations, geofences and log tables the first time the file is opened. Other stores share this
 * helper through getInstance. getExisting lets code that has no Context reach the helper once
 * something has created it.
 */
package com.dorbefen.locationmanager.data.sqlite;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/**
 * The library's SQLite database: stored locations, geofences and log records.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
    public static final String TABLE_LOCATIONS = "locations";
    public static final String TABLE_GEOFENCES = "geofences";
    public static final String TABLE_LOG = "log";

    private static final String DATABASE_NAME = "locationmanager.db";
    private static final int DATABASE_VERSION = 1;

    private static DatabaseHelper instance;

    public static synchronized DatabaseHelper getInstance(Context context) {
        if (instance == null) {
            instance = new DatabaseHelper(context.getApplicationContext());
        }
        return instance;
    }

    /** The database once the library has a Context; null before. */
    public static synchronized DatabaseHelper getExisting() {
        return instance;
    }

    private DatabaseHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
        // AUTOINCREMENT keeps ids rising and never reuses a deleted id, which LocationStore relies
        // on to order rows by age and to trim the oldest.
        db.execSQL("CREATE TABLE " + TABLE_LOCATIONS + " (id INTEGER PRIMARY KEY AUTOINCREMENT, created INTEGER, data TEXT)");
        // Making identifier the primary key lets GeofenceDAO's replace-on-conflict insert
        // overwrite a geofence that has the same identifier.
        db.execSQL("CREATE TABLE " + TABLE_GEOFENCES + " (identifier TEXT PRIMARY KEY, latitude REAL, longitude REAL, radius REAL, "
                + "notifyOnEntry INTEGER, notifyOnExit INTEGER, notifyOnDwell INTEGER, loiteringDelay INTEGER, extras TEXT)");
        db.execSQL("CREATE TABLE " + TABLE_LOG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, timestamp INTEGER, level TEXT, message TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
}
