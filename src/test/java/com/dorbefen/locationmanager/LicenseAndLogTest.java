/*
 * Robolectric tests for the licence check and the stored log. Without a key, both isLicensed and
 * verifyLicense are expected to log an error at once and show a toast only after the main looper
 * runs. The log test fills the log table through TSLog.logger, uploads it to local receivers, and
 * checks the posted JSON, the failure text for a 503, and the empty array after destroyLog.
 */
package com.dorbefen.locationmanager;

import static android.os.Looper.getMainLooper;
import static com.dorbefen.locationmanager.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Log;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.dorbefen.locationmanager.license.LicenseChecker;
import com.dorbefen.locationmanager.logger.TSLog;

import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class LicenseAndLogTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestSupport.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private boolean errorLogged() {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.type == Log.ERROR);
    }

    @Test
    public void withoutAKeyTheLicenceCheckFailsAndShowsIt() {
        assertEquals("", LicenseChecker.detectPlatform());

        assertFalse(LicenseChecker.isLicensed(app));
        assertTrue(errorLogged());
        // No toast yet: the failure is posted to the main looper rather than shown in place.
        assertNull(ShadowToast.getLatestToast());
        shadowOf(getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());

        // Clears logs and toasts so the second check is judged only on its own output.
        ShadowLog.clear();
        ShadowToast.reset();
        LicenseChecker.verifyLicense(app);
        assertTrue(errorLogged());
        shadowOf(getMainLooper()).idle();
        assertNotNull(ShadowToast.getLatestToast());
    }

    /**
     * uploadLog answers on the thread pool, so an AtomicReference carries the outcome back while
     * await polls; the result is "success" or "failed " plus the error.
     */
    private String upload(String url) throws InterruptedException {
        AtomicReference<String> outcome = new AtomicReference<>();
        TSLog.uploadLog(app, url, SQLQuery.create(), new TSCallback() {
            @Override public void onSuccess() { outcome.set("success"); }
            @Override public void onFailure(String error) { outcome.set("failed " + error); }
        });
        await(() -> outcome.get() != null);
        return outcome.get();
    }

    @Test
    public void uploadLogPostsTheRecordsUntilTheyAreDestroyed() throws Exception {
        // Starts from an empty table, so only the records logged below count.
        BackgroundGeolocation.getInstance(app).destroyLog(new TSCallback() {
            @Override public void onSuccess() {}
            @Override public void onFailure(String error) {}
        });
        // info and error are stored; with WARNING set, debug is dropped, which leaves two records.
        // Level 5 is then restored because newProcess does not reset TSLog's static fields.
        TSLog.logger.info("first");
        TSLog.logger.error("second");
        TSLog.setLogLevel(TSLog.LOG_LEVEL_WARNING);
        TSLog.logger.debug("left out");
        TSLog.setLogLevel(5);

        try (TestSupport.Receiver receiver = new TestSupport.Receiver(200);
             TestSupport.Receiver failing = new TestSupport.Receiver(503)) {
            assertEquals("success", upload(receiver.url()));
            JSONArray records = new JSONArray(receiver.bodies.get(0));
            // Records come back in logging order under SQLQuery.create().
            assertEquals(2, records.length());
            assertEquals("first", records.getJSONObject(0).getString("message"));
            assertEquals("ERROR", records.getJSONObject(1).getString("level"));

            // The 503 receiver makes uploadLog report "failed HTTP 503".
            assertEquals("failed HTTP 503", upload(failing.url()));

            AtomicReference<Boolean> destroyed = new AtomicReference<>(false);
            BackgroundGeolocation.getInstance(app).destroyLog(new TSCallback() {
                @Override public void onSuccess() { destroyed.set(true); }
                @Override public void onFailure(String error) {}
            });
            // Checked with no await, so destroyLog is expected to answer before it returns.
            assertTrue(destroyed.get());
            assertEquals("success", upload(receiver.url()));
            // The second body on the 200 receiver is "[]" because the table is now empty.
            assertEquals("[]", receiver.bodies.get(1));
        }
    }
}
