/*
 * Static entry points that forward to PermissionChecker and TrackingService. startLocationService
 * passes a callback that logs the first fix at info level, or the error code at error level with
 * the TSLog.error prefix; a missing permission arrives there as
 * TrackingService.ERROR_PERMISSION_DENIED.
 */
package com.dorbefen.locationmanager.ops;

import android.content.Context;

import com.dorbefen.locationmanager.adapter.callback.TSLocationCallback;
import com.dorbefen.locationmanager.location.TSLocation;
import com.dorbefen.locationmanager.logger.TSLog;
import com.dorbefen.locationmanager.permission.PermissionChecker;
import com.dorbefen.locationmanager.service.TrackingService;

public class BGOps {
    public static boolean checkPermission(Context context) {
        return PermissionChecker.getInstance().hasPermission(context);
    }

    /** Starts tracking and logs the outcome. */
    public static void startLocationService(Context context) {
        // The callback is answered at most once, for the first fix after this start.
        TrackingService.start(context, new TSLocationCallback() {
            @Override
            public void onLocation(TSLocation location) {
                TSLog.logger.info("Location service started: " + location);
            }
            @Override
            public void onError(Integer errorCode) {
                TSLog.logger.error(TSLog.error("Location service failed to start: " + errorCode));
            }
        });
    }
}
