/*
 * Runs GPS and activity-recognition updates and handles each incoming fix. start checks
 * permission, keeps the caller's callback, enables TSConfig and registers the listener; each fix
 * then reaches onLocation on the main looper, which posts a TSLocation on the EventBus, adds the
 * distance from the previous fix to the odometer, persists and possibly syncs it, and answers the
 * kept callback once. context, pendingCallback and lastLocation are static state shared by these
 * methods under the class lock. requestLocationUpdates has to run before a fix arrives, because
 * onLocation reads the context it saves.
 */
package com.dorbefen.locationmanager.service;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Looper;

import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.tasks.OnFailureListener;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.permission.PermissionChecker;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;

import org.greenrobot.eventbus.EventBus;

/**
 * Location tracking: asks Android's LocationManager for fixes and Play Services for activity
 * updates, and records each fix.
 */
public class TrackingService {
    /** Answered to onError when location permission is not granted. */
    public static final int ERROR_PERMISSION_DENIED = 1;

    /**
     * Application context saved by requestLocationUpdates; onLocation has no Context parameter and
     * reads this one.
     */
    private static Context context;
    /**
     * Waits for the first fix and is cleared once answered; a second start before any fix replaces
     * it, and the replaced callback is never answered.
     */
    private static TSLocationCallback pendingCallback;
    /**
     * Previous fix for the odometer, null until the first fix; tests reset it through reflection.
     */
    private static Location lastLocation;

    /**
     * One shared listener, so removeUpdates in stop and requestLocationUpdates removes exactly
     * what was registered.
     */
    private static final LocationListener listener = new LocationListener() {
        @Override
        public void onLocationChanged(Location location) {
            onLocation(location);
        }
    };

    /**
     * Starts tracking in TSConfig's tracking mode (1: continuous fixes, 0: one fix) and answers the
     * callback with the first fix.
     */
    public static synchronized void start(Context context, TSLocationCallback callback) {
        // Without permission the callback gets the error and nothing else changes: TSConfig stays
        // as it is and no updates are requested.
        if (!PermissionChecker.getInstance().hasPermission(context)) {
            callback.onError(ERROR_PERMISSION_DENIED);
            return;
        }
        // Stored before updates are requested, so the first fix finds it.
        pendingCallback = callback;
        TSConfig.getInstance(context).setEnabled(true);
        requestLocationUpdates(context);

        // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across starts;
        // FLAG_MUTABLE lets Play Services add the result extras that ActivityRecognitionService
        // reads.
        Intent intent = new Intent(context, ActivityRecognitionService.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
        // A failure is only logged; tracking goes on, and fixes carry the fallback activity
        // instead.
        ActivityRecognition.getClient(context)
                .requestActivityUpdates(Settings.DEFAULT_ACTIVITY_INTERVAL, pendingIntent)
                .addOnFailureListener(new OnFailureListener() {
                    @Override
                    public void onFailure(Exception e) {
                        TSLog.logger.warn(TSLog.warn("Activity updates failed: " + e.getMessage()));
                    }
                });
    }

    /** Starts again in the new tracking mode. */
    public static synchronized void changeTrackingMode(Context context, int mode, TSLocationCallback callback) {
        // The mode is saved before the restart so that onLocation in the new session reads it; the
        // new callback is answered by the next fix.
        TSConfig.getInstance(context).setTrackingMode(mode);
        stop(context);
        start(context, callback);
    }

    public static synchronized void requestLocationUpdates(Context context) {
        // Keeps the application context rather than the caller's, so the static field does not
        // hold on to an Activity.
        TrackingService.context = context.getApplicationContext();
        LocationManager locationManager = getLocationManager(context);
        // Removed before the request, so the listener stays registered only with the request made
        // here.
        locationManager.removeUpdates(listener);
        // Minimum time 0 and distance 0 ask for every GPS fix, delivered on the main looper.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listener, Looper.getMainLooper());
    }

    /** Removes the location updates. */
    public static synchronized void stop(Context context) {
        // Removes location updates only; activity updates, TSConfig's enabled flag and any pending
        // callback are left as they are.
        getLocationManager(context).removeUpdates(listener);
    }

    private static LocationManager getLocationManager(Context context) {
        return (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    private static synchronized void onLocation(Location location) {
        TSConfig config = TSConfig.getInstance(context);
        // Mode 0 takes one fix: updates are removed as soon as it arrives, and it is still
        // processed below.
        if (config.getTrackingMode() == 0) {
            stop(context);
        }
        // Attaches the activity from the last Play Services result.
        TSLocation tsLocation = new TSLocation(context, location, ActivityRecognitionService.getMostProbableActivity());
        // Posted before the persist check, so subscribers get every fix, including ones that are
        // not stored.
        EventBus.getDefault().post(tsLocation);

        // distanceTo is in metres: two fixes 120 m apart raise the odometer by 120, while the
        // first fix after a reset adds nothing.
        if (lastLocation != null) {
            config.setOdometer(config.getOdometer() + lastLocation.distanceTo(location));
        }
        lastLocation = location;

        // Short-circuits: persist runs only if shouldPersist agrees, and a sync starts only when
        // the store accepted the fix and autoSync is on; its outcome is only logged.
        if (config.shouldPersist(tsLocation) && LocationStore.getInstance(context).persist(tsLocation) && config.getAutoSync()) {
            BackgroundGeolocation.getInstance(context).sync(new TSSyncCallback() {
                @Override
                public void onSuccess(List<LocationModel> locations) {
                    TSLog.logger.info("Synced " + locations.size() + " locations");
                }
                @Override
                public void onFailure(String error) {
                    TSLog.logger.warn(TSLog.warn("Sync failed: " + error));
                }
            });
        }
        // Cleared before the call, so a callback that calls start again keeps its new callback
        // instead of losing it here; the lock is reentrant, so that nested call is allowed.
        if (pendingCallback != null) {
            TSLocationCallback callback = pendingCallback;
            pendingCallback = null;
            callback.onLocation(tsLocation);
        }
    }
}
