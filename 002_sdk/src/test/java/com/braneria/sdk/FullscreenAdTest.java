/*
 * Checks a fetched full-screen ad once it is on screen: how its script's FullscreenController and
 * Video interfaces change the activity's orientation, layout and lifetime, and which JavaScript
 * the SDK sends back to the ad. Each test starts with a new server and an ad already fetched in
 * the @Before method. display() opens GSFullscreenActivity from the intent the ad started and
 * checks that the ad's web view is shown in it. lastScript() reads the last script evaluated in
 * the web view, which is how the tests see the events broadcast to the ad.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.braneria.sdk.core.FullscreenAdController;
import com.braneria.sdk.core.camera.CameraPreview;
import com.braneria.sdk.core.video.AdVideoView;
import com.braneria.sdk.core.video.FullscreenAdVideoController;

import java.io.ByteArrayOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowDisplay;

import stubs.ads.AdServer;

/** The full-screen ad from the ad server stand-in, its video and its camera. */
@RunWith(RobolectricTestRunner.class)
public class FullscreenAdTest {
    private AdServer server;
    private GSFullscreenAd ad;
    private final Heard heard = new Heard();

    @Before
    public void fetch() throws Exception {
        server = StandInAds.start();
        ad = new GSFullscreenAd(RuntimeEnvironment.getApplication(), StandInAds.GUID);
        ad.addListener(heard);
        ad.fetch();
        // Taking the fetched event here leaves the queue empty, so the first event a test reads is
        // one it caused.
        assertEquals("fetched", heard.next());
    }

    @After
    public void stop() {
        // The static ad is reset so that a displayed ad does not carry over into the next test.
        GSFullscreenAd.adToDisplay = null;
        server.stop();
    }

    /** display() starts GSFullscreenActivity, which shows the ad's web view. */
    private ActivityController<GSFullscreenActivity> display() {
        ad.display();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(GSFullscreenActivity.class.getName(), intent.getComponent().getClassName());
        // setup() takes the activity through create, start and resume, so the web view is attached
        // and shown before the checks below.
        ActivityController<GSFullscreenActivity> activity = Robolectric.buildActivity(GSFullscreenActivity.class,
                intent).setup();
        assertTrue(ad.getWebView().isShown());
        assertSame(activity.get(), ad.getActivityContext());
        return activity;
    }

    private String lastScript() {
        return shadowOf(ad.getWebView()).getLastEvaluatedJavascript();
    }

    @Test
    public void fullscreenControllerCloseDismissesTheAd() throws Exception {
        ActivityController<GSFullscreenActivity> activity = display();
        // Showing the ad broadcasts the starting rotation, 0 degrees, to its script.
        assertEquals("EventHandler.broadcastEvent('orientationchange', 0);", lastScript());
        FullscreenAdController controller = (FullscreenAdController) shadowOf(ad.getWebView())
                .getJavascriptInterface("FullscreenController");
        // The rotation is set on the display first, so the orientationchange event sent after the
        // change reports 90.
        shadowOf(ShadowDisplay.getDefaultDisplay()).setRotation(Surface.ROTATION_90);
        controller.setOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        // The orientation change takes effect only once the main looper runs, hence the idle
        // before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.get().getRequestedOrientation());
        assertEquals("EventHandler.broadcastEvent('orientationchange', 90);", lastScript());

        controller.close();
        assertEquals("dismissal", heard.next());
        // The dismissal is reported with this ad as its source.
        assertSame(ad, heard.from);
        assertTrue(activity.get().isFinishing());

        // The ad closed itself, so stopping releases the static ad without evaluating RAC.close():
        // the last script is still the orientation event.
        activity.pause().stop();
        assertNull(GSFullscreenAd.adToDisplay);
        assertFalse(ad.getWebView().isShown());
        assertEquals("EventHandler.broadcastEvent('orientationchange', 90);", lastScript());
    }

    @Test
    public void stoppingWithoutInteractionClosesThroughRac() throws Exception {
        ActivityController<GSFullscreenActivity> activity = display();
        // With no close from the ad, stopping the activity makes the SDK evaluate RAC.close() in
        // the ad and finish the activity.
        activity.pause().stop();
        assertEquals("RAC.close();", lastScript());
        assertNull(GSFullscreenAd.adToDisplay);
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void videoPlaysOverTheAdUntilCompletionOrCloseButton() throws Exception {
        ActivityController<GSFullscreenActivity> activity = display();
        // The content root holds one layout; before any video plays, its first child is the ad's
        // view.
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        View adView = layout.getChildAt(0);
        FullscreenAdVideoController video = (FullscreenAdVideoController) shadowOf(ad.getWebView())
                .getJavascriptInterface("Video");

        // play() is called as the ad's script would; the layout changes only after the main looper
        // is idled.
        video.play("file:///sdcard/ad.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // During playback the layout holds exactly the video view and a close button, so the ad's
        // view is out of it.
        assertEquals(2, layout.getChildCount());
        AdVideoView videoView = (AdVideoView) layout.getChildAt(0);
        assertTrue(layout.getChildAt(1) instanceof ImageButton);
        assertEquals("EventHandler.broadcastEvent('play');", lastScript());
        // Ending the video through its completion callback puts the ad's view back as the only
        // child and broadcasts videoexit.
        videoView.onCompletion(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, layout.getChildCount());
        assertSame(adView, layout.getChildAt(0));
        assertEquals("EventHandler.broadcastEvent('videoexit');", lastScript());

        video.play("file:///sdcard/ad.mp4");
        shadowOf(Looper.getMainLooper()).idle();
        // Clicking the close button ends a second playback, leaving the same layout as completion
        // did.
        layout.getChildAt(1).performClick();
        assertEquals(1, layout.getChildCount());
        assertSame(adView, layout.getChildAt(0));
    }

    @Test
    public void cameraPreviewGoesBehindTheAdAndScreenshotIsSaved() throws Exception {
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        // One back-facing camera with id 0 is registered with Robolectric so the preview has a
        // camera to open.
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<GSFullscreenActivity> activity = display();
        ViewGroup layout = (ViewGroup) ((ViewGroup) activity.get().findViewById(android.R.id.content)).getChildAt(0);
        View adView = layout.getChildAt(0);
        FullscreenAdController controller = (FullscreenAdController) shadowOf(ad.getWebView())
                .getJavascriptInterface("FullscreenController");

        controller.openCameraPreview(false);
        shadowOf(Looper.getMainLooper()).idle();
        // The preview is wrapped in a new layout that takes the ad's place: the preview is child 0
        // and the ad's view child 1, so the ad is drawn over the camera image.
        ViewGroup cameraLayout = (ViewGroup) layout.getChildAt(0);
        assertTrue(cameraLayout.getChildAt(0) instanceof CameraPreview);
        // The preview keeps the screen's shape.
        DisplayMetrics metrics = activity.get().getResources().getDisplayMetrics();
        ViewGroup.LayoutParams preview = cameraLayout.getChildAt(0).getLayoutParams();
        // Cross-multiplied to compare aspect ratios without integer division: preview width over
        // height must equal screen widthPixels over heightPixels.
        assertEquals(preview.width * metrics.heightPixels, preview.height * metrics.widthPixels);
        assertSame(adView, cameraLayout.getChildAt(1));

        ByteArrayOutputStream saved = new ByteArrayOutputStream();
        ContentResolver resolver = activity.get().getContentResolver();
        // The stream registered for .../1 under MediaStore images is where the first inserted
        // image is expected to be written, so its bytes end up in saved.
        shadowOf(resolver).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), saved);
        controller.takeScreenshot();
        shadowOf(Looper.getMainLooper()).idle();
        View root = adView.getRootView();
        Bitmap picture = BitmapFactory.decodeByteArray(saved.toByteArray(), 0, saved.size());
        // The saved picture has the root view's width and height, and imageSaved is broadcast once
        // it is written.
        assertEquals(root.getWidth(), picture.getWidth());
        assertEquals(root.getHeight(), picture.getHeight());
        assertEquals("EventHandler.broadcastEvent('imageSaved');", lastScript());
    }
}
