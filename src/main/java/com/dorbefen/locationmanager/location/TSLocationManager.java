/*
 * Reports which of Android's location providers exist and whether each is enabled. Each call reads
 * them afresh from LocationManager, through a singleton created for the application Context.
 */
package com.dorbefen.locationmanager.location;

import android.content.Context;
import android.location.LocationManager;

import com.dorbefen.locationmanager.logger.TSLog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The state of Android's location providers.
 */
public class TSLocationManager {
    private static TSLocationManager instance;

    private final LocationManager locationManager;

    public static synchronized TSLocationManager getInstance(Context context) {
        if (instance == null) {
            instance = new TSLocationManager(context.getApplicationContext());
        }
        return instance;
    }

    private TSLocationManager(Context context) {
        locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
    }

    /** Each of LocationManager's providers, and whether it is enabled now. */
    public JSONObject getCurrentLocationProvider() {
        JSONObject providers = new JSONObject();
        // Example result: {"gps":true,"network":false}. Providers are queried again on each call,
        // so the object reflects the state at call time.
        for (String provider : locationManager.getAllProviders()) {
            try {
                providers.put(provider, locationManager.isProviderEnabled(provider));
            } catch (JSONException e) {
                TSLog.logger.error(TSLog.error(e.getMessage()));
            }
        }
        return providers;
    }
}
