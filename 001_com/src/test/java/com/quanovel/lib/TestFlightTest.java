/*
 * Each test gets the Robolectric application and a fresh SessionServer, whose address reaches the
 * SDK through the quanovel.host system property. The test drives the static TestFlight API as an
 * app would, then polls the server's recorded registrations and events until the expected ones
 * arrive or ten seconds pass. Network state and process importance are faked through Robolectric
 * shadows. tearDown lands the SDK and waits for its worker thread before stopping the server, so
 * no job from one test runs into the next.
 */
package com.quanovel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.quanovel.lib.core.newapi.JobScheduler;
import com.quanovel.lib.core.networking.encoding.DecoderFormatException;
import com.quanovel.lib.core.networking.encoding.MPParameterDecoder;
import com.rentavik.lib.feature.testflight.ITestFlightLayer;
import com.rentavik.lib.testflight.TestFlightLayer;

import org.acra.annotation.ReportsCrashes;
import org.apache.http.entity.ByteArrayEntity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import stubs.session.SessionServer;

/**
 * Drives the SDK as an app does, against the session server stand-in on this machine.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = TestFlightTest.App.class)
public class TestFlightTest {

    /** ACRA's rule: an app that keeps crash reporting on annotates its Application. */
    @ReportsCrashes(formKey = "")
    public static class App extends Application {
    }

    // Tokens of ../stubs/tokens.txt: all flags on, and logs and crashes off.
    private static final String TOKEN = "0b1e2c3d-4a5f-6789-abcd-ef0123456789";
    private static final String QUIET_TOKEN = "9f8e7d6c-5b4a-3210-fedc-ba9876543210";
    private static final String UNKNOWN_TOKEN = "00000000-0000-0000-0000-000000000000";

    static {
        // Android always has a default handler, which ACRA calls after reporting an uncaught
        // exception; without one that call throws, and ACRA would report its own failure.
        if (Thread.getDefaultUncaughtExceptionHandler() == null) {
            Thread.setDefaultUncaughtExceptionHandler((thread, e) -> { });
        }
    }

    private Application mApp;
    private SessionServer mServer;

    /**
     * A fresh server per test means its lists hold only this test's registrations and events.
     */
    @Before
    public void setUp() throws IOException {
        mApp = RuntimeEnvironment.getApplication();
        startServer();
    }

    @After
    public void tearDown() {
        // Read before land, because landing clears sJobDispatcher, and the thread could no longer
        // be joined afterwards.
        JobScheduler scheduler = TestFlight.sJobDispatcher;
        TestFlight.land();
        if (scheduler != null) {
            scheduler.waitForExit();
        }
        mServer.stop();
        System.clearProperty("quanovel.host");
    }

    private void startServer() throws IOException {
        // The port is read back from the server instead of being fixed; the tokens file path is
        // relative to the working directory.
        mServer = SessionServer.start(0, Paths.get("../stubs/tokens.txt"));
        System.setProperty("quanovel.host", "http://127.0.0.1:" + mServer.getPort());
    }

    /**
     * Checks the condition every 50 ms. After 10 s, fail throws an AssertionError, which ends both
     * the loop and the test.
     */
    private static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(50);
        }
    }

    private void takeOff(String token) throws InterruptedException {
        TestFlight.takeOff(mApp, token);
        awaitRegistration();
    }

    /** The register job is cleared last, once the server's answer has been applied. */
    private static void awaitRegistration() throws InterruptedException {
        await("registration", () -> TestFlight.sRegisterJob == null);
    }

    private List<Map<String, Object>> events(String key, Object value) {
        List<Map<String, Object>> result = new ArrayList<>();
        for (Map<String, Object> event : mServer.getEvents()) {
            // Written as value.equals, so an event that lacks the key never matches; value must
            // not be null.
            if (value.equals(event.get(key))) {
                result.add(event);
            }
        }
        return result;
    }

    private Map<String, Object> awaitEvent(String key, Object value) throws InterruptedException {
        await(key + "=" + value, () -> !events(key, value).isEmpty());
        // Returns the first match in the order the server recorded events.
        return events(key, value).get(0);
    }

    private void setOnline(NetworkInfo network) {
        shadowOf((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(network);
        mApp.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Idling the main looper delivers the broadcast to the connectivity receiver before this
        // method returns, so the SDK sees the new state at once.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private NetworkInfo goOffline() {
        NetworkInfo network = ((ConnectivityManager) mApp.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        setOnline(null);
        // The previous network is returned so that setOnline can bring it back later.
        return network;
    }

    /** Restores TestFlight state that a test changed and no call resets. */
    private static void setStatic(String name, Object value) throws ReflectiveOperationException {
        // The name must match a declared static field of TestFlight exactly, or a
        // ReflectiveOperationException ends the test.
        Field field = TestFlight.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    private void setImportance(int importance) {
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo();
        // A single process entry with this pid is what the app-state check looks up.
        process.pid = android.os.Process.myPid();
        process.processName = mApp.getPackageName();
        process.importance = importance;
        shadowOf((ActivityManager) mApp.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    @Test
    public void takeOffRegistersAppliesFlagsAndStartsSession() throws Exception {
        TestFlight.log("not sent");
        takeOff(QUIET_TOKEN);

        // The server is new for this test, so index 0 is this takeOff's registration.
        Map<String, Object> registration = mServer.getRegistrations().get(0);
        assertEquals(QUIET_TOKEN, registration.get("application_token"));
        assertEquals("android", ((Map<?, ?>) registration.get("device_info")).get("platform"));
        assertEquals(mApp.getPackageName(), ((Map<?, ?>) registration.get("bundle_info")).get("bundle_identifier"));
        // These flags come from the server's reply for QUIET_TOKEN, so they show that the reply
        // was applied.
        assertTrue(TestFlight.sendsCheckpoints());
        assertFalse(TestFlight.sendsLogs());
        assertFalse(TestFlight.sendsCrashes());

        String session = TestFlight.getSessionID();
        TestFlight.endSession();
        // A session's first recorded event is its start.
        assertEquals("session_start", awaitEvent("session_id", session).get("type"));
        // send_logs=false leaves the log lines out of the session end.
        assertFalse(awaitEvent("type", "session_end").containsKey("log"));
    }

    @Test
    public void checkpointAndLogGoOutWithSessionEnd() throws Exception {
        takeOff(TOKEN);
        String session = TestFlight.getSessionID();
        TestFlight.passCheckpoint("level 1");
        TestFlight.log("boss reached");
        TestFlight.endSession();

        assertEquals(session, awaitEvent("checkpoint_id", "level 1").get("session_id"));
        Map<String, Object> end = awaitEvent("type", "session_end");
        assertEquals(session, end.get("session_id"));
        List<?> log = (List<?>) end.get("log");
        // Only the last entry is checked, since the log may hold lines before it.
        assertEquals("boss reached", ((Map<?, ?>) log.get(log.size() - 1)).get("Message"));

        // The next session's end carries only the lines logged since.
        String next = TestFlight.getSessionID();
        TestFlight.log("level 2");
        TestFlight.endSession();
        // The next session must show two events: its start and its end.
        await("next session end", () -> events("session_id", next).size() == 2);
        log = (List<?>) events("session_id", next).get(1).get("log");
        // Exactly one line shows that the previous session end emptied the log.
        assertEquals(1, log.size());
        assertEquals("level 2", ((Map<?, ?>) log.get(0)).get("Message"));
    }

    @Test
    public void endSessionStartsNewSession() throws Exception {
        takeOff(TOKEN);
        String first = TestFlight.getSessionID();
        TestFlight.endSession();
        awaitEvent("type", "session_end");

        String second = TestFlight.getSessionID();
        // endSession begins a new session with a new id straight away.
        assertNotEquals(first, second);
        TestFlight.endSession();
        await("second session", () -> events("session_id", second).size() == 2);
        assertEquals("session_start", events("session_id", second).get(0).get("type"));
        assertEquals("session_end", events("session_id", second).get(1).get("type"));
    }

    @Test
    public void backgroundPastTimeoutEndsSessionAtBackgroundingTime() throws Exception {
        // Sets a 100 ms timeout, which the 200 ms sleep below outlasts.
        TestFlight.setSessionTimeout(100);
        try {
            takeOff(TOKEN);
            String session = TestFlight.getSessionID();
            // Timestamps are in whole seconds, so the bounds are taken in seconds too.
            long before = System.currentTimeMillis() / 1000;
            // Cleared first, so a message from earlier in the run cannot satisfy the wait below.
            ShadowLog.clear();
            // Cached importance is not foreground, so the watcher's next run reports the app as in
            // the background.
            setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
            await("background", () -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("moved to background")));
            long backgrounded = System.currentTimeMillis() / 1000;
            Thread.sleep(200);
            setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);

            Map<String, Object> end = awaitEvent("type", "session_end");
            assertEquals(session, end.get("session_id"));
            long stamp = (Long) end.get("timestamp");
            // The end is stamped with the time the app went to the background, not the time it
            // came back, so the stamp falls between before and backgrounded.
            assertTrue(stamp >= before && stamp <= backgrounded);
            assertNotEquals(session, TestFlight.getSessionID());

            // A later flight, past the timeout: its session starts and ends as usual, with no end
            // stamped at the earlier flight's backgrounding time.
            JobScheduler scheduler = TestFlight.sJobDispatcher;
            TestFlight.land();
            scheduler.waitForExit();
            // Outlasts the timeout again, between the two flights.
            Thread.sleep(200);
            takeOff(TOKEN);
            String next = TestFlight.getSessionID();
            TestFlight.endSession();
            await("next session", () -> events("session_id", next).size() == 2);
            assertEquals("session_start", events("session_id", next).get(0).get("type"));
            assertEquals("session_end", events("session_id", next).get(1).get("type"));
            // There must be exactly two session ends in all: the timed-out session's and this
            // one's.
            assertEquals(2, events("type", "session_end").size());
        } finally {
            // The timeout is static state, so 30000 is put back for the tests that follow.
            TestFlight.setSessionTimeout(30000);
        }
    }

    @Test
    public void uncaughtExceptionArrivesAsCrashAndEndsScheduler() throws Exception {
        takeOff(TOKEN);
        JobScheduler scheduler = TestFlight.sJobDispatcher;
        // The thread name becomes primary_thread in the crash's stacktrace map, and the frames are
        // listed under that same name.
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("boom");
        }, "crasher");
        thread.start();
        // The exception ends only this thread, and join waits for it to finish.
        thread.join();

        Map<String, Object> crash = awaitEvent("type", "crash");
        assertTrue(((String) crash.get("exception")).contains("IllegalStateException: boom"));
        Map<?, ?> stacktrace = (Map<?, ?>) crash.get("stacktrace");
        assertEquals("crasher", stacktrace.get("primary_thread"));
        assertTrue(((List<?>) stacktrace.get("crasher")).size() > 1);
        // The crash closes the session, and both events carry the same timestamp.
        assertEquals(crash.get("timestamp"), awaitEvent("type", "session_end").get("timestamp"));
        // Returns only once the crash has stopped the worker thread; waitForExit has no timeout.
        scheduler.waitForExit();
    }

    @Test
    public void disabledCrashReportingSendsNoCrash() throws Exception {
        // Disabled before takeOff; the finally block sets the field back.
        TestFlight.disableCrashReporting();
        try {
            takeOff(TOKEN);
            assertFalse(TestFlight.sendsCrashes());
            // A crash handed over directly is dropped as well.
            TestFlight.sendCrash(System.currentTimeMillis(), "java.lang.Error", "main");
            TestFlight.endSession();
            awaitEvent("type", "session_end");
            assertTrue(events("type", "crash").isEmpty());
        } finally {
            setStatic("sInitCrashReporting", true);
        }
    }

    @Test
    public void landStopsScheduler() throws Exception {
        takeOff(TOKEN);
        JobScheduler scheduler = TestFlight.sJobDispatcher;
        TestFlight.land();
        scheduler.waitForExit();
        assertFalse(TestFlight.isActive());
        // land clears the dispatcher field as well as stopping the scheduler.
        assertNull(TestFlight.sJobDispatcher);
    }

    @Test
    public void rejectedTokenDropsQueuedEventsAndLands() throws Exception {
        // Offline from the start, so both the registration and the session's events wait until
        // setOnline.
        NetworkInfo network = goOffline();
        TestFlight.takeOff(mApp, UNKNOWN_TOKEN);
        String rejected = TestFlight.getSessionID();
        TestFlight.endSession();
        setOnline(network);
        // The SDK lands once the registration reply has arrived.
        await("landing", () -> !TestFlight.isActive());
        assertEquals(UNKNOWN_TOKEN, mServer.getRegistrations().get(0).get("application_token"));

        // The same store serves the next takeOff: the rejected session's events are gone.
        takeOff(TOKEN);
        TestFlight.endSession();
        awaitEvent("type", "session_end");
        // The rejected session's events were dropped, not sent after a valid token took off.
        assertTrue(events("session_id", rejected).isEmpty());
    }

    @Test
    public void eventsWaitForConnection() throws Exception {
        takeOff(TOKEN);
        NetworkInfo network = goOffline();
        TestFlight.passCheckpoint("offline");
        TestFlight.endSession();
        // 1.5 s spans more than one scheduler cycle, so the events would already have gone out had
        // the job not waited for a connection.
        Thread.sleep(1500);
        assertTrue(events("checkpoint_id", "offline").isEmpty());

        setOnline(network);
        awaitEvent("checkpoint_id", "offline");
    }

    @Test
    public void eventsStoredBeforeRestartGoOutAfterIt() throws Exception {
        takeOff(TOKEN);
        // With the server down, the sends fail, and the events stay stored through land and the
        // next takeOff.
        mServer.stop();
        TestFlight.passCheckpoint("before restart");
        TestFlight.endSession();
        JobScheduler scheduler = TestFlight.sJobDispatcher;
        TestFlight.land();
        scheduler.waitForExit();

        // The new server gets its own port, and the host property is updated before takeOff.
        startServer();
        takeOff(TOKEN);
        // This endSession flushes the store, which still holds the earlier flight's checkpoint.
        TestFlight.endSession();
        awaitEvent("checkpoint_id", "before restart");
    }

    @Test
    public void testFlightLayerRunsTheSdk() throws Exception {
        ITestFlightLayer layer = new TestFlightLayer();
        layer.startFlightPath(mApp, TOKEN);
        awaitRegistration();
        layer.passCheckpoint("layer");
        TestFlight.endSession();
        awaitEvent("checkpoint_id", "layer");
        layer.stopFlightPath();
        // stopFlightPath lands the SDK.
        assertFalse(TestFlight.isActive());
    }

    @Test
    public void invalidTokensAreRefusedBeforeAnythingStarts() {
        String[] tokens = {
                "0b1e2c3d-4a5f-6789-abcd-ef012345678",   // too short
                "0b1e2c3d-4a5f-6789-abcd-ef012345678g",  // not hex
                "0b1e2c3d4-a5f-6789-abcd-ef0123456789",  // dash misplaced
        };
        for (String token : tokens) {
            try {
                TestFlight.takeOff(mApp, token);
                fail(token);
            } catch (RuntimeException expected) {
                assertFalse(TestFlight.isActive());
            }
        }
        try {
            // A null token must fail with NullPointerException in particular.
            TestFlight.takeOff(mApp, null);
            fail();
        } catch (NullPointerException expected) {
            assertFalse(TestFlight.isActive());
        }
    }

    @Test
    public void malformedAnswersAreDecoderFormatExceptions() {
        byte[][] answers = {
                {(byte) 0xc1},           // never-used msgpack byte
                {0x2a},                  // an integer, not a map
                {(byte) 0x81, (byte) 0xa1, 'v', (byte) 0xca, 0, 0, 0, 0},  // a float value
        };
        for (byte[] answer : answers) {
            try {
                // Any exception other than DecoderFormatException escapes the catch and fails the
                // test.
                new MPParameterDecoder().decode(new ByteArrayEntity(answer));
                fail();
            } catch (DecoderFormatException expected) {
            }
        }
    }
}
