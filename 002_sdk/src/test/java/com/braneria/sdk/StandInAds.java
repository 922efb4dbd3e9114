package com.braneria.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import stubs.ads.AdServer;

/**
 * Test helper: the ad server stand-in on this machine, and ads fetched from it through the SDK.
 */
final class StandInAds {
    static final String GUID = "4f2a9c1e-7b3d-4e8a-9c6f-1d2e3f4a5b6c";

    private StandInAds() {}

    static AdServer start() throws IOException {
        AdServer server = AdServer.start(0, Paths.get("../stubs/ad-guids.txt"));
        System.setProperty("braneria.adserver", "http://127.0.0.1:" + server.getPort() + "/ad");
        return server;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; !condition.call(); i++) {
            assertTrue("timed out", i < 1000);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
