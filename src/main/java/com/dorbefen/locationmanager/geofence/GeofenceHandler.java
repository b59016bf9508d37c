/*
 * Processes one geofencing event as soon as it is constructed. It logs the transition and the ids
 * of the triggering geofences, adds odometer, battery and motion extras to the triggering
 * location, and posts that location to the EventBus. While the config's maxRecordsToPersist is
 * nonzero, it builds a GeofenceEvent for each triggering geofence that the GeofenceDAO knows,
 * persists its location through a PersistEvent subscriber or the sqlite LocationStore, and then
 * posts the event. Processing ends by scheduling the stop of the background task named by taskId,
 * one second later on the main thread.
 */
package com.dorbefen.locationmanager.geofence;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.location.Location;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.permission.PermissionChecker;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.GeofenceDAO;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.location.TSLocationManager;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.logger.TSMediaPlayer;
import com.dorbefen.locationmanager.service.ActivityRecognitionService;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;
import com.dorbefen.tslocationmanager.Application;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

public class GeofenceHandler {
    public static String TAG = Application.fhn( "");

    private final Context context;
    /**
     * Names the background task that stopTaskDelayed ends; this class uses it for nothing else.
     */
    private final int taskId;

    public GeofenceHandler(Context context, GeofencingEvent event, int taskId) {
        this.taskId = taskId;
        this.context = context;
        // All processing runs inside the constructor, so both fields must be assigned before this
        // call.
        handleGeofenceEvent(event);
    }

    /**
     * Stop background-task after a delay
     * @param delayMs delay in ms
     */
    private void stopTaskDelayed(long delayMs) {
        // We're done processing now.
        Handler handler = new Handler(Looper.getMainLooper());
        // Posting to the main looper runs the stop on the main thread, whichever thread calls this
        // method, including the sync callbacks.
        handler.postDelayed(new Runnable(){
            @Override
            public void run(){
                TSLog.logger.debug(TAG + Application.fhn( ""));
                BackgroundTaskManager.getInstance().stopBackgroundTask(context, taskId);
            }}, delayMs);
    }

    private void addLocationExtras(Location location) {
        Bundle extras           = location.getExtras();
        TSConfig config         = TSConfig.getInstance(context);
        if (extras == null) { extras = new Bundle(); }

        extras.putString(Application.fhn( ""), Application.fhn( ""));

        float odometer = config.getOdometer();
        extras.putFloat(Application.fhn( ""), odometer);

        // Registering a null receiver for a sticky broadcast only returns its last Intent, so
        // there is nothing to unregister; a null result skips every battery extra.
        Intent batteryIntent = context.registerReceiver (null, new IntentFilter( Application.fhn( "")));
        if (batteryIntent != null) {
            float batteryLevel  = batteryIntent.getIntExtra(Application.fhn( ""), -1);
            // Dividing level by scale gives a fraction; for example, level 45 with scale 100
            // stores 0.45.
            batteryLevel        /= batteryIntent.getIntExtra (Application.fhn( ""), -1);
            extras.putFloat(Application.fhn( ""), batteryLevel);

            int status = batteryIntent.getIntExtra(Application.fhn( ""), -1);
            // Both the charging and the full status count as charging, so a full battery on a
            // charger reports true.
            boolean isCharging =  status == BatteryManager.BATTERY_STATUS_CHARGING || status == BatteryManager.BATTERY_STATUS_FULL;
            extras.putBoolean(Application.fhn( ""), isCharging);
        }

        // Put updated Bundle back into location.
        location.setExtras(extras);
    }

    private void handleGeofenceEvent(GeofencingEvent geofenceEvent) {
        String notificationMsg = "";
        String logTag = Application.fhn( "");

        // A transition outside these three cases leaves the message empty and logTag at its
        // default.
        switch(geofenceEvent.getGeofenceTransition()) {
            case Geofence.GEOFENCE_TRANSITION_ENTER:
                notificationMsg = Application.fhn( "");
                logTag = Application.fhn( "");
                break;
            case Geofence.GEOFENCE_TRANSITION_EXIT:
                notificationMsg = Application.fhn( "");
                logTag = Application.fhn( "");
                break;
            case Geofence.GEOFENCE_TRANSITION_DWELL:
                notificationMsg = Application.fhn( "");
                logTag = Application.fhn( "");
        }
        TSMediaPlayer.getInstance().debug(context, notificationMsg);

        StringBuilder builder = new StringBuilder()
                .append(TSLog.header(Application.fhn( "") + logTag));

        for (Geofence geofence : geofenceEvent.getTriggeringGeofences()) {
            builder.append(TSLog.boxRow(geofence.getRequestId()));
        }
        builder.append(Application.fhn( ""));
        TSLog.logger.info(builder.toString());

        Location location = geofenceEvent.getTriggeringLocation();
        // After this call the location has a non-null extras Bundle, which the put calls below
        // rely on.
        addLocationExtras(location);

        TSConfig config = TSConfig.getInstance(context);
        GeofenceDAO dao = GeofenceDAO.getInstance(context);
        TSLocationManager locationManager = TSLocationManager.getInstance(context);

        Bundle extras = location.getExtras();
        boolean isMoving = config.getIsMoving();
        extras.putBoolean(Application.fhn( ""), isMoving);
        float odometer = config.getOdometer();
        extras.putFloat(Application.fhn( ""), odometer);

        // Post raw location (not necessarily geofence) event to EventBus.
        EventBus.getDefault().post(new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity(), locationManager.getCurrentLocationProvider()));

        boolean persisted = false;
        for (Geofence geofence : geofenceEvent.getTriggeringGeofences()) {
            // When maxRecordsToPersist is zero, nothing is persisted and no GeofenceEvent is
            // posted, so persisted stays false.
            if (config.getMaxRecordsToPersist() != 0) {
                TSGeofence tsgeofence = dao.find(geofence.getRequestId());
                // A geofence id that the DAO does not know is logged and skipped, so it neither
                // persists a location nor sets persisted.
                if (tsgeofence == null) {
                    TSLog.logger.error(Application.fhn( "")+geofence.getRequestId());
                    continue;
                }

                // Persist location, then post the geofence event.
                TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
                GeofenceEvent tsGeofenceEvent = new GeofenceEvent(geofenceEvent, tsgeofence, tsLocation);
                // The location is handled before the event is posted, so GeofenceEvent subscribers
                // receive it only after persistLocation has returned.
                persistLocation(tsGeofenceEvent.getLocation());
                persisted = true;
                EventBus.getDefault().post(tsGeofenceEvent);
            }
        }
        // Nothing was persisted: stop the background task here.
        if (!persisted) { stopTaskDelayed(1000); }
    }

    /**
     * Chooses where the location goes. shouldPersist gates everything, and a PersistEvent
     * subscriber takes precedence over sqlite. The sqlite path also needs maxDaysToPersist to be
     * nonzero and persist to be enabled. Each branch schedules a task stop, either directly or,
     * with autoSync, from the sync callback.
     */
    private void persistLocation(final TSLocation tsLocation) {
        TSConfig config = TSConfig.getInstance(context);
        if (!config.shouldPersist(tsLocation)) {
            // Stop the background task.
            stopTaskDelayed(1000);
            return;
        }
        if (EventBus.getDefault().hasSubscriberForEvent(PersistEvent.class)) {
            // Without permission the location is dropped with a warning, and control falls through
            // to the final stop.
            if (PermissionChecker.getInstance().hasPermission(context)) {
                EventBus.getDefault().post(new PersistEvent(context, tsLocation, config.getParams()));
            } else {
                TSLog.logger.warn(TSLog.warn(Application.fhn( "")));
            }
        } else {
            // No one subscribed to PersistEvent.  We'll persist to sqlite database.
            // Respect #maxDaysToPersist #persist.
            if ((config.getMaxDaysToPersist() == 0) || !config.getPersist()) {
                // Stop the background task.
                stopTaskDelayed(1000);
                return;
            }

            // A false return means the insert failed; it is logged, and the final stop below still
            // runs.
            if (LocationStore.getInstance(context).persist(tsLocation)) {
                // Emulate #autoSync.
                if (TSConfig.getInstance(context).getAutoSync()) {
                    // The stop waits for the sync to finish, whether it succeeds or fails, so the
                    // task stays alive for the whole sync.
                    BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                        @Override
                        public void onSuccess(List<LocationModel> locations) {
                            // Stop the background task.
                            stopTaskDelayed(1000);
                        }

                        @Override
                        public void onFailure(String error) {
                            // Stop the background task.
                            stopTaskDelayed(1000);
                        }
                    });
                } else {
                    // Stop the background task.
                    stopTaskDelayed(1000);
                }
                return;
            } else {
                TSLog.logger.error(TSLog.error(Application.fhn( "") + tsLocation));
            }
        }

        // Stop the background task.
        stopTaskDelayed(1000);
    }
}
