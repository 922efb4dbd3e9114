/*
 * Drives the banner's Video JavaScript interface through two plays. The first ends by completion
 * and the second by the close button, and both times the banner must return to holding its web
 * view alone. Idling the main looper runs the Runnable that play posts. After that the banner
 * holds the web view, the video view and the close button in that order.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ImageButton;

import com.braneria.sdk.core.video.AdVideoView;
import com.braneria.sdk.core.video.BannerAdVideoController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BannerVideoTest {

    @Test
    public void videoPlaysOverTheBannerUntilCompletionOrCloseButton() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        GSMobileBannerAdView banner = new GSMobileBannerAdView(activity, StandInAds.GUID);
        activity.setContentView(banner);
        WebView webView = (WebView) banner.getChildAt(0);
        BannerAdVideoController video = (BannerAdVideoController) shadowOf(webView).getJavascriptInterface("Video");

        video.play("file:///sdcard/ad.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // Web view, video view and close button.
        assertEquals(3, banner.getChildCount());
        assertSame(webView, banner.getChildAt(0));
        AdVideoView videoView = (AdVideoView) banner.getChildAt(1);
        assertTrue(banner.getChildAt(2) instanceof ImageButton);
        // The play event reached the ad's script through broadcastEvent.
        assertEquals("EventHandler.broadcastEvent('play');", shadowOf(webView).getLastEvaluatedJavascript());
        videoView.onCompletion(null);
        assertEquals(1, banner.getChildCount());
        // closeVideo runs after the completion event, so videoexit is the last script evaluated.
        assertEquals("EventHandler.broadcastEvent('videoexit');", shadowOf(webView).getLastEvaluatedJavascript());

        video.play("file:///sdcard/ad.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // The close button's click also calls closeVideo; the views built on the first play are
        // reused for the second.
        banner.getChildAt(2).performClick();
        assertEquals(1, banner.getChildCount());
        assertSame(webView, banner.getChildAt(0));
    }
}
