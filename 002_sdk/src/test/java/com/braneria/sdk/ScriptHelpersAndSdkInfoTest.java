/*
 * Checks the helpers a banner's web view exposes to its script, AdRequest, NetworkStatus and Log,
 * and what GSSdkInfo adds to the ad requests. Each test builds a banner against a new local
 * server. fetch() refreshes the banner, waits for the fetched event and returns the newest
 * recorded query, so a test sees what its earlier calls put into that request. GSSdkInfo's
 * location is static and is cleared after each test.
 */
package com.braneria.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;

import com.braneria.sdk.core.Log;
import com.braneria.sdk.core.jsinterface.AdRequestInterface;
import com.braneria.sdk.utils.NetworkStatus;

import java.lang.reflect.Method;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWebView;

import stubs.ads.AdServer;

/** The AdRequest, NetworkStatus and Log interfaces of the ad's script; GSSdkInfo and the log level. */
@RunWith(RobolectricTestRunner.class)
public class ScriptHelpersAndSdkInfoTest {
    private AdServer server;
    private Activity activity;
    private GSMobileBannerAdView banner;
    private ShadowWebView webView;
    private final Heard heard = new Heard();

    @Before
    public void setUp() throws Exception {
        server = StandInAds.start();
        Heard.forgetNetworkStatus();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        banner = new GSMobileBannerAdView(activity, StandInAds.GUID);
        banner.addListener(heard);
        webView = shadowOf((android.webkit.WebView) banner.getChildAt(0));
    }

    @After
    public void tearDown() {
        // The location lives in GSSdkInfo across tests, so it is reset to keep later requests free
        // of lat and lon.
        GSSdkInfo.updateLocation(null);
        server.stop();
    }

    private String fetch() throws Exception {
        banner.refresh();
        assertEquals("fetched", heard.next());
        List<String> queries = server.getQueries();
        return queries.get(queries.size() - 1);
    }

    @Test
    public void adRequestSetsGenderAndAgeOfTheNextRequest() throws Exception {
        AdRequestInterface adRequest = (AdRequestInterface) webView.getJavascriptInterface("AdRequest");
        adRequest.setGender("Male");
        // Male, 0 and 131 are all refused, so the next request carries neither field; female and
        // 130 are then taken.
        adRequest.setAge(0);
        adRequest.setAge(131);
        String query = fetch();
        assertFalse(query.contains("gender"));
        assertFalse(query.contains("age"));

        adRequest.setGender("female");
        adRequest.setAge(130);
        query = fetch();
        assertTrue(query.contains("gender=female"));
        assertTrue(query.contains("age=130"));
    }

    @Test
    public void networkStatusTellsTheConnection() {
        NetworkStatus status = (NetworkStatus) webView.getJavascriptInterface("NetworkStatus");
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Any connected network but a mobile one counts as Wi-Fi.
        int[] types = { ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_ETHERNET, ConnectivityManager.TYPE_MOBILE };
        // Each network type is made the active one in turn; only TYPE_MOBILE counts as cellular,
        // and all others as Wi-Fi.
        for (int type : types) {
            shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    type, 0, true, NetworkInfo.State.CONNECTED));
            assertTrue(status.isConnected());
            assertEquals(type == ConnectivityManager.TYPE_MOBILE, status.isCellular());
            assertEquals(type != ConnectivityManager.TYPE_MOBILE, status.isWifi());
        }
        // A Wi-Fi network that is not connected is neither connected nor Wi-Fi; with no active
        // network at all, isConnected is false too.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.DISCONNECTED));
        assertFalse(status.isConnected());
        assertFalse(status.isWifi());
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(status.isConnected());
    }

    @Test
    public void logLevelComesFromPreferences() throws Exception {
        // The script's Log object is reached by reflection, as its type is not named here;
        // setAccessible lets the call through even if its class is not public.
        Object scriptLog = webView.getJavascriptInterface("Log");
        Method d = scriptLog.getClass().getMethod("d", String.class);
        d.setAccessible(true);
        // The level is read from the braneria_sdk preferences under log_level, stored as a string.
        SharedPreferences preferences = activity.getSharedPreferences("braneria_sdk", Context.MODE_PRIVATE);

        // No level set: logging is off.
        d.invoke(scriptLog, "off");
        Log.e("off");
        // With level 3, debug and warning messages pass while verbose is held back; the warning's
        // %d is filled from the argument.
        preferences.edit().putString("log_level", "3").commit();
        d.invoke(scriptLog, "debug from the ad");
        Log.v("verbose");
        Log.w("warning %d", 42);
        // A level that does not parse turns logging off again, so even this error is not written.
        preferences.edit().putString("log_level", "abc").commit();
        Log.e("unparsable level");

        StringBuilder logged = new StringBuilder();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Log.TAG)) {
            logged.append(item.msg).append('|');
        }
        // Only two messages reached the log under Log.TAG, in the order they were written.
        assertEquals("debug from the ad|warning 42|", logged.toString());
    }

    @Test
    public void requestsCarryVersionHashedDeviceIdAndLocation() throws Exception {
        assertEquals(BuildConfig.VERSION_NAME, GSSdkInfo.getVersion());
        // ANDROID_ID is set before the request so the device field carries its hash.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        String query = fetch();
        assertTrue(query.contains("version=2.4.2"));
        // SHA-1 of "abc"
        assertTrue(query.contains("device=a9993e364706816aba3e25717850c26c9cd0d89d"));
        // No lat parameter appears until a location is given.
        assertFalse(query.contains("lat="));

        Location location = new Location("gps");
        location.setLatitude(52.52);
        location.setLongitude(13.405);
        GSSdkInfo.updateLocation(location);
        // After updateLocation, the request carries the latitude and longitude as given.
        assertTrue(fetch().contains("lat=52.52&lon=13.405"));
    }
}
