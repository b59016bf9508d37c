/*
 * Robolectric tests that deliver geofence transitions to the library's broadcast receiver and
 * check what follows: EventBus posts, the stored record, the HTTP sync and the wake lock of the
 * background task. Each test starts from TestSupport.newProcess with fine location granted, so
 * singletons from an earlier test don't carry over. Subscriber and PersistSubscriber gather posted
 * events into the shared events list, and tearDown unregisters whichever one a test registered so
 * the default EventBus doesn't keep it for later tests.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.event.GeofenceEvent;
import com.dorbefen.locationmanager.event.PersistEvent;
import com.dorbefen.locationmanager.geofence.GeofenceBroadcastReceiver;
import com.dorbefen.locationmanager.geofence.TSGeofence;
import com.dorbefen.locationmanager.location.TSLocation;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;

@RunWith(RobolectricTestRunner.class)
public class GeofenceTest {
    private Application app;
    private TSConfig config;
    /**
     * Holds events in arrival order; tests read them by position.
     */
    private final List<Object> events = new ArrayList<>();
    private Object subscriber;

    /**
     * Inner, not static, so its handlers can add to the test's events list.
     */
    public class Subscriber {
        @Subscribe public void onLocation(TSLocation location) { events.add(location); }
        @Subscribe public void onGeofence(GeofenceEvent event) { events.add(event); }
    }

    /**
     * As the persist test checks, registering this subscriber leads the library to post a
     * PersistEvent and leave the store empty.
     */
    public class PersistSubscriber {
        @Subscribe public void onPersist(PersistEvent event) { events.add(event); }
    }

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(app);
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    @After
    public void tearDown() {
        if (subscriber != null) {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * Add and deliver use the same identifier, so the receiver can match the transition to the
     * added geofence; build throws without an identifier, and also without a radius, as the last
     * test shows.
     */
    private static TSGeofence geofence(String identifier) throws TSGeofence.Exception {
        return new TSGeofence.Builder().setIdentifier(identifier).setLatitude(45.0).setLongitude(9.0)
                .setRadius(200).setExtras(new JSONObject()).build();
    }

    @Test
    public void enterTransitionIsStoredPostedSyncedAndEndsItsTask() throws Exception {
        subscriber = new Subscriber();
        EventBus.getDefault().register(subscriber);
        // Answers 200 so the sync succeeds; try-with-resources stops the server at the end.
        try (TestSupport.Receiver receiver = new TestSupport.Receiver(200)) {
            // Points the library's sync at the local receiver.
            config.updateWithJSONObject(new JSONObject().put("url", receiver.url()));
            BackgroundGeolocation.getInstance(app).addGeofence(geofence("home"));

            // Transition 1 is checked below as ENTER; deliverTransition runs the main looper, so
            // the receiver has finished before the asserts.
            TestSupport.deliverTransition(app, 1, geofence("home"));
            // The location is posted before the geofence event.
            assertTrue(events.get(0) instanceof TSLocation);
            assertTrue(events.get(1) instanceof GeofenceEvent);

            // The sync finishes off the main thread, so the test polls for the body.
            await(() -> !receiver.bodies.isEmpty());
            // The posted body is an object with a "location" array whose first entry carries the
            // geofence identifier and action.
            JSONObject geofence = new JSONObject(receiver.bodies.get(0)).getJSONArray("location")
                    .getJSONObject(0).getJSONObject("geofence");
            assertEquals("home", geofence.getString("identifier"));
            assertEquals("ENTER", geofence.getString("action"));
            // After a successful sync the store is expected to be empty.
            await(() -> LocationStore.getInstance(app).all().isEmpty());
        }
        // Each poll moves the main looper's clock one second forward before checking that the
        // latest wake lock has been released.
        await(() -> {
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            return !ShadowPowerManager.getLatestWakeLock().isHeld();
        });
    }

    @Test
    public void transitionsTheLibraryDoesNotHoldStoreNothing() throws Exception {
        // With autoSync off and no url set, no HTTP request is expected.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        // A transition for a geofence that was never added is expected to log an error naming it
        // and still end its task.
        TestSupport.deliverTransition(app, 1, geofence("never-added"));
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("never-added")));
        assertTaskEnded();

        // A broadcast carrying gms_error_code is expected to be logged as a geofencing error with
        // the code echoed.
        app.sendBroadcast(new Intent(app, GeofenceBroadcastReceiver.class).putExtra("gms_error_code", 1000));
        shadowOf(getMainLooper()).idle();
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR && l.msg.contains("Geofencing error: 1000")));

        BackgroundGeolocation.getInstance(app).addGeofence(geofence("home"));
        // Even for an added geofence, maxRecordsToPersist 0 keeps the store empty.
        config.updateWithJSONObject(new JSONObject().put("maxRecordsToPersist", 0));
        TestSupport.deliverTransition(app, 1, geofence("home"));
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
        assertTaskEnded();
    }

    /**
     * Checks the wake lock that ShadowPowerManager saw created most recently, after one second of
     * main-looper time.
     */
    private static void assertTaskEnded() {
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void persistEventSubscriberGetsTheLocationInsteadOfTheStore() throws Exception {
        subscriber = new PersistSubscriber();
        EventBus.getDefault().register(subscriber);
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        BackgroundGeolocation.getInstance(app).addGeofence(geofence("home"));

        // Transition 2 is checked as EXIT.
        TestSupport.deliverTransition(app, 2, geofence("home"));
        PersistEvent event = (PersistEvent) events.get(0);
        assertEquals("EXIT", event.getLocation().toJson().getJSONObject("geofence").getString("action"));
        assertTrue(LocationStore.getInstance(app).all().isEmpty());
    }

    @Test
    public void geofenceWithoutIdentifierFailsToBuild() {
        // A null identifier fails at build, with a message that mentions the identifier.
        TSGeofence.Exception error = assertThrows(TSGeofence.Exception.class, () -> geofence(null));
        assertTrue(error.getMessage().contains("identifier"));
        assertThrows(TSGeofence.Exception.class, () -> new TSGeofence.Builder().setIdentifier("x").setLatitude(1).setLongitude(2.0).build());
    }
}
