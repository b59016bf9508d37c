/*
 * Exposes the library's commands to the host app through one instance built on the application
 * Context. Tracking commands write flags into TSConfig and start or stop TrackingService. sync
 * reads the rows of LocationStore, posts them as JSON together with the configured params, and
 * deletes those rows only after a 2xx answer. Geofence commands write to GeofenceDAO first and
 * then register or unregister with the Play Services GeofencingClient, all through one broadcast
 * PendingIntent aimed at GeofenceBroadcastReceiver. Commands that take a callback report through
 * it: sync does so from a pooled worker thread, the others on the caller's thread.
 */
package com.dorbefen.locationmanager.adapter;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.DatabaseHelper;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.service.TrackingService;
import com.dorbefen.locationmanager.util.HttpClient;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The library's entry point, one per app: tracking, geofences, sync and the log.
 */
public class BackgroundGeolocation {
    /**
     * A cached pool starts a thread for each concurrent task and reuses idle ones. sync submits
     * its work here, and other classes reach the pool through getThreadPool.
     */
    private static final ExecutorService threadPool = Executors.newCachedThreadPool();
    private static BackgroundGeolocation instance;

    private final Context context;

    /**
     * Creates the instance on the first call and keeps only the application Context, so an
     * Activity passed in is not held for the app's lifetime. Later calls ignore their argument.
     */
    public static synchronized BackgroundGeolocation getInstance(Context context) {
        if (instance == null) {
            instance = new BackgroundGeolocation(context.getApplicationContext());
        }
        return instance;
    }

    private BackgroundGeolocation(Context context) {
        this.context = context;
    }

    /** The executor that commands run on. */
    public static ExecutorService getThreadPool() {
        return threadPool;
    }

    /** Turns tracking off. */
    public void stop(TSCallback callback) {
        // The flag is written before the service is stopped, and the callback reports success
        // without checking either step.
        TSConfig.getInstance(context).setEnabled(false);
        TrackingService.stop(context);
        callback.onSuccess();
    }

    /** Stores isMoving; while tracking, moving asks for location updates again and stationary removes them. */
    public void changePace(boolean isMoving, TSCallback callback) {
        TSConfig config = TSConfig.getInstance(context);
        // isMoving is stored even when tracking is disabled; only the service calls below depend
        // on getEnabled.
        config.setIsMoving(isMoving);
        if (config.getEnabled()) {
            if (isMoving) {
                TrackingService.requestLocationUpdates(context);
            } else {
                TrackingService.stop(context);
            }
        }
        callback.onSuccess();
    }

    /**
     * Posts the stored locations, with TSConfig's params, to TSConfig's url on a worker thread; on a
     * 2xx answer deletes them.
     */
    public void sync(final TSSyncCallback callback) {
        threadPool.execute(new Runnable() {
            @Override
            public void run() {
                // Locking on the instance serializes syncs. A second sync waits until the first
                // has posted and deleted its rows, so overlapping calls do not post the same rows
                // twice.
                synchronized (BackgroundGeolocation.this) {
                    TSConfig config = TSConfig.getInstance(context);
                    String url = config.getUrl();
                    // getUrl defaults to an empty string, so an unset url fails here before any
                    // rows are read.
                    if (url.isEmpty()) {
                        callback.onFailure("No url to sync to");
                        return;
                    }
                    LocationStore store = LocationStore.getInstance(context);
                    // This list is exactly the one deleted after success. Rows stored after this
                    // read stay for the next sync.
                    List<LocationModel> locations = store.all();
                    try {
                        JSONArray records = new JSONArray();
                        for (LocationModel location : locations) {
                            records.put(location.getJson());
                        }
                        // Going through the string form yields a fresh object, so adding
                        // "location" does not alter the params object held in TSConfig. Example:
                        // params {"user":7} with two rows posts {"user":7,"location":[row1,row2]}.
                        JSONObject body = new JSONObject(config.getParams().toString());
                        body.put("location", records);
                        int status = HttpClient.postJson(url, body.toString());
                        // A non-2xx status leaves the rows stored, so they are posted again on the
                        // next sync.
                        if (!HttpClient.isSuccess(status)) {
                            callback.onFailure("HTTP " + status);
                            return;
                        }
                    } catch (IOException | JSONException e) {
                        callback.onFailure(e.getMessage());
                        return;
                    }
                    // Rows are deleted only after a successful post. An empty store still posts an
                    // empty array and calls onSuccess with an empty list.
                    store.destroy(locations);
                    callback.onSuccess(locations);
                }
            }
        });
    }

    private PendingIntent getGeofencePendingIntent() {
        Intent intent = new Intent(context, GeofenceBroadcastReceiver.class);
        // Request code 0 with the same Intent yields the same PendingIntent on every call, so
        // removeGeofences(PendingIntent) can unregister every geofence added through it.
        // FLAG_MUTABLE lets Play Services fill in the transition extras.
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    }

    private GeofencingClient getGeofencingClient() {
        return LocationServices.getGeofencingClient(context);
    }

    /** Stores the geofence and registers it with Play Services; a failed registration is logged. */
    public void addGeofence(final TSGeofence geofence) {
        // The database row is written first; registration finishes later and asynchronously, and
        // nothing here waits on the Play Services task.
        GeofenceDAO.getInstance(context).create(geofence);
        GeofencingRequest request = new GeofencingRequest.Builder().addGeofence(geofence.toGeofence()).build();
        getGeofencingClient().addGeofences(request, getGeofencePendingIntent())
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TSLog.logger.error(TSLog.error("Geofence " + geofence.getIdentifier() + " not registered: " + e.getMessage()));
                    }
                });
    }

    /**
     * Each geofence is stored and registered through addGeofence. onSuccess runs once the requests
     * are issued, before Play Services answers.
     */
    public void addGeofences(List<TSGeofence> geofences, TSCallback callback) {
        for (TSGeofence geofence : geofences) {
            addGeofence(geofence);
        }
        callback.onSuccess();
    }

    public void removeGeofence(String identifier, TSCallback callback) {
        // Wraps the identifier in a one-element list, so it takes the per-identifier branch of
        // removeGeofences.
        removeGeofences(Collections.singletonList(identifier), callback);
    }

    /** Removes the geofences with these identifiers; an empty list removes all. */
    public void removeGeofences(List<String> identifiers, TSCallback callback) {
        // An empty list clears the whole table, then removes by PendingIntent, which unregisters
        // every geofence added through getGeofencePendingIntent.
        if (identifiers.isEmpty()) {
            GeofenceDAO.getInstance(context).destroyAll();
            getGeofencingClient().removeGeofences(getGeofencePendingIntent());
        } else {
            for (String identifier : identifiers) {
                // An identifier with no stored row deletes nothing.
                GeofenceDAO.getInstance(context).destroy(identifier);
            }
            getGeofencingClient().removeGeofences(identifiers);
        }
        callback.onSuccess();
    }

    /** Removes the kept log records. */
    public void destroyLog(TSCallback callback) {
        // A null where clause deletes every row of the log table.
        DatabaseHelper.getInstance(context).getWritableDatabase().delete(DatabaseHelper.TABLE_LOG, null, null);
        callback.onSuccess();
    }
}
