package com.quanovel.example;

import android.app.Application;

import com.quanovel.lib.TestFlight;
import com.rentavik.lib.feature.testflight.ITestFlightLayer;
import com.rentavik.lib.testflight.TestFlightLayer;

import org.acra.ACRA;
import org.acra.annotation.ReportsCrashes;

/**
 * The example app, as an app developer writes it. ACRA wants the annotation on the Application
 * class while crash reporting is on. The token is one that stubs/tokens.txt registers.
 */
@ReportsCrashes(formKey = "")
public class ExampleApp extends Application {

    static final String APP_TOKEN = "0b1e2c3d-4a5f-6789-abcd-ef0123456789";

    private final ITestFlightLayer mFlight = new TestFlightLayer();

    @Override
    public void onCreate() {
        super.onCreate();
        // Takes off through TestFlight.takeOff.
        mFlight.startFlightPath(this, APP_TOKEN);
    }

    /**
     * A round of the app: two checkpoints with log lines, the end of the session, a checkpoint in
     * the next session and a crash handed to ACRA.
     */
    public void playRound() {
        mFlight.passCheckpoint("round started");
        TestFlight.log("score 120");
        mFlight.passCheckpoint("round won");
        TestFlight.log("round took 42 s");
        TestFlight.endSession();

        mFlight.passCheckpoint("next round started");
        try {
            Integer.parseInt("no number");
        } catch (NumberFormatException e) {
            ACRA.getErrorReporter().handleException(e);
        }
    }

    @Override
    public void onTerminate() {
        mFlight.stopFlightPath();
        super.onTerminate();
    }
}
