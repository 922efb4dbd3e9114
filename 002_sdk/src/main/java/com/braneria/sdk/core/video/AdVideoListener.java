package com.braneria.sdk.core.video;

/**
 * Callbacks from AdVideoView; each listener receives every event in the order listeners were
 * added.
 */
public interface AdVideoListener {
    // Video Lifecycle:
    public abstract void onPlay();

    public abstract void onPause();

    public abstract void onCompletion();

    // Time Related:
    public abstract void onTimeUpdate();

    // Touch Related:
    public abstract void onTouchStart();

    public abstract void onTouchMove();

    public abstract void onTouchCancel();

    public abstract void onTouchEnd();

    public abstract void onPrepared();

    void onVideoExit();
}
