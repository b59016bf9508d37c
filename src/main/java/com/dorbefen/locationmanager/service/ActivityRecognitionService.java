package com.dorbefen.locationmanager.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.ActivityRecognitionResult;
import com.google.android.gms.location.DetectedActivity;

/**
 * Receives the activity updates that Play Services delivers and keeps the last result.
 */
public class ActivityRecognitionService extends BroadcastReceiver {
    /**
     * volatile: onReceive writes it and the fix handling in TrackingService reads it.
     */
    private static volatile ActivityRecognitionResult lastResult;

    @Override
    public void onReceive(Context context, Intent intent) {
        // A broadcast without a result leaves the previous one in place.
        if (ActivityRecognitionResult.hasResult(intent)) {
            lastResult = ActivityRecognitionResult.extractResult(intent);
        }
    }

    /** The most probable activity of the last result; UNKNOWN before any. */
    public static DetectedActivity getMostProbableActivity() {
        ActivityRecognitionResult result = lastResult;
        // The placeholder UNKNOWN carries confidence 100.
        return (result != null) ? result.getMostProbableActivity() : new DetectedActivity(DetectedActivity.UNKNOWN, 100);
    }
}
