/*
 * Gathers device and environment facts through static getters and writes them into a caller's map
 * in pack. These include carrier, locale, OS version, model, time zone, screen class, connection
 * type and identifiers. Getters that need a permission check it for the current process and return
 * null without it, and pack then omits those keys instead of storing null.
 */
package com.quanovel.lib;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.quanovel.lib.core.StringUtils;

import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

public class DeviceInfo
{

    private static final int DEVICE_TYPE_PHONE = 0;
    private static final int DEVICE_TYPE_TABLET = 1;

    /**
     * Checks the permission for this process's own pid and uid, so the result reflects what the
     * app itself was granted.
     */
    private static boolean isPermissionGranted(Context context, String permission)
    {
        return context.checkPermission(permission, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    private static boolean isIDValid(String id)
    {
        return id != null && id.length() != 0 && !id.equals("000000000000000") && !id.equals("0") && !id.equals("unknown");
    }

    public static String getCarrier(Context context)
    {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // A null operator name becomes an empty string, so the carrier key is always present in
        // the packed map.
        String result = tm.getNetworkOperatorName();
        if (result == null)
        {
            result = "";
        }

        return result;
    }

    public static String getLocale()
    {
        return Locale.getDefault().toString();
    }

    public static String getSystemName()
    {
        return "Android OS";
    }

    public static String getOSVersionName()
    {
        return Build.VERSION.RELEASE;
    }

    public static String getLanguage()
    {
        return Locale.getDefault().getLanguage();
    }

    public static String getMacAddressSha1(Context context)
    {
        String result = null;
        // Without the Wi-Fi state permission the result stays null, and pack leaves out
        // mac_address_sha1.
        if (isPermissionGranted(context, android.Manifest.permission.ACCESS_WIFI_STATE))
        {
            WifiManager manager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = manager.getConnectionInfo();
            result = StringUtils.sha1(wifiInfo.getMacAddress());
        }
        return result;
    }


    public static int getAPILevel()
    {
        return Build.VERSION.SDK_INT;
    }

    @TargetApi(Build.VERSION_CODES.GINGERBREAD)
    public static int getDeviceType(Context context)
    {
        // Masking keeps only the screen size bits of the layout value: small, normal, large,
        // xlarge or undefined.
        int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

        // The xlarge size is only accepted from Gingerbread up, so on older levels only a large
        // screen counts as a tablet.
        boolean hasXLargeScreen = Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD && screenSize == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        boolean hasLargeScreen = screenSize == Configuration.SCREENLAYOUT_SIZE_LARGE;

        // Large and xlarge screens map to 1, and every other size, including undefined, maps to 0.
        if (hasXLargeScreen || hasLargeScreen)
        {
            return DEVICE_TYPE_TABLET;
        }
        else
        {
            return DEVICE_TYPE_PHONE;
        }
    }


    public static String getModel()
    {
        return Build.MODEL;
    }


    public static String getManufacturer()
    {
        return Build.MANUFACTURER;
    }

    public static String getTimeZone()
    {
        return TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT);
    }

    public static int getTimeZoneOffset()
    {
        // The raw offset is in milliseconds and excludes daylight saving; for UTC+5:30 it is
        // 19800000, giving 19800 seconds.
        return TimeZone.getDefault().getRawOffset() / 1000;
    }

    // "wifi", "mobile", "unknown"; null without the network state permission
    public static String getConnectionState(Context context)
    {
        String result = null;
        if (isPermissionGranted(context, android.Manifest.permission.ACCESS_NETWORK_STATE))
        {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // Wi-Fi is checked first, so when both Wi-Fi and mobile are connected the result is
            // "wifi".
            NetworkInfo activeNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            if (activeNetwork != null && activeNetwork.isConnected())
            {
                return "wifi";
            }
            activeNetwork = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            if (activeNetwork != null && activeNetwork.isConnected())
            {
                return "mobile";
            }
            // With the permission granted but neither network connected, the result is "unknown".
            result = "unknown";
        }
        return result;
    }

    static void pack(Context context, Map<String, Object> map)
    {
        map.put("carrier", getCarrier(context));
        map.put("locale", getLocale());
        map.put("system_name", getSystemName());
        map.put("os_version", getOSVersionName());
        map.put("language", getLanguage());
        map.put("device_model", getModel());
        map.put("device_manufacturer", getManufacturer());
        map.put("time_zone", getTimeZone());
        map.put("time_zone_offset", getTimeZoneOffset());
        map.put("device_type", getDeviceType(context));
        map.put("api_level", getAPILevel());
        map.put("platform", "android");
        // The first call may read storage and generate and persist a new ID, so pack can have side
        // effects beyond filling the map.
        map.put("open_udid", DeviceIDs.getOpenUDID(context));

        // These three values can be null, and setIfNotNull leaves their keys absent rather than
        // mapping them to null.
        setIfNotNull(map, "connection_state", getConnectionState(context));
        setIfNotNull(map, "mac_address_sha1", getMacAddressSha1(context));
        setIfNotNull(map, "android_id", DeviceIDs.getAndroidID(context));

    }

    private static void setIfNotNull(Map<String, Object> map, String key, String value)
    {
        if (value != null)
        {
            map.put(key, value);
        }
    }


}
