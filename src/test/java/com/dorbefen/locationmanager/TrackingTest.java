/*
 * Exercises the tracking path end to end under Robolectric: granting permission, starting the
 * location service, feeding fixes through TestSupport, storing them in LocationStore, posting them
 * with sync, and driving the service with BridgeCommand batches. Each test begins after
 * TestSupport.newProcess, changes the shared TSConfig through updateWithJSONObject, and checks
 * results through the store, the shadow LocationManager's listener count and ShadowLog. Work that
 * finishes on another thread is waited for with await rather than asserted at once.
 */
package com.dorbefen.locationmanager;

import static com.dorbefen.locationmanager.TestSupport.await;
import static com.dorbefen.locationmanager.TestSupport.deliverFix;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.location.LocationManager;
import android.util.Log;

import org.robolectric.RuntimeEnvironment;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.TSConfig;
import com.dorbefen.locationmanager.adapter.callback.TSSyncCallback;
import com.dorbefen.locationmanager.command.BridgeCommand;
import com.dorbefen.locationmanager.data.LocationModel;
import com.dorbefen.locationmanager.data.sqlite.LocationStore;
import com.dorbefen.locationmanager.settings.Settings;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {
    private Application app;
    private TSConfig config;

    @Before
    public void setUp() throws Exception {
        // newProcess runs before the application and TSConfig are fetched, so both fields refer to
        // what exists after that call.
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
        config = TSConfig.getInstance(app);
    }

    private void grant() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Counts the location-update listeners the shadow LocationManager holds; tests expect one
     * after a start and zero once tracking is off.
     */
    private int listeners() {
        return shadowOf((LocationManager) app.getSystemService(LocationManager.class))
                .getLocationUpdateListeners().size();
    }

    /**
     * Matches on the exact log level plus a substring of the message, across every log ShadowLog
     * has captured.
     */
    private boolean logged(int level, String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.type == level && l.msg.contains(text));
    }

    /**
     * The callback may run on another thread, so the outcome goes through an AtomicReference and
     * await polls until either branch has set it; the result is "synced N" or "failed <error>",
     * which tests compare directly.
     */
    private String sync() throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        BackgroundGeolocation.getInstance(app).sync(new TSSyncCallback() {
            @Override public void onSuccess(List<LocationModel> locations) { outcome.set("synced " + locations.size()); }
            @Override public void onFailure(String error) { outcome.set("failed " + error); }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void startLocationServiceStoresFixesThatSyncPostsAndRemoves() throws Exception {
        grant();
        // autoSync is off so fixes stay in the store until sync is called explicitly; params
        // supplies the device field later seen in the posted body.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false).put("params", new JSONObject().put("device", "d1")));
        assertTrue(Settings.checkPermission(app));

        Settings.startLocationService(app);
        assertTrue(config.getEnabled());
        deliverFix(app, 45.0, 9.0);
        deliverFix(app, 45.001, 9.0);
        assertEquals(2, LocationStore.getInstance(app).all().size());
        // The two fixes are 0.001 degrees of latitude apart, about 111 m, which is why the
        // odometer is expected to pass 100.
        assertTrue(config.getOdometer() > 100);

        try (TestSupport.Receiver receiver = new TestSupport.Receiver(200)) {
            // The url is set only after the fixes are stored, so nothing can be posted before this
            // explicit sync.
            config.updateWithJSONObject(new JSONObject().put("url", receiver.url()));
            assertEquals("synced 2", sync());
            // The posted body carries the params value and the locations in delivery order: entry
            // 1 is the second fix at 45.001.
            JSONObject body = new JSONObject(receiver.bodies.get(0));
            assertEquals("d1", body.getString("device"));
            assertEquals(45.001, body.getJSONArray("location").getJSONObject(1).getJSONObject("coords").getDouble("latitude"), 1e-9);
        }
        // After the receiver answered 200, the synced rows are gone from the store.
        assertEquals(0, LocationStore.getInstance(app).all().size());
    }

    @Test
    public void syncWithoutUrlOrWithAnErrorAnswerKeepsTheLocations() throws Exception {
        grant();
        config.updateWithJSONObject(new JSONObject().put("autoSync", false));
        Settings.startLocationService(app);
        deliverFix(app, 45.0, 9.0);

        // No url is configured yet, so the first sync fails; the 500 answer then fails with the
        // status in the error, and neither attempt removes the stored fix.
        assertTrue(sync().startsWith("failed"));
        try (TestSupport.Receiver receiver = new TestSupport.Receiver(500)) {
            config.updateWithJSONObject(new JSONObject().put("url", receiver.url()));
            assertEquals("failed HTTP 500", sync());
        }
        assertEquals(1, LocationStore.getInstance(app).all().size());
    }

    @Test
    public void storeKeepsAtMostMaxRecordsToPersist() throws Exception {
        grant();
        // With a limit of one record the second fix displaces the first, so only latitude 46.0
        // remains.
        config.updateWithJSONObject(new JSONObject().put("autoSync", false).put("maxRecordsToPersist", 1));
        Settings.startLocationService(app);
        deliverFix(app, 45.0, 9.0);
        deliverFix(app, 46.0, 9.0);

        List<LocationModel> stored = LocationStore.getInstance(app).all();
        assertEquals(1, stored.size());
        assertEquals(46.0, stored.get(0).getJson().getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    @Test
    public void withoutPermissionNothingStartsOrIsStored() throws Exception {
        // No permission is granted here, so start fails with a logged error, no listener is
        // registered and the delivered fix is not stored.
        assertFalse(Settings.checkPermission(app));
        Settings.startLocationService(app);
        deliverFix(app, 45.0, 9.0);

        assertFalse(config.getEnabled());
        assertEquals(0, listeners());
        assertEquals(0, LocationStore.getInstance(app).all().size());
        assertTrue(logged(Log.ERROR, "Location service failed to start"));
    }

    @Test
    public void stopCommandTurnsTrackingOff() throws Exception {
        grant();
        Settings.startLocationService(app);
        assertEquals(1, listeners());

        // Enqueued commands run asynchronously, so the test waits for tracking to be off and the
        // listener removed instead of asserting right away.
        BridgeCommand.enqueue(app, new JSONArray("[\"\"]"));
        await(() -> !config.getEnabled() && listeners() == 0);
    }

    @Test
    public void batchRunsInOrderAndLogsUnknownCommands() throws Exception {
        grant();
        Settings.startLocationService(app);

        // The batch's first entry runs before the unknown "start" entry is rejected with an error
        // log, which is why tracking is already off once that log appears.
        BridgeCommand.enqueue(app, new JSONArray("[[\"\", null], [\"start\"]]"));
        await(() -> logged(Log.ERROR, "start"));
        assertFalse(config.getEnabled());

        // The queue is free again: the next enqueue runs.
        Settings.startLocationService(app);
        BridgeCommand.enqueue(app, new JSONArray("[\"\"]"));
        await(() -> !config.getEnabled() && listeners() == 0);
    }

    @Test
    public void emptyCommandIsLoggedAndNothingRuns() throws Exception {
        grant();
        Settings.startLocationService(app);

        // An empty batch fails while reading its first entry and the error is logged before
        // enqueue returns; the pause then checks that nothing ran later and tracking stays on.
        BridgeCommand.enqueue(app, new JSONArray());
        assertTrue(logged(Log.ERROR, "Index 0"));
        Thread.sleep(200);
        assertTrue(config.getEnabled());
    }
}
