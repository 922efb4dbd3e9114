/*
 * Checks how links the ad opens become Intents. Each scheme maps to its action and data, and
 * contact and calendar links carry their properties as extras. A full-screen ad closes when no app
 * handles its link. click drives the web view client the way a tap would, expects a clickthrough
 * answer, then takes the next Intent the application started.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.ContactsContract;

import com.braneria.sdk.core.AdWebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.ads.AdServer;

/** Links the ad opens become click-to-actions. */
@RunWith(RobolectricTestRunner.class)
public class ClickToActionTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final Heard heard = new Heard();

    /** Opens the link as the web view does when the ad's user taps it, and takes the Intent started. */
    private Intent click(AdWebView webView, String url) throws Exception {
        // The client is called directly, as a tapped link would be; its return value is not
        // checked.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, url);
        assertEquals("clickthrough", heard.next());
        // Null when no activity was started.
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void eachSchemeStartsItsIntent() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSMobileBannerAdView banner = new GSMobileBannerAdView(activity, StandInAds.GUID);
        banner.addListener(heard);
        activity.setContentView(banner);
        AdWebView webView = (AdWebView) banner.getChildAt(0);

        // Each row gives the link, the expected action and the expected data. Share links turn
        // their properties into query parameters, with URL values percent-encoded so that colons
        // and slashes become %3A and %2F.
        String[][] links = {
                { "tel:5551234", Intent.ACTION_DIAL, "tel:5551234" },
                { "mailto:ann@example.com?subject=Hi", Intent.ACTION_SENDTO, "mailto:ann@example.com?subject=Hi" },
                { "sms:5551234?body=Hi", Intent.ACTION_SENDTO, "sms:5551234?body=Hi" },
                { "facebook:{u:http://example.com/a}", Intent.ACTION_VIEW,
                        "https://www.facebook.com/sharer/sharer.php?u=http%3A%2F%2Fexample.com%2Fa" },
                { "twitter:{text:Hello}", Intent.ACTION_VIEW, "https://twitter.com/intent/tweet?text=Hello" },
                { "http://example.com/landing", Intent.ACTION_VIEW, "http://example.com/landing" } };
        for (String[] link : links) {
            Intent intent = click(webView, link[0]);
            assertEquals(link[1], intent.getAction());
            assertEquals(link[2], intent.getDataString());
            // Each Intent carries FLAG_ACTIVITY_NEW_TASK, which starting an activity from a
            // context that is not an activity requires.
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }

        // Properties are split at the bar; first and last names join with a space, and city and
        // country with a comma and a space.
        Intent contact = click(webView, "contact:{firstName:Ann|lastName:Lee|city:Oslo|country:Norway}");
        assertEquals(Intent.ACTION_INSERT, contact.getAction());
        assertEquals("Ann Lee", contact.getStringExtra(ContactsContract.Intents.Insert.NAME));
        assertEquals("Oslo, Norway", contact.getStringExtra(ContactsContract.Intents.Insert.POSTAL));

        // Dates are read as month/day/year in the given time zone: 10:30 New York time becomes
        // 1335882600000 ms, and the end, an hour later, is 3600000 ms more.
        Intent calendar = click(webView, "calendar:{title:Launch|startDate:05/01/2012 10:30"
                + "|endDate:05/01/2012 11:30|timeZone:America/New_York}");
        assertEquals("Launch", calendar.getStringExtra("title"));
        assertEquals(1335882600000L, calendar.getLongExtra("beginTime", 0));
        assertEquals(1335886200000L, calendar.getLongExtra("endTime", 0));
    }

    @Test
    public void failedClickthroughClosesTheFullscreenAd() throws Exception {
        // This test starts its own server, because only the full-screen fetch here needs one.
        AdServer server = StandInAds.start();
        Heard.forgetNetworkStatus();
        try {
            GSFullscreenAd ad = new GSFullscreenAd(app, StandInAds.GUID);
            ad.addListener(heard);
            ad.fetch();
            assertEquals("fetched", heard.next());
            ad.display();
            GSFullscreenActivity activity = Robolectric
                    .buildActivity(GSFullscreenActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();

            // No app on the device handles the link.
            shadowOf(app).checkActivities(true);
            assertNull(click(ad.getWebView(), "tel:5551234"));
            // The failed clickthrough is followed by a dismissal, and the full-screen activity
            // finishes.
            assertEquals("dismissal", heard.next());
            assertTrue(activity.isFinishing());
        } finally {
            // The static adToDisplay is cleared so that a displayed ad does not carry over into
            // later tests.
            GSFullscreenAd.adToDisplay = null;
            server.stop();
        }
    }
}
