package com.braneria.sdk.core.mraid;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

/**
 * A width and a height, in pixels or in density-independent pixels as the caller scales them.
 */
public class AdDimension {

    private final int width;
    private final int height;

    public AdDimension(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public Map<String, Integer> toMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("width", width);
        map.put("height", height);
        return map;
    }

    public static class Parser implements JsonParser<AdDimension> {

        /**
         * Both keys are required; getInt throws JSONException when one is missing or not a number.
         */
        public AdDimension parse(JSONObject json) throws JSONException {
            return new AdDimension(json.getInt("width"), json.getInt("height"));
        }
    }

}
