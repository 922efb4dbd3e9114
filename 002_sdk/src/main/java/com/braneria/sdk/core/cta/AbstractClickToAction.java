package com.braneria.sdk.core.cta;

import android.content.Intent;

import com.braneria.sdk.core.AdModel;
import com.braneria.sdk.core.Log;

public abstract class AbstractClickToAction {

    protected final String url;

    public AbstractClickToAction(String url) throws ParseActionException {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    /**
     * Parses "scheme:{k1:v1|k2:v2}" into a map. A URL not ending in a braced block yields an empty
     * map. Only the text up to the first "}" is read, pieces without a value are skipped, and
     * values are trimmed.
     */
    protected PropertiesMap parseProperties(String url) throws ParseActionException {
        try {
            PropertiesMap properties = new PropertiesMap();
            if (!url.matches(".*:\\{.*\\}")) {
                return properties;
            }
            String s = url.substring(url.indexOf("{") + 1, url.indexOf("}"));
            String[] pieces = s.split("\\|");

            for (String piece : pieces) {
                piece = piece.trim();
                String[] pair = piece.split(":");
                String key = pair[0];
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
        // Needed because the activity is started from the application context rather than from an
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
     * Performs the click to action.
     */
    public abstract void perform(AdModel adModel);

}
