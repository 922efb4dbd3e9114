/*
 * Calls the MRAID interface of a banner's web view directly, as the ad's script would. Checks how
 * the SDK moves and sizes the web view, reports sizes and positions in dp, and turns calendar data
 * into an intent. The xhdpi qualifier makes one dp two pixels on a 400 by 700 dp screen, and every
 * pixel figure below follows from that. Each command is followed by idle() so that work posted to
 * the main looper has run before the checks.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.braneria.sdk.core.AdWebView;
import com.braneria.sdk.core.jsinterface.MraidCommandInterface;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The MRAID commands the ad's script calls on a banner. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h700dp-xhdpi")
public class MraidCommandTest {
    private final Heard heard = new Heard();
    private ViewGroup content;
    private GSMobileBannerAdView banner;
    private AdWebView webView;
    private MraidCommandInterface mraid;

    @Before
    public void showBanner() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new GSMobileBannerAdView(activity, StandInAds.GUID);
        banner.addListener(heard);
        FrameLayout layout = new FrameLayout(activity);
        // The banner is 640 by 100 pixels at 20,30 pixels inside its layout, which is 320 by 50 dp
        // at 10,15 dp.
        FrameLayout.LayoutParams place = new FrameLayout.LayoutParams(640, 100);
        place.leftMargin = 20;
        place.topMargin = 30;
        layout.addView(banner, place);
        activity.setContentView(layout);
        // Idling lets the banner attach and lay out before its web view and the MraidCommand
        // interface are taken from it.
        idle();
        content = activity.findViewById(android.R.id.content);
        webView = (AdWebView) banner.getChildAt(0);
        mraid = (MraidCommandInterface) shadowOf(webView).getJavascriptInterface("MraidCommand");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void expandResizeAndCloseMoveTheWebView() throws Exception {
        mraid.expand();
        idle();
        assertEquals("expansion", heard.next());
        // Expanding moves the web view out of the banner into the activity's content root, at full
        // width.
        assertSame(content, webView.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, webView.getLayoutParams().width);

        mraid.close();
        idle();
        assertEquals("collapse", heard.next());
        // Closing returns the web view to the banner it came from.
        assertSame(banner, webView.getParent());
        // Closing releases the orientation to the host's.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, ((Activity) banner.getContext()).getRequestedOrientation());

        // Sizes and offsets are in dp: 100 by 50 dp becomes 200 by 100 px, and offsetY 20 dp puts
        // the top 40 px below the banner's top.
        mraid.resize("{\"width\": 100, \"height\": 50, \"offsetX\": 10, \"offsetY\": 20}");
        idle();
        assertEquals("resize", heard.next());
        // A resized web view sits in its own FrameLayout, placed in the content root.
        assertTrue(webView.getParent() instanceof FrameLayout);
        assertSame(content, webView.getParent().getParent());
        FrameLayout.LayoutParams resized = (FrameLayout.LayoutParams) webView.getLayoutParams();
        assertEquals(200, resized.width);
        assertEquals(100, resized.height);
        assertEquals(40, resized.topMargin - banner.getTop());

        // Expanding while resized first undoes the resize, hence collapse before expansion; the
        // 300 dp width becomes 600 px.
        mraid.expand("{\"width\": 300, \"height\": 250}");
        idle();
        assertEquals("collapse", heard.next());
        assertEquals("expansion", heard.next());
        assertEquals(600, webView.getLayoutParams().width);
        mraid.close();
        idle();
        assertEquals("collapse", heard.next());
        assertSame(banner, webView.getParent());
    }

    @Test
    public void sizesPositionsAndFeaturesComeFromTheDevice() throws Exception {
        JSONObject screen = new JSONObject(mraid.getScreenSize());
        // Screen size comes back in dp, the qualifier's 400 by 700, not in pixels.
        assertEquals(400, screen.getInt("width"));
        assertEquals(700, screen.getInt("height"));
        JSONObject max = new JSONObject(mraid.getMaxSize());
        assertEquals(400, max.getInt("width"));
        // Less the title and status bars.
        assertTrue(max.getInt("height") < 700);
        JSONObject position = new JSONObject(mraid.getCurrentPosition());
        // The banner's 20,30 pixel margins divided by the density of 2.
        assertEquals(10, position.getInt("x"));
        assertEquals(15, position.getInt("y"));

        // Calendar is supported with no setup, while sms turns on only once the telephony feature
        // is set, and tel with it.
        assertTrue(mraid.supports("calendar"));
        assertFalse(mraid.supports("sms"));
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_TELEPHONY, true);
        assertTrue(mraid.supports("sms"));
        assertTrue(mraid.supports("tel"));
        assertFalse(mraid.supports("camera"));
    }

    @Test
    public void createCalendarEventStartsItsIntentOrTellsTheAdWhy() throws Exception {
        // 10:30 at +02:00 is 08:30 UTC, the beginTime checked below in milliseconds since the
        // epoch; daysInWeek 1 is expected as Monday.
        mraid.createCalendarEvent("{\"description\": \"Launch\", \"start\": \"2012-05-01T10:30:00+02:00\","
                + " \"recurrence\": {\"frequency\": \"weekly\", \"interval\": 2, \"daysInWeek\": [1],"
                + " \"exceptionDates\": [\"2012-05-15T10:30:00+02:00\", \"2012-05-29T10:30:00+02:00\"]}}");
        idle();
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals("Launch", intent.getStringExtra("title"));
        assertEquals(1335861000000L, intent.getLongExtra("beginTime", 0));
        assertTrue(intent.getBooleanExtra("allDay", false));
        // Semicolons are added around the rule so each part is matched whole, wherever it stands
        // in the rrule.
        String rrule = ";" + intent.getStringExtra("rrule") + ";";
        for (String part : new String[] { "FREQ=WEEKLY", "INTERVAL=2", "BYDAY=MO" }) {
            assertTrue(rrule, rrule.contains(";" + part + ";"));
        }
        // Exception dates are converted to UTC, 10:30+02:00 becoming 083000Z, and joined with
        // commas.
        assertEquals("20120515T083000Z,20120529T083000Z", intent.getStringExtra("exdate"));

        // A day outside 0 to 6 starts no intent; the error goes back to the ad as an error event
        // that names the createCalendarEvent action.
        mraid.createCalendarEvent("{\"recurrence\": {\"frequency\": \"weekly\", \"daysInWeek\": [7]}}");
        idle();
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        assertTrue(script, script.startsWith("EventHandler.broadcastEvent('error', "));
        assertTrue(script, script.contains("daysInWeek must be between [0,6]"));
        assertTrue(script, script.endsWith("\"createCalendarEvent\");"));
    }
}
