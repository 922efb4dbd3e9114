/*
 * Implements the feature interface as a thin adapter. Start, stop and checkpoint calls go straight
 * to the static takeOff, land and passCheckpoint methods with their arguments unchanged.
 */
package com.rentavik.lib.testflight;

import android.app.Application;

import com.rentavik.lib.feature.testflight.ITestFlightLayer;
import com.quanovel.lib.TestFlight;

public class TestFlightLayer implements ITestFlightLayer {

    @Override
    public void startFlightPath(Application application, String appKey) {
        TestFlight.takeOff(application, appKey);
    }

    @Override
    public void stopFlightPath() {
        TestFlight.land();
    }

    @Override
    public void passCheckpoint(String checkpoint) {
        TestFlight.passCheckpoint(checkpoint);
    }
}
