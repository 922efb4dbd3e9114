/*
 * Computes MD5 or SHA-1 digests of strings with MessageDigest and returns them as lowercase hex.
 * The Algorithm enum supplies the names MessageDigest expects.
 */
package com.braneria.sdk.utils;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashUtil {
    
    public enum Algorithm {
        
        MD5("MD5"),
        SHA1("SHA-1");
        
        private String name;
        
        Algorithm(String name) {
          this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }

        /**
         * Any name other than "MD5" or "SHA-1" falls back to MD5.
         */
        public static Algorithm toEnum(String algorithm) {
            if (algorithm.equals("MD5")) {
                return MD5;
            }
            if (algorithm.equals("SHA-1")) {
                return SHA1;
            }
            return MD5;
        }
    }
    
    /**
     * A null id is hashed as the empty string, and its bytes use the platform default charset.
     */
    public static String hash(String id, Algorithm algorithm) {
        String hashId = "bad_id";
        if (id == null) {
            id = "";
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm.toString());
            byte[] bytes = digest.digest(id.getBytes());
            BigInteger biggie = new BigInteger(1, bytes);
            // Pads to two hex digits per byte, so a 16-byte MD5 digest formats with "%032x" and
            // leading zero bytes stay visible.
            hashId = String.format("%0" + (bytes.length << 1) + "x", biggie);
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
        return hashId;
    }
    
    public static String hashMd5(String id) {
        return hash(id, Algorithm.MD5);
    }
    
    public static String hashSha1(String id) {
        return hash(id, Algorithm.SHA1);
    }
}
