/*
 * Extends VideoView so that play, pause, seek, completion, preparation and touch events are fanned
 * out to any number of registered AdVideoListener objects. The overridden player calls run the
 * VideoView behaviour first and then notify, while completion and preparation arrive because the
 * constructor registers this view as its own MediaPlayer listener. Touch events are reported first
 * and then still handed to VideoView.
 */
package com.braneria.sdk.core.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.view.MotionEvent;
import android.widget.VideoView;

import java.util.ArrayList;

/**
 * Extension of Android {@link android.widget.VideoView} with various Ad
 * specific listeners.
 */
public class AdVideoView extends VideoView implements
        MediaPlayer.OnCompletionListener,
        MediaPlayer.OnPreparedListener {

    /**
     * Created on the first addListener, so it stays null until then and every fire method and
     * removeListener treats null as having no listeners.
     */
    private ArrayList<AdVideoListener> listeners;

    public AdVideoView(final Context context) {
        super(context);
        // VideoView keeps one listener of each kind, so a later outside call to
        // setOnCompletionListener or setOnPreparedListener replaces this view and stops the
        // onCompletion or onPrepared relays.
        setOnCompletionListener(this);
        setOnPreparedListener(this);
    }

    @Override
    public void seekTo(int milliseconds) {
        // Listeners get onTimeUpdate as soon as the seek has been handed to VideoView, without
        // waiting for the seek itself to complete.
        super.seekTo(milliseconds);
        fireOnTimeUpdate();
    }

    @Override
    public void start() {
        super.start();
        fireOnPlayEvent();
    }

    @Override
    public void pause() {
        super.pause();
        fireOnPauseEvent();
    }

    public void onCompletion(MediaPlayer mp) {
        fireOnCompletionEvent();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent event) {
        // Only down, up, move and cancel are relayed; any other action value falls through the
        // switch and reaches no listener.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                fireOnTouchStart();
                break;
            case MotionEvent.ACTION_UP:
                fireOnTouchEnd();
                break;
            case MotionEvent.ACTION_MOVE:
                fireOnTouchMove();
                break;
            case MotionEvent.ACTION_CANCEL:
                fireOnTouchCancel();
                break;
        }
        // The return value comes from VideoView alone, so the listener calls never change whether
        // the event counts as consumed.
        return super.onTouchEvent(event);
    }

    public void onPrepared(MediaPlayer mp) {
        fireOnPreparedEvent();
    }

    /**
     * Duplicates are kept, so a listener added twice receives each event twice, and each
     * removeListener call drops only its first occurrence.
     */
    public void addListener(AdVideoListener listener) {
        if (listeners == null) listeners = new ArrayList<AdVideoListener>();
        listeners.add(listener);
    }

    public void removeListener(AdVideoListener listener) {
        if (listeners != null) listeners.remove(listener);
    }

    /**
     * Each fire method follows this pattern: return if no list exists yet, otherwise call the
     * matching callback on every listener in the order they were added.
     */
    private void fireOnTimeUpdate() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onTimeUpdate();
        }
    }

    private void fireOnPauseEvent() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onPause();
        }
    }

    private void fireOnPlayEvent() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onPlay();
        }
    }

    private void fireOnCompletionEvent() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onCompletion();
        }
    }

    private void fireOnTouchStart() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onTouchStart();
        }
    }

    private void fireOnTouchMove() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onTouchMove();
        }
    }

    private void fireOnTouchCancel() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onTouchCancel();
        }
    }

    private void fireOnTouchEnd() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onTouchEnd();
        }
    }

    private void fireOnPreparedEvent() {
        if (listeners == null) return;
        for (AdVideoListener listener : listeners) {
            listener.onPrepared();
        }
    }
}
