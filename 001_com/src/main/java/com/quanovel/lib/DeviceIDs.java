/*
 * Produces a per-device ID string and caches it in a static field for the life of the process. The
 * lookup tries the system Android ID, then a properties file on external storage, then the app's
 * private shared preferences. Only if all of these are empty does it generate a random 64-bit hex
 * value, which it saves to preferences and, when possible, to external storage, so later processes
 * find it. The public methods are synchronized on the class, so concurrent first calls share one
 * result.
 */
package com.quanovel.lib;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;

import com.quanovel.lib.core.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.Properties;

public class DeviceIDs
{
    /**
     * Cache for getOpenUDID; null means the lookup has not run yet or clearOpenUdidFromMemory has
     * reset it.
     */
    private static String sOpenUDID = null;

    private final static String OPEN_UDID_KEY = "openudid";
    private final static String TF_PREFERENCES = "TestFlightID";
    private final static String OPEN_UDID_SD_FILE = "deviceidentifier.properties";
    private final static String OPEN_UDID_SD_FILE_DIR = "Android";


    public static synchronized String getAndroidID(Context context)
    {
        String deviceID = Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);

        // Rejects a missing value, two fixed values and anything shorter than 15 characters, so a
        // 14-character ID, for example, yields null and the caller falls back to other sources.
        if (deviceID == null
                || deviceID.equals("9774d56d682e549c")
                || deviceID.equals("0000000000000000")
                || deviceID.length() < 15)
        {
            deviceID = null;
        }
        return deviceID;
    }

    public static synchronized String getOpenUDID(Context context)
    {
        if (sOpenUDID != null)
        {
            return sOpenUDID;
        }

        // An Android ID that passes the checks is returned without being written to the file or
        // preferences.
        sOpenUDID = getAndroidID(context);

        if(sOpenUDID != null)
        {
            Logger.d("Open UDID is set to Android ID: " + sOpenUDID);
            return sOpenUDID;
        }

        //get from external storage, then with the default shared preferences
        sOpenUDID = getSdCardUdid(context);

        if(sOpenUDID != null)
        {
            Logger.d("Open UDID from external storage: " + sOpenUDID);
            return sOpenUDID;
        }

        sOpenUDID = getPreferencesUdid(context);

        if(sOpenUDID != null)
        {
            Logger.d("Open UDID from SharedPreferences: " + sOpenUDID);
            return sOpenUDID;
        }

        // Reaching here means every source returned null, so the new value is persisted. IDs found
        // in the file or preferences are never written back.
        sOpenUDID = getGeneratedUdid();
        Logger.d("Generated Open UDID: " + sOpenUDID);
        storeOpenUDID(context, sOpenUDID);
        return sOpenUDID;
    }

    /**
     * BigInteger.toString(16) drops leading zeros, so the result has at most 16 hex digits, and
     * fewer when the top bits come out zero.
     */
    static String getGeneratedUdid()
    {
        SecureRandom sRand = new SecureRandom();
        return new BigInteger(64, sRand).toString(16);
    }

    static String getPreferencesUdid(Context context)
    {
        SharedPreferences preferences = context.getSharedPreferences(TF_PREFERENCES, Context.MODE_PRIVATE);

        return preferences.getString(OPEN_UDID_KEY, null);
    }

    static String getSdCardUdid(Context context)
    {
        if (isExternalStorageReadable(context))
        {
            String dirPath = Environment.getExternalStorageDirectory() + "/" + OPEN_UDID_SD_FILE_DIR;
            File propFile = new File(dirPath, OPEN_UDID_SD_FILE);

            if (propFile.exists())
            {
                Properties properties = new Properties();
                try
                {
                    FileInputStream in = new FileInputStream(propFile);
                    properties.load(in);
                    in.close();
                    String result = properties.getProperty(OPEN_UDID_KEY);
                    // Values of 15 characters or fewer are treated as absent, so the caller moves
                    // on to shared preferences.
                    return (result != null && result.length() > 15 ? result : null);
                }
                catch (IOException e)
                {
                    Logger.e("Error loading properties from file " + propFile.getAbsolutePath(), e);

                    // Deleting the unreadable file keeps later calls from failing on it again, and
                    // the method returns null either way.
                    if (propFile.delete())
                    {
                        System.out.println(propFile.getName() + " deleted.");
                    }
                    else
                    {
                        System.out.println("Delete of " + propFile.getName() + " failed.");
                    }
                }
            }
        }
        return null;
    }

    static void storeOpenUDID(Context context, String udid)
    {
        // The external copy is skipped without the write permission or a read-write mount, and
        // write failures are only logged. The shared preferences copy below is written in every
        // case.
        if (isExternalStorageWritable(context))
        {
            String dirPath = Environment.getExternalStorageDirectory() + "/" + OPEN_UDID_SD_FILE_DIR;
            File dir = new File(dirPath);
            if (!dir.exists())
            {
                // mkdir creates only this one directory level under the external storage root.
                dir.mkdir();
            }
            File prop = new File(dir, OPEN_UDID_SD_FILE);

            Properties properties = new Properties();
            properties.setProperty(OPEN_UDID_KEY, udid);
            try
            {
                FileOutputStream out = new FileOutputStream(prop);
                properties.store(out, "ID used to uniquely identify device. DO NOT DELETE.");
                out.close();
            }
            catch (IOException e)
            {
                Logger.e("Error writing properties to file " + prop.getAbsolutePath(), e);
            }
        }

        SharedPreferences p = context.getSharedPreferences(TF_PREFERENCES, Context.MODE_PRIVATE);
        // commit writes synchronously, so the value is stored before this method returns.
        p.edit().putString(OPEN_UDID_KEY, udid).commit();
    }


    /* Checks if external storage is available for read and write */
    static boolean isExternalStorageWritable(Context context)
    {
        return (context.checkPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED && isSdCardMounted());
    }

    static boolean isExternalStorageReadable(Context context)
    {
        // A read-only mount is enough here, whereas isExternalStorageWritable needs a read-write
        // mount.
        return (context.checkPermission(android.Manifest.permission.READ_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED && (isSdCardMountedReadOnly() || isSdCardMounted()));
    }

    static boolean isSdCardMounted()
    {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    static boolean isSdCardMountedReadOnly()
    {
        return Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState());
    }


    static void clearOpenUdidFromMemory()
    {
        sOpenUDID = null;
    }
}
