package com.quanovel.lib;

import android.app.Application;

import com.quanovel.lib.core.AndroidLogger;
import com.quanovel.lib.core.Logger;
import com.quanovel.lib.core.StringUtils;
import com.quanovel.lib.core.crashes.TFCrashSender;
import com.quanovel.lib.core.newapi.AppStateWatcher;
import com.quanovel.lib.core.newapi.ConnectionStateWatcher;
import com.quanovel.lib.core.newapi.Job;
import com.quanovel.lib.core.newapi.JobScheduler;
import com.quanovel.lib.core.newapi.RegisterApplicationJob;
import com.quanovel.lib.core.newapi.SessionJob;
import com.quanovel.lib.core.newapi.TermintateJob;
import com.quanovel.lib.events.CheckpointEvent;
import com.quanovel.lib.events.CrashEvent;
import com.quanovel.lib.events.SessionEndEvent;
import com.quanovel.lib.events.SessionEvent;
import com.quanovel.lib.events.SessionStartEvent;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;

import org.acra.ACRA;
import org.acra.ReportField;

public class TestFlight {

    public static final boolean DEBUG_MODE = false;


    private static final String APP_TOKEN_MASK = "XXXXXXXX-XXXX-XXXX-XXXX-XXXXXXXXXXXX";
    private static final List<SessionEndEvent.EventLogLine> LOGS = new ArrayList<SessionEndEvent.EventLogLine>();

    private static Application sApp;
    private static Map<String, Object> sBundleInfo;
    private static Map<String, Object> sDeviceInfo;

    private static String sAppToken;
    private static String sSessionID;

    private static boolean sSendLogs = true;
    static boolean sSendCheckpoints = true;
    private static boolean sSendCrashes = true;

    /**
     * Milliseconds; the default is 30 seconds.
     */
    private static int sSessionTimeout = 30000;
    private static long sBackgroundingTime;
    private static boolean sInitCrashReporting = true;
    private static volatile boolean sIsActive = false;

    static volatile boolean sTokenResponseRecieved;

    static JobScheduler sJobDispatcher;
    static SessionJob sSessionJob;
    static AppStateWatcher sAppStateWatcher;
    static RegisterApplicationJob sRegisterJob;

    /**
     * Records when the app went to the background. On return, the elapsed time is compared with
     * sSessionTimeout, in milliseconds. For example, backgrounded at 100000 and back at 140000
     * gives 40000 > 30000, so the session ends stamped 100000, not at the return time.
     */
    private static AppStateWatcher.IStateChangeListener sAppStateChangedCallback = new AppStateWatcher.IStateChangeListener() {
        @Override
        public void appStateChanged(boolean isBackground) {
            Logger.i("App " + (isBackground ? "moved to background" : "came to foreground"));

            if (isBackground) {
                sBackgroundingTime = System.currentTimeMillis();
            } else {
                // A zero time means the app was never backgrounded, so the first foreground event
                // cannot end a session.
                if (sBackgroundingTime != 0 && (System.currentTimeMillis() - sBackgroundingTime) > sSessionTimeout) {
                    TestFlight.endSession(sBackgroundingTime);
                }
            }
        }
    };

    static {
        AndroidLogger.setAsLogger(Constants.LOG_TAG);
    }

    /**
     * Disables all crash reporting, even if a crash reporting call is made.
     */
    public static void disableCrashReporting() {

        // Takes effect only if called before takeOff, since baseInit reads sInitCrashReporting.
        // Later server responses cannot turn crash sending back on, because they are ANDed with
        // this flag.
        sInitCrashReporting = false;
        sSendCrashes = false;
    }

    public static boolean isActive() {
        return sIsActive;
    }

    public static Application getApp() {
        return sApp;
    }

    public static String getAppToken() {
        return sAppToken;
    }

    public static Map<String, Object> getBundleInfo() {
        return sBundleInfo;
    }

    public static Map<String, Object> getDeviceInfo() {
        return sDeviceInfo;
    }

    private static void generateSessionID() {
        sSessionID = UUID.randomUUID().toString();
    }

    public static String getSessionID() {
        return sSessionID;
    }

    public static boolean sendsLogs() {
        return sSendLogs;
    }

    public static boolean sendsCrashes() {
        return sSendCrashes;
    }

    public static boolean sendsCheckpoints() {
        return sSendCheckpoints;
    }

    public static void setSessionTimeout(int timeout) {
    	sSessionTimeout = timeout;
    }

    /**
     * Starts the application's TestFlight session. Once takeOff returns, the application is ready to receive checkpoints and logs calls.
     *
     * @param application - The application instance.
     * @param appToken - The application's unique identifier.
     */
    public synchronized static void takeOff(Application application, String appToken) {

        // Repeated takeOff calls while active do nothing; the class lock keeps this check and
        // land() from interleaving.
        if (!sIsActive) {

            String sha1AppToken = StringUtils.sha1(appToken);
            // Each token gets its own host, built from the SHA-1 of the token plus the SDK domain;
            // the quanovel.host system property replaces it.
            String host = System.getProperty("quanovel.host", "https://" + sha1AppToken + Constants.PRODUCTION_HOST);
            TFEndpointCallbacks callbacks = new TFEndpointCallbacks();

            // baseInit must run first: start() uses the dispatcher, watcher and register job it
            // creates.
            baseInit(application, appToken, host, callbacks);
            start();

            Logger.d("TestFlight takeOff complete. Version: " + Constants.VERSION);

        } else {
            Logger.d("TestFlight has already taken off.");
        }
    }

    static void baseInit(Application app, String appToken, String host, TFEndpointCallbacks callbacks) {

        // Validation runs before any state is assigned, so a bad token throws and leaves the SDK
        // untouched.
        validateAppToken(appToken);

        generateSessionID();

        if (sInitCrashReporting) {
            Logger.d("Initializing Crash Reporting.");

            ACRA.init(app);
            ACRA.getErrorReporter().setReportSender(new TFCrashSender());
            ACRA.getConfig().setCustomReportContent(new ReportField[] {
                ReportField.STACK_TRACE,
                ReportField.THREAD_DETAILS,
            });
        } else {
            Logger.d("Crash Reporting has not been initialized.");
        }

        // Flushes are held back until the registration response for this takeOff arrives.
        sTokenResponseRecieved = false;

        sAppToken = appToken;
        sApp = app;
        sBundleInfo = new TreeMap<String, Object>();
        sDeviceInfo = new TreeMap<String, Object>();
        sJobDispatcher = new JobScheduler();
        sAppStateWatcher = new AppStateWatcher(app, sAppStateChangedCallback);
        sSessionJob = new SessionJob(app, callbacks, host);
        sRegisterJob = new RegisterApplicationJob(callbacks, host);

        ConnectionStateWatcher.startWatching(app);
        ConnectionStateWatcher.addConnectionListener(sSessionJob);
        ConnectionStateWatcher.addConnectionListener(sRegisterJob);

        BundleInfo.pack(sApp, sAppToken, sBundleInfo);
        DeviceInfo.pack(sApp, sDeviceInfo);
    }

    static void start() {

        // Only the watcher and register job are scheduled here. The session job is added once the
        // token response allows checkpoints. sIsActive is set last, after the dispatcher is
        // running.
        SessionEvent.setSessionStartEventTimeToNow();
        sJobDispatcher.start();
        sJobDispatcher.addJob(sAppStateWatcher);
        sJobDispatcher.addJob(sRegisterJob);
        sIsActive = true;
    }

    static void stop() {

        if (sJobDispatcher != null) {
            sJobDispatcher.stop();
        }
        // Cleared so onTokensRequestFinished can tell that a rejection already stopped the
        // dispatcher.
        sJobDispatcher = null;

        sIsActive = false;
        Logger.d("TestFlight has successfully landed.");
    }

    static void baseDeinit() {

        sApp = null;
        sAppToken = null;
        sSessionID = null;

        sSessionJob = null;
        sAppStateWatcher = null;

        sDeviceInfo = null;
        sBundleInfo = null;
        sRegisterJob = null;
        // After land, checkpoints, crashes and logs stay off until a later token response sets
        // them again.
        sSendCheckpoints = sSendCrashes = sSendLogs = false;
    }

    public synchronized static void land() {

        if (sIsActive) {
            baseDeinit();
            stop();
        }
    }

    /**
     * Marks the end of the session and flushes data to the servers.
     */
    public static void endSession() {
        endSession(System.currentTimeMillis());
    }

    public synchronized static void startSession() {

        if (sIsActive) {

            // sApp is non-null whenever sIsActive is true, because baseInit assigns it before
            // start() sets the flag.
            sSessionJob.addEvent(new SessionStartEvent(sApp.getApplicationContext()));
        } else {
            Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
        }
    }

    /**
     * Marks the end of a session at the given time
     * @param timestamp - Time in milliseconds that session has ended at.
     */
    public synchronized static void endSession(long timestamp) {

        if (sIsActive) {
            // The end event carries the log lines since the last end. The ID and start time are
            // then renewed so the following start event belongs to a new session.
            sSessionJob.addEvent(new SessionEndEvent(timestamp, takeLogs()));
            // Before registration this only logs a warning, and the end event stays queued.
            forceEventFlush();

            generateSessionID();
            SessionEvent.setSessionStartEventTimeToNow();
            startSession();
        } else {
            Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
        }
    }

    /**
     * Adds a session end event and a crash event. Once the application is registered,
     * the events are flushed and the job dispatcher is terminated.
     * @param time - Time in milliseconds of the crash.
     * @param stackTrace - Stack trace of the crash.
     * @param threadName - Name of the crashed thread.
     */
    public static void sendCrash(long time, String stackTrace, String threadName) {

        if (sSendCrashes) {
            if (sIsActive) {
                Logger.d("Adding crash event.");

                // Both events use the crash time, so the session ends exactly at the crash.
                sSessionJob.addEvent(new SessionEndEvent(time, takeLogs()));
                sSessionJob.addEvent(new CrashEvent(time, stackTrace, threadName));

                // Before registration nothing is flushed and the dispatcher keeps running with the
                // crash events queued.
                if (sTokenResponseRecieved) {
                    // The flush is requested before the terminate job is queued, so the crash
                    // events are handed over before the dispatcher is told to stop.
                    forceEventFlush();
                    terminateJobDispatcher();
                    sJobDispatcher.waitForExit();
                }
            } else {
                Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
            }
        } else {
            Logger.w("Crash reporting is disabled or the application has not been registered yet.");
        }
    }

    /**
     * Send a checkpoint. Useful for seeing where people are in your app, and what steps they are taking.
     * @param name - Name of the checkpoint.
     */
    public synchronized static void passCheckpoint(String name) {

        if (sSendCheckpoints) {
            if (sIsActive) {

                sSessionJob.addEvent(new CheckpointEvent(name));
            } else {
                Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
            }
        }
    }

    static void forceEventFlush() {
        // Session events flush only when active, registered, and checkpoints are permitted by the
        // server; otherwise they stay queued.
        if (sIsActive && sSendCheckpoints && sTokenResponseRecieved) {
            sSessionJob.flushEvents();
            sJobDispatcher.addUrgentJob(sSessionJob);
        } else {
            Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
        }
    }

    private static void terminateJobDispatcher() {
        sJobDispatcher.addJob(new TermintateJob(sJobDispatcher));
    }

    /**
     * Adds a line to the log that is sent with the session end event.
     * @param message - The text to log.
     */
    public static void log(String message) {
        // Lines accumulate even before takeOff or after land, until the next SessionEndEvent
        // takes them.
        synchronized (LOGS) {
            LOGS.add(new SessionEndEvent.EventLogLine(message));
        }
    }

    /**
     * Returns the lines logged so far and clears them. A copy, because a stored event is kept in
     * memory until it is sent.
     */
    private static List<SessionEndEvent.EventLogLine> takeLogs() {
        synchronized (LOGS) {
            List<SessionEndEvent.EventLogLine> lines = new ArrayList<SessionEndEvent.EventLogLine>(LOGS);
            LOGS.clear();
            return lines;
        }
    }

    private static void validateAppToken(final String appToken) {

        if (appToken == null) {
            throw new NullPointerException("Null App Token");
        }

        // The required length is 36, the length of APP_TOKEN_MASK.
        if (appToken.length() != APP_TOKEN_MASK.length()) {
            throw new RuntimeException("Invalid App Token \"" + appToken + "\".  App tokens must be 36 characters long including dashes.");
        }

        // Hyphen positions of the mask. The -1 never equals an index, so j stops at it after the
        // fourth hyphen and stays in bounds.
        int[] hyphens = new int[] {
                8, 13, 18, 23, -1
        };
        // Lowercased so that uppercase A-F digits pass the hex check.
        char[] chars = appToken.toLowerCase(Locale.US).toCharArray();

        for (int i = 0, j = 0; i < chars.length; ++i) {
            if (i == hyphens[j]) {
                if (chars[i] != '-') {
                    throw new RuntimeException("Invalid App Token \"" + appToken + "\". App tokens must be of the format " + APP_TOKEN_MASK);
                }
                ++j;
            } else if (!(chars[i] < '0' || chars[i] > '9') || !(chars[i] < 'a' || chars[i] > 'f')) {
                continue;
            } else {
                throw new RuntimeException("Invalid App Token \"" + appToken + "\". Char '" + chars[i] + "' at index " + i
                        + " is not a valid token.");
            }
        }
    }

    static class TFEndpointCallbacks implements SessionJob.INetworkJobListener, RegisterApplicationJob.IRegisterAppJobListener {

        @Override
        public void onSessionsRequestFinished(SessionJob job, SessionEvent[] requestEvents, Map<String, Object> response) {
        }

		@Override
        public void onTokensRequestFinished(Job job, Map<String, Object> response) {

            // Same lock as takeOff and land, so a response cannot be applied while landing. The
            // nested land() call re-enters the lock.
            synchronized (TestFlight.class) {
                if (sIsActive) {
                    sTokenResponseRecieved = true;

                    // A missing or false "valid" means rejection. Each send flag is false when its
                    // key is absent.
                    if (response.containsKey("valid") && (Boolean) response.get("valid")) {
                        sSendLogs = response.containsKey("send_logs") && (Boolean) response.get("send_logs");
                        sSendCheckpoints = response.containsKey("send_checkpoints") && (Boolean) response.get("send_checkpoints");
                        // Crash sending needs both local initialization and server permission.
                        sSendCrashes = sInitCrashReporting && response.containsKey("send_crashes") && (Boolean) response.get("send_crashes");

                        if (sSendCheckpoints) {
                            sJobDispatcher.addJob(sSessionJob);
                            startSession();
                        }
                    } else {
                        Logger.e("Application rejected. Landing...");

                        // Queued events are dropped first so that a rejected app sends nothing.
                        sSessionJob.clearAllEvents();
                        land();
                    }

                    // land() clears the dispatcher when the application was rejected
                    if (sJobDispatcher != null) {
                        sJobDispatcher.removeJob(sRegisterJob);
                    }
                    sRegisterJob = null;

                } else {
                    Logger.w("TestFlight hasn't taken off yet. Call takeOff before");
                }
            }
        }
    }
}
