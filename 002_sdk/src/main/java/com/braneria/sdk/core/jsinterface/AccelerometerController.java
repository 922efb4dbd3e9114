package com.braneria.sdk.core.jsinterface;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.webkit.JavascriptInterface;

import com.braneria.sdk.core.AdWebView;

/**
 * A Javascript interface for accessing accelerometer readings from
 * the Android device's motion sensor.
 * <p>
 * The motion can be turned on when the Javascript function,
 * <code>AccelerometerController.start()</code> is called and is automatically
 * switched off during the <code>AccelerometerController.stop()</code>
 * invocation.
 * </p>
 * <p>
 * There is also a helper triggered at <code>onSensorChanged</code>.
 * See the documentation for 
 * {@link android.hardware.SensorEventListener#onSensorChanged} for the details.
 * </p>
 */
public class AccelerometerController
{
    private AdWebView webViewDelegate;

    private AccelerometerListener accelerometerListener;

    private SensorManager sensorManager;

    private Sensor accelerometer;

    private boolean started;

    /**
     * The sensor manager is looked up once here; start() and stop() reuse it for every
     * registration.
     */
    public AccelerometerController (Context context, AdWebView webview)
    {
        this.webViewDelegate = webview;
        accelerometerListener = new AccelerometerListener();
        this.started = false;
        this.sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
    }

    /**
     * This method starts collecting acceleration information. Information is 
     * reported using javascript callback function call in the 
     * <code>AccelerometerHandler.onSensorChanged([x,y,z])</code>.
     */
    @JavascriptInterface
    synchronized public void start()
    {
        // Without a web view there is nowhere to send readings, so nothing is registered and
        // started stays false.
        if (this.webViewDelegate == null)
        {
            return;
        }
        // The started flag stops a repeated start() from registering the same listener twice;
        // stop() clears it so a later start() registers again.
        if (!started)
        {
            this.accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            // SENSOR_DELAY_GAME sets the update rate, and each update runs one script call in the
            // web view.
            this.sensorManager.registerListener(accelerometerListener, accelerometer, SensorManager.SENSOR_DELAY_GAME);
            this.started = true;
        }
    }

    /**
     * This method stops collecting acceleration information.
     */
    @JavascriptInterface
    public void stop()
    {
        if (sensorManager != null)
        {
            this.sensorManager.unregisterListener(accelerometerListener);
            this.started = false;
        }
    }

    private class AccelerometerListener implements SensorEventListener
    {
        @Override
        public void onAccuracyChanged(Sensor sensor, int accuracy)
        {
        }

        @Override
        public void onSensorChanged(SensorEvent event)
        {
            if (AccelerometerController.this.webViewDelegate == null)
            {
                return;
            }
            StringBuilder javascript = new StringBuilder();
            // The handler call sits in a script try/catch, so if AccelerometerHandler is missing
            // only a log line is written.
            javascript.append("try {AccelerometerHandler.onSensorChanged(");
            javascript.append("[");
            // Each axis is sign-flipped before it is sent, e.g. a reading of 9.81 is passed as
            // -9.81.
            javascript.append(-event.values[0]).append(", ");
            javascript.append(-event.values[1]).append(", ");
            javascript.append(-event.values[2]);
            javascript.append("]");
            javascript.append(");} catch(err) {");
            javascript.append("Log.d('AccelerometerListener#onSensorChanged: ' + err);}");

            AccelerometerController.this.webViewDelegate.execJavascript(javascript.toString());
        }
    }
}
