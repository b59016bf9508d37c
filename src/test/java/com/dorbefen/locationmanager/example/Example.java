/*
 * Walks the host-app flow once under Robolectric and prints what came back. It grants location
 * permission, subscribes a Printer to geofence events on the default EventBus, points the config
 * url at a local receiver answering 200, starts tracking, feeds a fix and a geofence transition,
 * then enqueues a command batch and waits until at least two bodies were posted and tracking is
 * off.
 */
package com.dorbefen.locationmanager.example;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.dorbefen.locationmanager.TestSupport;
import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.command.BridgeCommand;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.settings.Settings;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host app's part, run under Robolectric: track, cross a geofence, stop, and print what came back.
 * Left out of the default test run: mvn test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {
    /**
     * Registered on the default EventBus for the whole run and unregistered in the finally block,
     * so it does not outlive this test.
     */
    public static class Printer {
        @Subscribe
        public void onGeofence(GeofenceEvent event) {
            System.out.println("GeofenceEvent: " + event.getLocation());
        }
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Printer printer = new Printer();
        EventBus.getDefault().register(printer);

        try (TestSupport.Receiver server = new TestSupport.Receiver(200)) {
            TSConfig config = TSConfig.getInstance(app);
            config.updateWithJSONObject(new JSONObject().put("url", server.url()));

            Settings.startLocationService(app);
            TestSupport.deliverFix(app, 45.4642, 9.19);

            // The geofence is centred at 45.0, 9.0 with a 200 m radius; the transition for it is
            // delivered directly through TestSupport after the geofence is added.
            TSGeofence home = new TSGeofence.Builder().setIdentifier("home").setLatitude(45.0).setLongitude(9.0)
                    .setRadius(200).build();
            BackgroundGeolocation.getInstance(app).addGeofence(home);
            TestSupport.deliverTransition(app, 1, home);

            BridgeCommand.enqueue(app, new JSONArray("[\"\"]"));
            // Posting and stopping happen off the test thread, so the loop below only reads the
            // bodies once both conditions hold.
            TestSupport.await(() -> server.bodies.size() >= 2 && !config.getEnabled());
            for (String body : server.bodies) {
                System.out.println("Posted to the receiver: " + body);
            }
            System.out.println("Tracking on: " + config.getEnabled());
        } finally {
            EventBus.getDefault().unregister(printer);
        }
        // Idling the main looper runs main-thread tasks still queued after the receiver closed.
        shadowOf(getMainLooper()).idle();
    }
}
