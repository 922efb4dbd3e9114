/*
 * Shows an ad video on top of a banner view. setBannerView creates the video view and a close
 * button once. play adds both over the banner on the UI thread and starts the URI. closeVideo
 * tells the ad's script the video exited and removes both views. Completion and playback errors
 * also lead to closeVideo, so the banner returns to holding its web view alone. setBannerView has
 * to run before play or closeVideo, since both use videoView and bannerView.
 */
package com.braneria.sdk.core.video;

import android.media.MediaPlayer;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JavascriptInterface;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.BannerView;
import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.UiThreadHandler;

/**
 * Plays an ad video over the banner view, with a close button. Its completion, an error or the
 * close button put the banner back.
 */
public class BannerAdVideoController extends AdVideoController implements MediaPlayer.OnErrorListener {

    private BannerView bannerView;
    private ImageButton closeButton;

    public BannerAdVideoController(AdModel adModel) {
        super(adModel);
    }

    /**
     * The video view and its close button are made once, for the first banner view given.
     */
    public void setBannerView(BannerView bannerView) {
        // The banner view is replaced on each call, but the views built below stay tied to the
        // context of the first banner given.
        this.bannerView = bannerView;
        if (videoView != null) {
            return;
        }

        // This controller hears playback events and errors, so completion and error both end in
        // closeVideo.
        videoView = new AdVideoView(bannerView.getContext());
        videoView.addListener(this);
        videoView.setOnErrorListener(this);

        closeButton = new ImageButton(bannerView.getContext());
        closeButton.setImageResource(android.R.drawable.ic_menu_close_clear_cancel);
        closeButton.setPadding(0, 0, 0, 0);
        // Only the icon is drawn, with no background or padding, over the video's top-right
        // corner.
        closeButton.setBackgroundDrawable(null);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeVideo();
            }
        });
    }

    @Override
    @JavascriptInterface
    public void play(final String uri) {
        // JavaScript interface calls arrive on a WebView background thread, and views may only be
        // added on the UI thread, so the work is posted.
        UiThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                // A parent means the video is already shown, for example after a second play call
                // before closing; then only the URI changes and nothing is added twice.
                if (videoView.getParent() == null) {
                    // Added after the banner's existing web view, so the video covers it, and the
                    // button, added last, sits on top of both.
                    bannerView.addView(videoView, new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,
                            LayoutParams.MATCH_PARENT));
                    RelativeLayout.LayoutParams buttonParams = new RelativeLayout.LayoutParams(
                            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    buttonParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    bannerView.addView(closeButton, buttonParams);
                }
                // Starting right after setting the URI is allowed; playback begins once the video
                // is prepared.
                videoView.setVideoURI(Uri.parse(uri));
                videoView.start();
            }
        });
    }

    /**
     * Listeners hear onVideoExit, then the video view and its button leave the banner view.
     */
    public void closeVideo() {
        // The videoexit event is sent even when the video is already off screen, for example on a
        // second close.
        onVideoExit();
        if (videoView.getParent() != null) {
            // Playback stops before the views are removed, which leaves the banner with only its
            // web view.
            videoView.stopPlayback();
            bannerView.removeView(videoView);
            bannerView.removeView(closeButton);
        }
    }

    @Override
    public void onCompletion() {
        // The script hears completion first and then videoexit from closeVideo.
        super.onCompletion();
        closeVideo();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // Both error codes go through MediaPlayerErrorCode.toEnum so that readable names are
        // logged.
        Log.e("onError(): video cannot be played: what=" + MediaPlayerErrorCode.toEnum(what).name()
                + ", extra=" + MediaPlayerErrorCode.toEnum(extra).name());
        closeVideo();
        // true, so that onCompletion is not called
        return true;
    }
}
