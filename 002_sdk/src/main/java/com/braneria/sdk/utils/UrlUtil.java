/*
 * Turns a trailing ":{key:value|...}" block in a URL into a PropertiesMap and returns an empty map
 * when no such block is present.
 */
package com.braneria.sdk.utils;

import com.braneria.sdk.core.cta.PropertiesMap;

public class UrlUtil {
	private UrlUtil() {}

	public static PropertiesMap parseProperties(String url) {
		PropertiesMap properties = new PropertiesMap();

		// no ":{key:value|...}" property block in the url
		if (!url.matches(".*:\\{.*\\}")) {
			return properties;
		}

		String propertyBlock = url.substring(url.indexOf("{") + 1, url.indexOf("}"));
		String[] pieces = propertyBlock.split("\\|");
		
		for (String piece : pieces) {
			piece = piece.trim();
			String[] kvPair = piece.split(":");
			String key = kvPair[0];
			// rejoin values that themselves contain ':'
			if (kvPair.length > 2) {
				String newValue = "";
				// For the piece "a:b:c", the split gives [a, b, c], and this loop rebuilds the
				// value as "b:c" under key "a".
				for (int i = 1; i < kvPair.length - 1; i++){
					newValue += kvPair[i] + ":";
				}
				newValue += kvPair[kvPair.length - 1];
				kvPair[1] = newValue;
			}
			// A piece with no ':' has no value and is skipped.
			if (kvPair.length >= 2) {
				properties.put(key, kvPair[1].trim());
			}
		}

		return properties;
	}
}
