/*
 * Decodes Base64 text with Android's decoder, turning its IllegalArgumentException for malformed
 * input into an IOException carrying the same message.
 */
package com.braneria.sdk.utils;

import java.io.IOException;

public class Base64 {
    private Base64() {}

    public static byte[] decode(String s) throws IOException {
        try {
            return android.util.Base64.decode(s, android.util.Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            throw new IOException(e.getMessage());
        }
    }
}
