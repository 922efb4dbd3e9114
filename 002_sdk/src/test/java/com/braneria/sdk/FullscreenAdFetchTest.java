/*
 * Drives one full-screen ad through each state fetch() can meet against the local ad server: first
 * load, reload from cache, displayed, used up after closing, throttled, and free again after a
 * minute. The Heard listener queues each callback in order, and the server's recorded queries
 * count the requests each fetch really sent.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import stubs.ads.AdServer;

/** GSFullscreenAd.fetch() checks, in order, displayed, cached and throttled. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdFetchTest {
    /** The stand-in allows this GUID few fetches a minute. */
    private static final String LIMITED_GUID = "8e7d6c5b-4a39-4821-b7f6-0e1d2c3b4a59";

    private AdServer server;
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        server = StandInAds.start();
        // Run before the ad is built, so NetworkStatus takes this test's application rather than
        // one kept from an earlier test.
        Heard.forgetNetworkStatus();
    }

    @After
    public void tearDown() {
        // adToDisplay is static and outlives the test, so it is cleared to keep a leftover ad from
        // reaching the next test's activity.
        GSFullscreenAd.adToDisplay = null;
        server.stop();
    }

    @Test
    public void fetchIsDisplayedCachedOrThrottled() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        GSFullscreenAd ad = new GSFullscreenAd(app, LIMITED_GUID);
        ad.addListener(heard);
        ad.fetch();
        assertEquals("fetched", heard.next());
        assertTrue(server.getQueries().get(0).contains("s=fs"));

        // Cached: the loaded ad is reported again without a request.
        ad.fetch();
        assertEquals("fetched", heard.next());
        // Still one query: the second fetched event came from the ad already loaded.
        assertEquals(1, server.getQueries().size());

        // Displayed: nothing happens.
        ad.display();
        // display() only starts an intent; Robolectric builds the activity from that intent and
        // runs it through create, start and resume.
        ActivityController<GSFullscreenActivity> activity = Robolectric.buildActivity(GSFullscreenActivity.class,
                shadowOf(app).getNextStartedActivity()).setup();
        assertTrue(ad.isDisplayed());
        ad.fetch();
        // Idling the main looper lets any posted callback run first, so the empty queue shows that
        // fetch stayed silent.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(heard.isEmpty());
        assertEquals(1, server.getQueries().size());

        // Once closed, the shown ad is used up: fetch asks the server, until it throttles.
        activity.pause().stop();
        assertFalse(ad.isAdReady());
        String answer = "fetched";
        // At most five rounds; the loop stops at the first answer other than fetched, so answer
        // ends up holding the throttling reply if one came.
        for (int i = 0; i < 5 && answer.equals("fetched"); i++) {
            ad.fetch();
            answer = heard.next();
            ad.getWebView().clearView();
        }
        assertEquals("failed FETCH_LIMIT_EXCEEDED", answer);
        int queries = server.getQueries().size();
        // Once throttled, fetch answers FETCH_LIMIT_EXCEEDED without a request: the query count
        // does not move.
        ad.fetch();
        assertEquals("failed FETCH_LIMIT_EXCEEDED", heard.next());
        assertEquals(queries, server.getQueries().size());

        // The main looper clock is moved past a minute so the limit can lapse; a new server is
        // then started, and start() points the SDK at its port.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        server.stop();
        server = StandInAds.start();
        ad.fetch();
        assertEquals("fetched", heard.next());
    }
}
