/*
 * Holds string parameters and joins them into key=value pairs separated by '&'.
 */
package com.braneria.sdk.core;

import java.util.Enumeration;
import java.util.Hashtable;

public class ParameterTable extends Hashtable<String, String> {

	public String join() {
		if (isEmpty()) {
			return "";
		} else {
			StringBuilder result = new StringBuilder();
			for (Enumeration<String> keys = keys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				String value = get(key);
				result.append('&').append(key).append('=').append(value);
			}
			// Drops the leading '&', so {a=1, b=2} gives a=1&b=2 or b=2&a=1.
			result.deleteCharAt(0);
			return result.toString();
		}
	}

}
