/*
 * Base for click-to-action handlers built from an action URL: subclasses read key/value settings
 * with parseProperties, then in perform launch an Intent through start or share, which report any
 * launch failure to the ad model.
 */
package com.braneria.sdk.core.cta;

import android.content.Intent;
import android.net.Uri;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

import java.util.Map;

public abstract class AbstractClickToAction {

    protected final String url;

    public AbstractClickToAction(String url) throws ParseActionException {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    protected PropertiesMap parseProperties(String url) throws ParseActionException {
        try {
            PropertiesMap properties = new PropertiesMap();
            // Only URLs ending in a ':{...}' block carry properties; any other URL yields an empty
            // map rather than an error.
            if (!url.matches(".*:\\{.*\\}")) {
                return properties;
            }
            // The body runs from the first '{' to the first '}', and the pieces inside it are
            // separated by '|'.
            String body = url.substring(url.indexOf("{") + 1, url.indexOf("}"));
            String[] pieces = body.split("\\|");

            for (String piece : pieces) {
                piece = piece.trim();
                String[] pair = piece.split(":");
                String key = pair[0];
                // Values may contain colons, so every part after the key is rejoined with ':'; for
                // example 'k:a:b' stores key 'k' with value 'a:b'. A piece without a value part is
                // skipped.
                if (pair.length > 2) {
                    String newValue = "";
                    for (int i = 1; i < pair.length - 1; i++) {
                        newValue += pair[i] + ":";
                    }
                    newValue += pair[pair.length - 1];
                    pair[1] = newValue;
                }
                if (pair.length >= 2) {
                    properties.put(key, pair[1].trim());
                }
            }
            return properties;

        } catch (Exception e) {
            throw new ParseActionException(url);
        }
    }

    /**
     * Starts the action's activity from the application context; a failure is logged and reported
     * to the ad model.
     */
    protected void start(AdModel adModel, Intent intent) {
        // Needed because the activity is started from an application context rather than from an
        // Activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            adModel.getApplicationContext().startActivity(intent);
        } catch (Exception e) {
            Log.e(getClass().getSimpleName() + " throws: " + e.getMessage());
            adModel.onClickthroughFailure();
        }
    }

    /**
     * Opens a network's public share page in the browser, each property becoming a query
     * parameter of the page.
     */
    protected void share(AdModel adModel, String shareUrl, PropertiesMap properties) {
        Uri.Builder builder = Uri.parse(shareUrl).buildUpon();
        for (Map.Entry<String, String> property : properties.entrySet()) {
            builder.appendQueryParameter(property.getKey(), property.getValue());
        }
        start(adModel, new Intent(Intent.ACTION_VIEW, builder.build()));
    }

    /**
     * Performs the click to action.
     */
    public abstract void perform(AdModel adModel);

}
