package com.braneria.sdk.core.mraid;

import org.json.JSONObject;

/**
 * Builds a value of type T from the JSON that the ad's script passes to a MRAID command.
 */
public interface JsonParser<T> {

    T parse(JSONObject json) throws Exception;

}
