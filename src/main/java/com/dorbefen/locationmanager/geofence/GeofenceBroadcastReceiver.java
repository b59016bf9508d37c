package com.dorbefen.locationmanager.geofence;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.GeofencingEvent;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.util.BackgroundTaskManager;

/**
 * Receives the geofence transitions that Play Services reports and hands each to a
 * {@link GeofenceHandler} under a background task.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        GeofencingEvent event = GeofencingEvent.fromIntent(intent);
        // An intent without a geofencing event gives null; no background task is started for it or
        // for an error.
        if (event == null || event.hasError()) {
            TSLog.logger.error(TSLog.error("Geofencing error: " + ((event != null) ? event.getErrorCode() : "no event")));
            return;
        }
        int taskId = BackgroundTaskManager.getInstance().startBackgroundTask(context);
        // The receiver's context is valid only during onReceive, so the handler gets the
        // application context and the task id.
        new GeofenceHandler(context.getApplicationContext(), event, taskId);
    }
}
