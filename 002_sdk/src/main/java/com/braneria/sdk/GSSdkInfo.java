package com.braneria.sdk;

import android.content.Context;
import android.location.Location;

import com.braneria.sdk.core.DeviceInfo;

/**
 * Static methods for global functionality
 */
public class GSSdkInfo {
    /**
     * Same value as BuildConfig.VERSION_NAME but not derived from it, so both must be changed
     * together.
     */
    private static final String DEFAULT_VERSION = "2.4.2";

    /**
     * Gets the SDK version.
     *
     * @return the SDK version
     */
    public static String getVersion() {
        return DEFAULT_VERSION;
    }

    /**
     * Gets the Android Id hashed with the SHA-1 algorithm.
     *
     * @param context the context to use
     * @return the hashed Android Id
     */
    public static String getHashedDeviceId(Context context) {
        DeviceInfo di = DeviceInfo.getDeviceInfoController(context);
        // The algorithm name is passed as "SHA-1"; changing it changes every hashed id this
        // returns.
        return di.getHashedAndroidId("SHA-1");
    }

    /**
     * Updates the current location.
     *
     * @param location
     *            the location
     */
    public static void updateLocation(Location location) {
        DeviceInfo.updateLocation(location);
    }
}
