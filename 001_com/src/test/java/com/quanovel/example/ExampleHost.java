package com.quanovel.example;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The host's part of the example: Robolectric creates ExampleApp, which takes off, and the app
 * plays a round. Not a test: it is run by name against the session server stand-in, with the
 * quanovel.host property pointing at it (see the README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApp.class)
public class ExampleHost {

    /** Time the SDK gets to register the app, and later to send what the round queued. */
    private static final long WAIT_MS = 5000;

    @Test
    public void run() throws InterruptedException {
        ExampleApp app = (ExampleApp) RuntimeEnvironment.getApplication();
        Thread.sleep(WAIT_MS);
        app.playRound();
        Thread.sleep(WAIT_MS);
        app.onTerminate();
    }
}
