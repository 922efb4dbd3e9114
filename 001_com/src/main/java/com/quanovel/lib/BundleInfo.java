/*
 * Fills a caller's map with app identity data: package name, token, build ID, whether the app is
 * debug signed, its label and its version. The first pack call computes the build ID by folding
 * the SHA1 digests from the APK manifest into 16 bytes and writing them as hex, and later calls
 * reuse it from a static field. A failed package lookup leaves the version keys unset rather than
 * throwing.
 */
package com.quanovel.lib;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.jar.Attributes;
import java.util.jar.JarFile;

public class BundleInfo
{
    /**
     * Null until the first pack call computes it, and every later call reuses the same value.
     */
    private static String sBuildUUID = null;
    private static final String DEBUG_DN_CN = "cn=android debug";

    /**
     * Entries put before the try always reach the map, but if the package lookup throws
     * NameNotFoundException, app_version and app_version_number are simply missing.
     */
    public static void pack(Context context, String token, Map<String, Object> map)
    {
        if (sBuildUUID == null)
        {
            initBuildUUID(context);
        }

        String bundleIdentifier = context.getPackageName();
        map.put("bundle_identifier", bundleIdentifier);
        map.put("application_token", token);
        map.put("uuid", sBuildUUID);

        try
        {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo info = context.getApplicationInfo();

            // check to see if the app is debug signed
            map.put("beta", wasSignedWithDebugCertificate(manager, bundleIdentifier));

            if (info != null && manager != null)
            {
                String applicationName = manager.getApplicationLabel(info).toString();
                map.put("app_name", applicationName);
            }
            else
            {
                map.put("app_name", bundleIdentifier);
            }

            PackageInfo packageInfo = manager.getPackageInfo(bundleIdentifier, 0);

            map.put("app_version", packageInfo.versionName);
            map.put("app_version_number", packageInfo.versionCode);
        }
        catch (PackageManager.NameNotFoundException e)
        {
        }
    }

    /**
     * Builds a 128-bit build ID by XOR-ing together the SHA1 digests of all
     * signed entries listed in the APK manifest.
     */
    private static void initBuildUUID(Context context)
    {
        // A TreeMap keeps entries sorted by name, so the folding loop below visits them in the
        // same order on every run. The order matters because the byte position carries over from
        // one digest to the next.
        Map<String, String> entryToDigestMap = new TreeMap<String, String>();
        try
        {
            String sourcePath = context.getApplicationInfo().sourceDir;
            // read the SHA1 digest of each entry from the APK manifest
            JarFile jar = new JarFile(sourcePath);
            Map<String, Attributes> entries = jar.getManifest().getEntries();

            Attributes.Name digestName = new Attributes.Name("SHA1-Digest");
            Iterator<Map.Entry<String, Attributes>> it = entries.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, Attributes> entry = it.next();
                Attributes attributes = entry.getValue();
                if (attributes.containsKey(digestName))
                {
                    entryToDigestMap.put(entry.getKey(), attributes.getValue("SHA1-Digest"));
                }
            }
            jar.close();
        }
        catch (Exception ignored)
        {
        }

        if (entryToDigestMap.size() == 0)
        {
            // No digests found; use an empty ID.
            sBuildUUID = "";
        }
        else
        {
            // 128-bit digest (zero-initialized)
            byte[] digest = new byte[16];

            int i = 0;
            Iterator<Map.Entry<String, String>> it = entryToDigestMap.entrySet().iterator();
            while (it.hasNext())
            {
                Map.Entry<String, String> entry = it.next();
                // XOR each SHA1 digest into the 128-bit digest.
                byte[] sha1 = Base64.decode(entry.getValue(), Base64.DEFAULT);

                // A SHA1 digest is 20 bytes, so it wraps: bytes 0 to 15 go to positions 0 to 15,
                // bytes 16 to 19 go to positions 0 to 3, and the next digest starts at position 4
                // because i is not reset.
                for (byte b : sha1)
                {
                    digest[i] ^= b;
                    i = (i + 1) % 16;
                }
            }

            sBuildUUID = convertBytesToUUID(digest, false);
        }
    }
    
    /**
     * Writes each of the first 16 bytes as two lowercase hex digits, giving 32 characters; a
     * negative byte such as -1 becomes "ff".
     */
    private static String convertBytesToUUID(byte[] bytes, boolean withDashes)
    {
        String putativeUUID = "";
        for (int i = 0; i < 16; i++)
        {
            putativeUUID += String.format("%02x", bytes[i]);
            if (withDashes)
            {
                if (i == 3 || i == 5 || i == 7 || i == 9)
                {
                    putativeUUID += '-';
                }
            }
        }

        return putativeUUID;

    }

    /**
     * Parses only the first signing certificate. It lowercases the issuer name with Locale.US, so
     * the result does not depend on the device language, and compares it with the prefix in
     * DEBUG_DN_CN; any exception, such as a missing signature, yields false.
     */
    private static boolean wasSignedWithDebugCertificate(PackageManager pManager, String pPackageName)
    {
        try
        {
            Signature sig = pManager.getPackageInfo(pPackageName, PackageManager.GET_SIGNATURES).signatures[0];
            X509Certificate cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(sig.toByteArray()));

            return cert.getIssuerDN().getName().toLowerCase(Locale.US).startsWith(DEBUG_DN_CN);
        }
        catch (Exception e)
        {
            return false;
        }
    }
}
