/*
 * Reads key/value properties from a classpath resource the first time getString is called, then
 * answers lookups from that cache. A load flag, set before loading and cleared on failure, makes
 * later calls retry a failed load.
 */
package com.quanovel.lib;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class TestFlightProperties {

    public static final String TAG = TestFlightProperties.class.getName();

    private TestFlightProperties() {
    }

    private static Properties sProperties = new Properties();
    private static volatile boolean sIsLoaded = false;


    private static synchronized void initProperties() {

        if (!sIsLoaded) {

            sIsLoaded = true;
            loadPropertiesFromFile("/res/raw/tf.properties");
        }
    }

    private static void loadPropertiesFromFile(String filePath) {

        InputStream fin = TestFlightProperties.class.getResourceAsStream(filePath);

        try {

            // A missing resource gives a null stream, which load rejects with an exception caught
            // below.
            sProperties.load(fin);
        } catch (Exception e) {

            Log.e(TAG, "FATAL ERROR! Application could not find properties file: " + filePath);
            // Clearing the flag makes the next getString retry the load and, until one succeeds,
            // return the not-initialized text.
            sIsLoaded = false;
        } finally {
            close(fin);
        }
    }

    private static void close(InputStream instream) {
        if (instream != null) {
            try {
                instream.close();
            } catch (IOException e) {}
        }
    }

    public static String getString(String key) {

        initProperties();

        if (sIsLoaded) {
            // A missing key yields this message text, never null.
            return sProperties.getProperty(key, "Can not find property with key :" + key);
        }

        return "Property file is not initialized!";
    }

    public static class PropertyKey {

        public static final String SDK_VERSION = "tfsdk.version";
    }
}
