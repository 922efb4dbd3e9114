package com.braneria.sdk.core.cta;

import java.util.HashMap;

/**
 * The properties a click-to-action URL carries. A key the URL lacks gives "" rather than null.
 */
public class PropertiesMap extends HashMap<String, String> {

    @Override
    public String get(Object key) {
        String value = super.get(key);
        return value == null ? "" : value;
    }

}
