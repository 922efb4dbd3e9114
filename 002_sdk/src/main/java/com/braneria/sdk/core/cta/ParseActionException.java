/*
 * Checked exception whose message names the click-to-action URL that could not be parsed.
 */
package com.braneria.sdk.core.cta;

public class ParseActionException extends Exception {

    public ParseActionException(String url) {
        super("Unable to parse the click to action url: " + url);
    }

}
