/*
 * Helpers for the Robolectric tests. newProcess clears library singletons by reflection so that
 * each test builds them again from its own Application. deliverFix and deliverTransition feed in a
 * fix or a geofence transition through the framework shadows and then run the main looper, so
 * handlers finish before the asserts. await polls conditions set by background threads, and
 * Receiver is a local HTTP server that keeps request bodies and answers with a fixed status.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Parcel;
import android.os.Parcelable;

import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Shared by the tests: a fresh library per test, as in a new process, fixes, and a local receiver. */
public final class TestSupport {
    private TestSupport() {}

    /** Drops the library's per-app singletons, as a new process would. */
    public static void newProcess() throws Exception {
        // Pairs of class suffix and static field, each set to null; a renamed field makes
        // getDeclaredField throw and fails setUp. Clearing TrackingService.lastLocation keeps the
        // odometer from adding distance from an earlier test's fix.
        String[][] statics = {
                {"adapter.TSConfig", "instance"}, {"adapter.BackgroundGeolocation", "instance"},
                {"data.sqlite.DatabaseHelper", "instance"}, {"data.sqlite.LocationStore", "instance"},
                {"data.sqlite.GeofenceDAO", "instance"}, {"location.TSLocationManager", "instance"},
                {"service.TrackingService", "lastLocation"}};
        for (String[] entry : statics) {
            Field field = Class.forName("com.dorbefen.locationmanager." + entry[0]).getDeclaredField(entry[1]);
            // Needed for private fields such as TrackingService.lastLocation.
            field.setAccessible(true);
            // The null target is what reflection takes for a static field.
            field.set(null, null);
        }
    }

    /** Delivers one fix as the phone would. */
    public static void deliverFix(Context context, double latitude, double longitude) {
        LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // The simulated fix reaches listeners registered with the LocationManager; TrackingService
        // registers on the main looper, so idle runs its handler before this returns.
        shadowOf(locationManager).simulateLocation(fix(latitude, longitude));
        shadowOf(getMainLooper()).idle();
    }

    public static Location fix(double latitude, double longitude) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        // A 5-metre accuracy and the current time for every fix.
        location.setAccuracy(5);
        location.setTime(System.currentTimeMillis());
        return location;
    }

    /** Delivers a transition of the geofence to the library's receiver as Play Services does. */
    public static void deliverTransition(Context context, int transition, TSGeofence geofence) {
        // The geofence is written into a Parcel and marshalled to bytes, since the intent carries
        // the geofence list as byte arrays; the cast expects toGeofence to return a Parcelable
        // object.
        Parcel parcel = Parcel.obtain();
        ((Parcelable) geofence.toGeofence()).writeToParcel(parcel, 0);
        ArrayList<byte[]> geofences = new ArrayList<>();
        geofences.add(parcel.marshall());
        // Recycling is done after marshall has copied the bytes out.
        parcel.recycle();

        // The triggering fix is placed at 45, 9, the centre of the geofence that GeofenceTest
        // builds.
        context.sendBroadcast(new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.triggering_location", fix(45.0, 9.0))
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences));
        // Runs the main looper so the receiver has handled the broadcast before this returns.
        shadowOf(getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for up to ten seconds. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        // At most 200 rounds of 50 ms, about ten seconds, and each round runs the main looper so
        // posted callbacks can set the condition.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(getMainLooper()).idle();
        }
        // One last check after the loop, so a condition met in the final round still passes.
        if (!condition.getAsBoolean()) {
            throw new AssertionError("condition not met in time");
        }
    }

    /** An HTTP receiver on 127.0.0.1 that keeps each body posted to it. */
    public static class Receiver implements AutoCloseable {
        /**
         * Synchronized because server threads add bodies while the test thread reads them.
         */
        public final List<String> bodies = Collections.synchronizedList(new ArrayList<>());
        private final HttpServer server;

        public Receiver(int status) throws IOException {
            // Port 0 binds any free port; a backlog of 0 leaves the queue length to the system.
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
            server.createContext("/", exchange -> {
                bodies.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
                // A length of -1 sends the status with no response body.
                exchange.sendResponseHeaders(status, -1);
                exchange.close();
            });
            server.start();
        }

        public String url() {
            // Built from the port actually bound.
            return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        }

        @Override
        public void close() {
            // A delay of 0 stops the server without waiting for exchanges to finish.
            server.stop(0);
        }
    }
}
