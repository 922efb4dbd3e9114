/*
 * Plays an ad video fullscreen inside a FrameLayout supplied by the host and restores that
 * layout's original content afterwards. setActivity creates the AdVideoView and registers this
 * controller as its listener, and setRootLayout records the frame and its first child, so both
 * must be called before play. play can be called from JavaScript: it swaps the frame's content for
 * the video view plus a close button on the UI thread. The close button, playback completion and
 * MediaPlayer errors all end in closeVideo, which puts the saved child back. clearReferences
 * releases the view, activity and frame last.
 */
package com.braneria.sdk.core.video;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.TouchDelegate;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.MediaController;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.UiThreadHandler;
import com.braneria.sdk.utils.Base64;

import java.io.IOException;

public class FullscreenAdVideoController extends AdVideoController implements MediaPlayer.OnErrorListener {

    /**
     * Distance in pixels between the close button and the frame's top and right edges.
     */
    private static final int CLOSE_INDICATOR_MARGIN = 20;
    private static final String CLOSE_INDICATOR_GRAPHICS_ENCODED_STRING =
            "iVBORw0KGgoAAAANSUhEUgAAABoAAAAaCAYAAACpSkzOAAACiklEQVRIS72W7ZHaMBCG5Qbu6ADzH8ZOARCoAFOBSQVABUAFQAWxK8BUAIECwAP/gQ5IGiD77mk94kNnk8nczmhstNI+3g+tcNQXiZPHuV6vLq1p0who4B0DctIjoefCcRz8tooVpAFD2tnN+xitj+g5tgGfgggS0Iho0zuMxHGskiRRu91OnU4fH+66rvJ9XwVBoMIw5Dna85v2dGnAyxt5ANFiePATqxaLher3+5lxm2eATqdT1W4jwiw/CAYPM7kBwRPSzKEdDAa8+RXBR00mE9nSMT3LQMgJjR3C9S8QsS4wHUZfcmaC4GqIcCHuIqPRiD27XC5PnSuVSqrX66nxeJzpkU8dxhg5g4JBusKOeK9UKllOABkOh1wErVbrAQbIcrnkogAI6yHI2fHI5tgkvBJQnyYmqK5ulz+ABYZWq5XyPO8BZkLSNFXNZvPmQ6IokmocEGgqoBXZ/d7pdLiMTXkGg148eQaBHuGfz7mufhGoKaATTZTNsNlg+/2eVbVaTdkg0COc2+0WryiwbwK6YoYmbry5h202G1WtVnn6cDioer1uLRKsodzzWrL7YZkmCoHW6zV7AoFnjUbjZVBu6CQn8AQCz2zVeBe6lPzxCxXDfeJhyFaNEm5bMVjL21Zdn5U+YLbydklnPbC26jJhhQ6sLoiIniHOEc6TSJEWhP4mXQH7rC1Ig9BUkbi3/9RU/5At76Gpalh2TeArZ7NZ5lmRl0LXhBgyLz6EAN7JrWqDoYniHjK6/ucXnwHDVY4W/yYVBOj5fOazI+ekXC6zcWnEtAfhCgtd5QYMlThCgRQJG62Jsf6lPyemYX1XIXcYJRqe1qf0xG2Idp/YAGIr939dQW9yl/0F6RW6KsJWKyYAAAAASUVORK5CYII=";
    private Activity activity;
    private FrameLayout frame;
    /**
     * Becomes true only once play's UI-thread runnable has started the video, and false again in
     * removeVideoView or clearReferences, so the frame is restored at most once per playback.
     */
    private boolean videoStartedPlaying = false;
    /**
     * The frame's original first child, saved by setRootLayout and re-added after the video view
     * is removed.
     */
    private View childFrame;

    public FullscreenAdVideoController(AdModel adModel) {
        super(adModel);
    }

    /**
     * Puts the close button in the top-right corner over the video; it does nothing when
     * setRootLayout has not been called or clearReferences has nulled the frame.
     */
    private void displayVideoCloseButton() {
        if (frame == null) {
            return;
        }

        final ImageButton button = new ImageButton(activity);
        button.setImageBitmap(createCloseButtonBitmap());
        button.setPadding(0, 0, 0, 0);
        button.setBackgroundDrawable(null);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });

        // create an "enhanced" hit area for the close button
        // post() is needed to ensure that getHitRect is not 0
        frame.post(new Runnable() {
            @Override
            public void run() {
                // Runs after layout, so the button's hit rectangle holds its real position in the
                // frame.
                Rect bounds = new Rect();
                button.getHitRect(bounds);

                // enhance hit area by 'hitRectExtension' pixels on X and Y axis
                int hitRectExtension = 15;
                // Only the right and bottom edges grow, so a button at (100,20)-(140,60) gets a
                // touch area of (100,20)-(155,75).
                bounds.right += hitRectExtension;
                bounds.bottom += hitRectExtension;

                // The frame forwards touches inside the enlarged bounds to the button, so taps
                // just beside it still close the video.
                frame.setTouchDelegate(new TouchDelegate(bounds, button));
            }
        });

        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT);
        layoutParams.topMargin = CLOSE_INDICATOR_MARGIN;
        layoutParams.rightMargin = CLOSE_INDICATOR_MARGIN;
        frame.addView(button, layoutParams);
    }

    /**
     * Decodes the embedded Base64 graphic and scales it by the screen density, so a 20x20 source
     * becomes 40x40 on a display with density 2.0.
     */
    private Bitmap createCloseButtonBitmap() {
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);

        byte[] decodedBytes = new byte[0];
        try {
            decodedBytes = Base64.decode(CLOSE_INDICATOR_GRAPHICS_ENCODED_STRING);
        } catch (IOException e) {
            //this will never happen since this is a static predefined value
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length);

        //scale the button graphics by the screen density
        float scale = metrics.density;
        Matrix scaleMatrix = new Matrix();
        scaleMatrix.postScale(scale, scale);

        // Passing true filters the scaled pixels, which smooths the enlarged graphic.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), scaleMatrix, true);
    }

    /**
     * onVideoExit runs before the view is removed; the removal is skipped when playback never
     * started.
     */
    public void closeVideo() {
        onVideoExit();
        removeVideoView();
    }

    @Override
    @JavascriptInterface
    public void play(final String filename) {
        // The work is posted because JavaScript interface methods are not called on the UI thread,
        // and views may only be changed there.
        UiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // This also removes the child saved by setRootLayout, which removeVideoView later
                // puts back.
                frame.removeAllViews();
                videoView.setOnErrorListener(FullscreenAdVideoController.this);
                frame.addView(videoView, new FrameLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT,
                        Gravity.CENTER));
                // The button is added after the video view, so the FrameLayout draws it on top.
                displayVideoCloseButton();

                videoView.setMediaController(new MediaController(activity));
                videoView.setVideoURI(Uri.parse(filename));
                if (Log.isLoggable(Log.DEBUG)) {
                    Log.e("videoView: getCurrentTime:" + getCurrentTime()
                        + " canPause:" + canPause()
                        + " canSeekBackward:" + canSeekBackward()
                        + " canSeekForward:" + canSeekForward()
                        + " getBufferPercentage:" + getBufferPercentage()
                        + " isPlaying:" + isPlaying()
                        + " getDuration:" + getDuration());
                }
                videoView.requestFocus();
                videoView.start();
                // Set only after start, so videoStarted returns false until this posted runnable
                // has run.
                videoStartedPlaying = true;
            }
        });
    }

    /**
     * Lets the page's JavaScript poll whether play's posted work has already started the video.
     */
    @JavascriptInterface
    public boolean videoStarted() {
        return videoStartedPlaying;
    }

    /**
     * Each call builds a new AdVideoView bound to this activity and subscribes this controller to
     * its events.
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
        videoView = new AdVideoView(activity);
        videoView.addListener(this);
    }

    public void setRootLayout(FrameLayout videoLayout) {
        frame = videoLayout;
        // If the frame is empty, the saved child is null.
        childFrame = frame.getChildAt(0);
    }

    public void removeVideoView() {
        if (videoStartedPlaying) {
            videoView.stopPlayback();
            videoStartedPlaying = false;
            frame.removeAllViews();
            frame.addView(childFrame);
        }
    }

    /**
     * Unregisters from the view and drops every reference; a completion callback posted afterwards
     * sees the null videoView and does nothing.
     */
    public void clearReferences() {
        videoView.removeListener(this);
        videoView = null;
        activity = null;
        frame = null;
        childFrame = null;
        videoStartedPlaying = false;
    }

    @Override
    public void onCompletion() {
        super.onCompletion();
        // Closing is posted to the UI thread and checks videoView, so it is skipped if
        // clearReferences ran first.
        UiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                if (videoView != null) {
                    closeVideo();
                }
            }
        });
    }

    /**
     * Both codes are mapped through MediaPlayerErrorCode only for the log; values it does not know
     * are logged as UNEXPECTED.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        //Do a mapping from the what and extra codes to any human readable string
        MediaPlayerErrorCode whatError = MediaPlayerErrorCode.toEnum(what);
        MediaPlayerErrorCode extraError = MediaPlayerErrorCode.toEnum(extra);

        //Log the error
        Log.e("onError(): video cannot be played: what=" + whatError.name() + ", extra=" + extraError.name());

        //We got some error.  So try to close the video
        closeVideo();

        //return true here so that onCompletion will not be called
        return true;
    }
}
