/*
 * Checks the AccelerometerController that the banner's web view exposes to JavaScript. It must
 * register one sensor listener however often start is called. It must forward each reading to the
 * ad's script as AccelerometerHandler.onSensorChanged with every axis negated, and unregister on
 * stop. Each test gets a new activity whose content is the banner.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.braneria.sdk.core.AdWebView;
import com.braneria.sdk.core.jsinterface.AccelerometerController;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

/** The ad's script starts and stops the accelerometer of a banner. */
@RunWith(RobolectricTestRunner.class)
public class AccelerometerControllerTest {
    private Activity activity;
    private GSMobileBannerAdView banner;
    private AdWebView webView;

    @Before
    public void showBanner() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new GSMobileBannerAdView(activity, StandInAds.GUID);
        activity.setContentView(banner);
        // The banner's web view is taken as its first child, as the other banner tests also do.
        webView = (AdWebView) banner.getChildAt(0);
    }

    @Test
    public void accelerometerSendsReadingsUntilStopped() {
        ShadowSensorManager sensors = shadowOf((SensorManager) activity.getSystemService(Context.SENSOR_SERVICE));
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        // Robolectric's sensor manager has no sensors unless one is added, so an accelerometer is
        // registered before the controller asks for it.
        sensors.addSensor(accelerometer);
        AccelerometerController controller = (AccelerometerController) shadowOf(webView)
                .getJavascriptInterface("AccelerometerController");

        controller.start();
        // A second start must not add a second listener.
        controller.start();
        assertEquals(1, sensors.getListeners().size());
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(accelerometer, new float[] { 1, 2, -9.5f }).build());
        String script = shadowOf(webView).getLastEvaluatedJavascript();
        // Each value is negated: the reading 1, 2, -9.5 arrives as -1.0, -2.0, 9.5, and the call
        // is wrapped in a try block.
        assertTrue(script, script.startsWith("try {AccelerometerHandler.onSensorChanged([-1.0, -2.0, 9.5]);}"));

        controller.stop();
        // Stop removes the one listener.
        assertTrue(sensors.getListeners().isEmpty());
    }
}
