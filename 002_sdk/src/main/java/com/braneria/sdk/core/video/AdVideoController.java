/*
 * Bridges the ad's JavaScript and a native video view. The annotated methods let the script start
 * a video and query the protected videoView, which a subclass creates. The AdVideoListener
 * callbacks turn each playback or touch event into a call to EventHandler.broadcastEvent in the
 * ad's web view. A subclass must set videoView before the script queries it, because the getters
 * read it directly and would throw a NullPointerException while it is null.
 */
package com.braneria.sdk.core.video;

import android.webkit.JavascriptInterface;

import com.braneria.sdk.core.AdModel;

/**
 * The ad's "Video" JavaScript interface. It plays videos in an AdVideoView, answers the ad's
 * questions about the playing video, and passes each video event to the ad's script.
 */
public abstract class AdVideoController implements AdVideoListener {

    private AdModel adModel;
    /**
     * Left null here; a subclass creates it, and every JavaScript getter below reads it.
     */
    protected AdVideoView videoView;

    public AdVideoController(AdModel adModel) {
        this.adModel = adModel;
    }

    /**
     * Each subclass decides where the video appears; the ad's script calls this with the video's
     * URI as text.
     */
    @JavascriptInterface
    public abstract void play(String uri);

    @JavascriptInterface
    public int getCurrentTime() {
        return videoView.getCurrentPosition();
    }

    @JavascriptInterface
    public int getDuration() {
        return videoView.getDuration();
    }

    @JavascriptInterface
    public int getBufferPercentage() {
        return videoView.getBufferPercentage();
    }

    @JavascriptInterface
    public boolean isPlaying() {
        return videoView.isPlaying();
    }

    @JavascriptInterface
    public boolean canPause() {
        return videoView.canPause();
    }

    @JavascriptInterface
    public boolean canSeekBackward() {
        return videoView.canSeekBackward();
    }

    @JavascriptInterface
    public boolean canSeekForward() {
        return videoView.canSeekForward();
    }

    /**
     * Tells the ad's script about a video event.
     */
    private void broadcastEvent(String name) {
        // The name is put inside single quotes in the script, so onPlay runs
        // EventHandler.broadcastEvent('play'); each name passed here is a fixed lowercase word, so
        // none carries a quote.
        adModel.getWebView().execJavascript("EventHandler.broadcastEvent('" + name + "');");
    }

    public void onPlay() {
        broadcastEvent("play");
    }

    public void onPause() {
        broadcastEvent("pause");
    }

    public void onCompletion() {
        broadcastEvent("completion");
    }

    public void onTimeUpdate() {
        broadcastEvent("timeupdate");
    }

    public void onTouchStart() {
        broadcastEvent("touchstart");
    }

    public void onTouchMove() {
        broadcastEvent("touchmove");
    }

    public void onTouchCancel() {
        broadcastEvent("touchcancel");
    }

    public void onTouchEnd() {
        broadcastEvent("touchend");
    }

    public void onPrepared() {
        broadcastEvent("prepared");
    }

    public void onVideoExit() {
        broadcastEvent("videoexit");
    }
}
