/*
 * Filters each record against the current level, writes it to logcat at the matching priority and
 * then, when a DatabaseHelper already exists, stores it in the log table and deletes rows older
 * than the history window. Logger is the way to record; the static error, warn, header and boxRow
 * helpers only build strings, adding a marker or box-drawing characters, and log nothing
 * themselves. logLevel and maxHistory are shared static state that record reads on every call.
 * uploadLog reads the table back on the library's thread pool, posts it through HttpClient and
 * reports the outcome to a TSCallback.
 */
package com.dorbefen.locationmanager.logger;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.settings.Settings;
import com.dorbefen.locationmanager.util.HttpClient;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's log: each record goes to android.util.Log and, once the library has a Context,
 * into the log table of its database.
 */
public class TSLog {
    /**
     * A larger number means more detail: record keeps a message only when its level is at most
     * logLevel, so with WARNING (2) set, INFO (3) and DEBUG (4) are dropped.
     */
    public static final int LOG_LEVEL_OFF = 0;
    public static final int LOG_LEVEL_ERROR = 1;
    public static final int LOG_LEVEL_WARNING = 2;
    public static final int LOG_LEVEL_INFO = 3;
    public static final int LOG_LEVEL_DEBUG = 4;
    public static final int LOG_LEVEL_VERBOSE = 5;

    private static final String TAG = "TSLocationManager";
    /**
     * Indexed by the level constants, so the order must stay OFF through VERBOSE; the name chosen
     * here is what the level column stores.
     */
    private static final String[] LEVEL_NAMES = {"OFF", "ERROR", "WARN", "INFO", "DEBUG", "VERBOSE"};
    private static final String BORDER = "═".repeat(60);

    public static final Logger logger = new Logger();

    /**
     * Volatile, so a level set on one thread is seen by record on another without a lock.
     */
    private static volatile int logLevel = Settings.DEFAULT_LOG_LEVEL;
    private static volatile int maxHistory = Settings.DEFAULT_MAX_HISTORY;

    public static class Logger {
        public void debug(String message) { record(LOG_LEVEL_DEBUG, message, null); }
        public void info(String message) { record(LOG_LEVEL_INFO, message, null); }
        public void warn(String message) { record(LOG_LEVEL_WARNING, message, null); }
        public void error(String message) { record(LOG_LEVEL_ERROR, message, null); }
        public void error(String message, Throwable error) { record(LOG_LEVEL_ERROR, message, error); }
    }

    /**
     * Only prefixes the text; callers still pass the result to logger.error, as BGOps does.
     */
    public static String error(String message) {
        return "‼️ " + message;
    }

    public static String warn(String message) {
        return "⚠️ " + message;
    }

    /**
     * header("X") yields a leading newline, a top border, the title row and a divider, ready for
     * boxRow lines to follow.
     */
    public static String header(String title) {
        return "\n╔" + BORDER + "\n║ " + title + "\n╠" + BORDER + "\n";
    }

    public static String boxRow(String row) {
        return "║ " + row + "\n";
    }

    /**
     * No range check: a negative level drops every record, and any value of 5 or more keeps them
     * all.
     */
    public static void setLogLevel(int level) {
        logLevel = level;
    }

    /** Days of records to keep. */
    public static void setMaxHistory(int days) {
        // The cutoff in record is now minus this many days, e.g. 3 days removes rows older than
        // now minus 259,200,000 ms; with 0 every earlier row goes, but the row just inserted has
        // timestamp equal to now and stays.
        maxHistory = days;
    }

    private static void record(int level, String message, Throwable error) {
        // With LOG_LEVEL_OFF every call returns here, because each Logger method uses a level of
        // at least 1.
        if (level > logLevel) {
            return;
        }
        switch (level) {
            case LOG_LEVEL_ERROR: Log.e(TAG, message, error); break;
            case LOG_LEVEL_WARNING: Log.w(TAG, message, error); break;
            case LOG_LEVEL_INFO: Log.i(TAG, message, error); break;
            // DEBUG, and VERBOSE if it were passed, both go to logcat at debug priority.
            default: Log.d(TAG, message, error);
        }
        // record has no Context to create the helper, so until one exists the record stays in
        // logcat only.
        DatabaseHelper helper = DatabaseHelper.getExisting();
        if (helper == null) {
            return;
        }
        long now = System.currentTimeMillis();
        ContentValues values = new ContentValues();
        values.put("timestamp", now);
        values.put("level", LEVEL_NAMES[level]);
        // Stores the stack trace after the message, separated by a newline.
        values.put("message", (error == null) ? message : message + "\n" + Log.getStackTraceString(error));
        SQLiteDatabase db = helper.getWritableDatabase();
        db.insert(DatabaseHelper.TABLE_LOG, null, values);
        // Pruning runs after each insert, so the table only ever holds the current history window.
        db.delete(DatabaseHelper.TABLE_LOG, "timestamp < ?", new String[]{String.valueOf(now - TimeUnit.DAYS.toMillis(maxHistory))});
    }

    /**
     * Posts the records that the query selects to url as a JSON array, on the library's thread pool.
     */
    public static void uploadLog(Context context, final String url, final SQLQuery query, final TSCallback callback) {
        // The helper is taken on the calling thread, which has the Context, and captured by the
        // task.
        final DatabaseHelper helper = DatabaseHelper.getInstance(context);
        BackgroundGeolocation.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                JSONArray records = new JSONArray();
                // Rows are sorted by id in the direction query.getOrder() gives;
                // try-with-resources closes the cursor on every exit, including a thrown
                // exception.
                try (Cursor cursor = helper.getReadableDatabase().query(DatabaseHelper.TABLE_LOG,
                        new String[]{"timestamp", "level", "message"}, null, null, null, null, "id " + query.getOrder())) {
                    while (cursor.moveToNext()) {
                        records.put(new JSONObject()
                                .put("timestamp", cursor.getLong(0))
                                .put("level", cursor.getString(1))
                                .put("message", cursor.getString(2)));
                    }
                    // An empty table posts "[]", which the log test checks after destroyLog.
                    int status = HttpClient.postJson(url, records.toString());
                    // Only 2xx counts as success; any other status, e.g. 503, reaches the callback
                    // as "HTTP 503".
                    if (HttpClient.isSuccess(status)) {
                        callback.onSuccess();
                    } else {
                        callback.onFailure("HTTP " + status);
                    }
                } catch (IOException | JSONException e) {
                    callback.onFailure(e.getMessage());
                }
            }
        });
    }
}
