/*
 * Exercises banner views against a local ad server that StandInAds starts. It covers the slot each
 * banner type requests, failures decided without a request, and server answers mapped to error
 * codes. It also covers throttling after the fetch limit and refreshing with and without fade
 * animations. Answers are read through heard.next as strings such as fetched or failed NO_AD, and
 * heard.from is the ad that answered. Each test gets a fresh server and activity, and the server
 * is stopped afterwards.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.braneria.sdk.core.AdWebView;
import com.braneria.sdk.core.BannerView;
import com.braneria.sdk.core.Preferences;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubs.ads.AdServer;

/** The banner views against the ad server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class BannerViewTest {
    /** The stand-in allows this GUID one fetch a minute. */
    private static final String LIMITED_GUID = "8e7d6c5b-4a39-4821-b7f6-0e1d2c3b4a59";

    /**
     * fetchLimitThrottlesUntilRetryAfter replaces it, so tearDown stops whichever server is
     * current.
     */
    private AdServer server;
    private Activity activity;
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        server = StandInAds.start();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        Heard.forgetNetworkStatus();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Registers the shared listener and attaches the banner before any refresh; returning T keeps
     * each banner's own type for the caller.
     */
    private <T extends BannerView> T show(T banner) {
        banner.addListener(heard);
        activity.setContentView(banner);
        return banner;
    }

    private static AdWebView webView(BannerView banner) {
        return (AdWebView) banner.getChildAt(0);
    }

    /**
     * The newest query is last; with no query at all this throws IndexOutOfBoundsException.
     */
    private String lastQuery() {
        List<String> queries = server.getQueries();
        return queries.get(queries.size() - 1);
    }

    @Test
    public void bannerViewsRequestTheirSlotAndShowTheAd() throws Exception {
        // The leaderboard gets no GUID and the medium rectangle a different one, yet the checks
        // below expect both to send the first GUID.
        BannerView[] banners = { new GSMobileBannerAdView(activity, StandInAds.GUID),
                new GSMediumRectangleAdView(activity, "another-guid"), new GSLeaderboardAdView(activity) };
        // The slot parameter s that each banner sends, in the order of the banners array.
        String[] slots = { "mb", "mr", "lb" };
        // The first GUID given is stored and used by every later ad.
        assertEquals(StandInAds.GUID, Preferences.getGuid());
        for (int i = 0; i < banners.length; i++) {
            BannerView banner = show(banners[i]);
            // An unfetched banner reports no ad and keeps its web view invisible; both change once
            // the fetch answers.
            assertFalse(banner.isAdReady());
            assertEquals(View.INVISIBLE, webView(banner).getVisibility());
            banner.refresh();
            assertEquals("fetched", heard.next());
            assertSame(banner, heard.from);
            assertTrue(lastQuery().contains("s=" + slots[i]));
            assertTrue(lastQuery().contains("guid=" + StandInAds.GUID));
            assertTrue(banner.isAdReady());
            // The loaded HTML is only checked for an html tag; isShown also needs the view
            // attached, which show did.
            assertTrue(shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data.contains("<html"));
            assertTrue(webView(banner).isShown());
        }
    }

    @Test
    public void noGuidAndNoNetworkFailWithoutARequest() throws Exception {
        // No GUID is given, and the failure comes back without reaching the server, as the last
        // check shows.
        GSMobileBannerAdView banner = show(new GSMobileBannerAdView(activity));
        banner.refresh();
        assertEquals("failed INVALID_APPLICATION_IDENTIFIER", heard.next());

        banner = show(new GSMobileBannerAdView(activity, StandInAds.GUID));
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network is how Robolectric reports no connection.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        banner.refresh();
        assertEquals("failed NO_NETWORK", heard.next());
        // Neither failure sent a query.
        assertTrue(server.getQueries().isEmpty());
    }

    @Test
    public void serverAnswersReachTheListeners() throws Exception {
        // The server refuses an unknown GUID, and this is reported with the same code as a missing
        // GUID.
        GSMobileBannerAdView banner = show(new GSMobileBannerAdView(activity, "unknown-guid"));
        banner.refresh();
        assertEquals("failed INVALID_APPLICATION_IDENTIFIER", heard.next());
        assertSame(banner, heard.from);

        GSFullscreenAd ad = new GSFullscreenAd(activity);
        ad.addListener(heard);
        ad.setParameter("guid", StandInAds.GUID);
        // The slot xx gets a no-ad answer from the server.
        ad.setParameter("s", "xx");
        ad.fetch();
        assertEquals("failed NO_AD", heard.next());
        assertSame(ad, heard.from);

        // A path the server does not serve yields SERVER_ERROR; once the server is stopped, the
        // failed connection yields UNEXPECTED_ERROR.
        System.setProperty("braneria.adserver", "http://127.0.0.1:" + server.getPort() + "/elsewhere");
        ad.fetch();
        assertEquals("failed SERVER_ERROR", heard.next());

        server.stop();
        ad.fetch();
        assertEquals("failed UNEXPECTED_ERROR", heard.next());
        // Failed fetches leave the ad not ready.
        assertFalse(ad.isAdReady());
    }

    @Test
    public void fetchLimitThrottlesUntilRetryAfter() throws Exception {
        // LIMITED_GUID is allowed one fetch a minute, so at most five refreshes must hit the
        // limit; the loop stops at the first answer that is not fetched.
        GSMobileBannerAdView banner = show(new GSMobileBannerAdView(activity, LIMITED_GUID));
        String answer = "fetched";
        for (int i = 0; i < 5 && answer.equals("fetched"); i++) {
            banner.refresh();
            answer = heard.next();
        }
        assertEquals("failed FETCH_LIMIT_EXCEEDED", answer);
        int queries = server.getQueries().size();
        // More than one query shows that the limit answer came from the server rather than from
        // local throttling.
        assertTrue(queries > 1);

        // Throttled: no request reaches the server.
        banner.refresh();
        assertEquals("failed FETCH_LIMIT_EXCEEDED", heard.next());
        // The unchanged query count shows that this throttled failure was decided without a
        // request.
        assertEquals(queries, server.getQueries().size());

        // After Retry-After (at most a minute), fetches go out again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        // A new server is started after the wait, and the next refresh must reach it and succeed.
        server.stop();
        server = StandInAds.start();
        banner.refresh();
        assertEquals("fetched", heard.next());
    }

    @Test
    public void refreshWithAndWithoutAnimation() throws Exception {
        GSMobileBannerAdView banner = show(new GSMobileBannerAdView(activity, StandInAds.GUID));
        banner.refresh();
        assertEquals("fetched", heard.next());
        // Kept to compare with the ad loaded at the end of the test.
        String firstAd = shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data;

        // Default fade: the old ad fades out, then the new one is requested and fades in.
        banner.refresh(true);
        // refresh(true) first starts the fade-out on the banner itself; the query count stays at 1
        // until that animation ends.
        Animation out = banner.getAnimation();
        assertEquals(1, server.getQueries().size());
        // 600 ms covers the fade-out, after which the second request goes out and the fade-in
        // follows.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(out.hasEnded());
        assertEquals("fetched", heard.next());
        assertEquals(2, server.getQueries().size());
        shadowOf(Looper.getMainLooper()).idle();
        // A new AlphaAnimation, the fade-in, has replaced the fade-out.
        assertTrue(banner.getAnimation() instanceof AlphaAnimation);
        assertTrue(banner.getAnimation() != out);
        assertTrue(webView(banner).isShown());

        // Given animations are used the same way.
        Animation in = new AlphaAnimation(0, 1);
        // The first argument is the fade-in, which starts only after the fetched answer.
        banner.refresh(in, new AlphaAnimation(1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals("fetched", heard.next());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertTrue(in.hasStarted());

        // Without animation the ad is requested at once and the animation listener is gone.
        banner.refresh();
        assertEquals("fetched", heard.next());
        // Four queries in all: the first refresh, the two animated refreshes and this one.
        assertEquals(4, server.getQueries().size());
        // No answer is left over, so the earlier animation listener did not trigger another fetch.
        assertTrue(heard.isEmpty());
        // The server returned the same HTML for every fetch in this test.
        assertEquals(firstAd, shadowOf(webView(banner)).getLastLoadDataWithBaseURL().data);
    }
}
