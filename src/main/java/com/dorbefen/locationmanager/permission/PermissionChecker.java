/*
 * One shared checker that reports whether the app holds either location permission. Fine location
 * is checked first, and coarse is asked only when fine is not granted.
 */
package com.dorbefen.locationmanager.permission;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;

public class PermissionChecker {
    private static final PermissionChecker instance = new PermissionChecker();

    public static PermissionChecker getInstance() {
        return instance;
    }

    /** True when fine or coarse location is granted. */
    public boolean hasPermission(Context context) {
        return context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || context.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }
}
