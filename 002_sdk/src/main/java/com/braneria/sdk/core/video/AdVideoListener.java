/*
 * Declares the playback, seek, touch and readiness callbacks that AdVideoView relays to each
 * registered listener.
 */
package com.braneria.sdk.core.video;

public interface AdVideoListener {
    // Video Lifecycle:
    void onPlay();

    void onPause();

    void onCompletion();

    // Time Related:
    void onTimeUpdate();

    // Touch Related:
    void onTouchStart();

    void onTouchMove();

    void onTouchCancel();

    void onTouchEnd();

    void onPrepared();

    void onVideoExit();
}
