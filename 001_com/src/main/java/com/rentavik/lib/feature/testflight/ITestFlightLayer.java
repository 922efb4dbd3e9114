package com.rentavik.lib.feature.testflight;

import android.app.Application;

/**
 * The app's own entry to session reporting: start, checkpoints and stop.
 */
public interface ITestFlightLayer {

    void startFlightPath(Application application, String appKey);

    void stopFlightPath();

    void passCheckpoint(String checkpoint);
}
