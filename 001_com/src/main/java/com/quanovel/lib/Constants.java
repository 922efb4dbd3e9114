/*
 * Holds shared SDK constants, and VERSION is read from a properties lookup once, when the class is
 * initialized.
 */
package com.quanovel.lib;

public class Constants
{
    public static final String VERSION = TestFlightProperties.getString(TestFlightProperties.PropertyKey.SDK_VERSION);
    public static final String PRODUCTION_HOST = ".sdk.quanovel.com";
    public static final String LOG_TAG = "TestFlight SDK";
}
