/*
 * Holds the size, offset, off-screen allowance and close-control position of a resize request, and
 * its private constructor means instances come from the nested Parser. Parser requires width,
 * height, offsetX and offsetY, rejects negative sizes, and leaves allowOffScreen and
 * customClosePosition at defaults unless the JSON supplies them. The getters and setters then read
 * and adjust the parsed values, and Position maps the close-position strings to enum constants.
 */
package com.braneria.sdk.core.mraid;

import org.json.JSONException;
import org.json.JSONObject;

public class JsResizeProperty {

    private boolean allowOffScreen;
    private Position customClosePosition;
    private int width;
    private int height;
    private int offsetX;
    private int offsetY;

    /**
     * Private so that objects are created by Parser, which writes the fields directly rather than
     * through the setters.
     */
    private JsResizeProperty() {
    }

    public boolean isAllowOffScreen() {
        return allowOffScreen;
    }

    public void setAllowOffScreen(boolean allowOffScreen) {
        this.allowOffScreen = allowOffScreen;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(final int height) {
        this.height = height;
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public Position getCustomClosePosition() {
        return customClosePosition;
    }

    /**
     * Writes customClosePosition even though its name does not match that field; no setters exist
     * for the offsets or allowOffScreen outside Parser.
     */
    public void setPosition(final Position position) {
        this.customClosePosition = position;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(final int width) {
        this.width = width;
    }

    public static class Parser implements JsonParser<JsResizeProperty> {

        /**
         * All four required keys are checked up front, so a missing one throws a RuntimeException
         * before any value is read, while a present but non-numeric value makes getInt throw
         * JSONException. Example: {width:320,height:50,offsetX:0,offsetY:10} yields a 320x50
         * property with allowOffScreen true and TOP_RIGHT.
         */
        public JsResizeProperty parse(JSONObject params) throws JSONException {
            JsResizeProperty resizeProperty = new JsResizeProperty();
            if (params.has("width") && params.has("height") && params.has("offsetX") && params.has("offsetY")) {
                resizeProperty.width = params.getInt("width");
                resizeProperty.height = params.getInt("height");
                // Zero passes both checks and only values below zero throw, so width 0 is kept
                // while -1 aborts the parse.
                if (resizeProperty.width < 0) {
                    throw new RuntimeException("Invalid width = " + resizeProperty.width + ". Resize property width must be a positive integer.");
                }
                if (resizeProperty.height < 0) {
                    throw new RuntimeException("Invalid height = " + resizeProperty.height + ". Resize property height must be a positive integer.");
                }
                resizeProperty.offsetX = params.getInt("offsetX");
                resizeProperty.offsetY = params.getInt("offsetY");
                // Set default values
                resizeProperty.allowOffScreen = true;
                resizeProperty.customClosePosition = Position.TOP_RIGHT;
                // Each optional key overrides its default only when present, so omitting both
                // keeps allowOffScreen true and the close control at top-right.
                if (params.has("allowOffScreen")) {
                    resizeProperty.allowOffScreen = params.getBoolean("allowOffScreen");
                }

                if (params.has("customClosePosition")) {
                    resizeProperty.customClosePosition = Position.toEnum(params.getString("customClosePosition"));
                }

            } else {
                throw new RuntimeException("ResizeProperties must supply all these fields: width, height, offsetX, offsetY, ");
            }
            return resizeProperty;
        }
    }

    @Override
    public String toString() {
        return "JsResizeProperty{" +
                "allowOffScreen=" + allowOffScreen +
                ", customClosePosition=" + customClosePosition +
                ", width=" + width +
                ", height=" + height +
                ", offsetX=" + offsetX +
                ", offsetY=" + offsetY +
                '}';
    }

    enum Position {
        TOP_LEFT("top-left"), TOP_RIGHT("top-right"), BOTTOM_LEFT("bottom-left"), BOTTOM_RIGHT("bottom-right"), CENTER("center"), TOP_CENTER("top-center"), BOTTOM_CENTER("bottom-center");
        final String position;

        Position(final String position) {
            this.position = position;
        }

        /**
         * Returns the hyphenated form, so JsResizeProperty.toString prints top-right rather than
         * TOP_RIGHT.
         */
        public String toString() {
            return position;
        }

        /**
         * The lowercased input is compared with each hyphenated form, so "Top-Left" gives
         * TOP_LEFT; anything else goes to valueOf, which matches constant names exactly, so
         * "TOP_LEFT" still gives TOP_LEFT while "left" throws IllegalArgumentException.
         */
        public static Position toEnum(String position) {
            if (position.toLowerCase().equals("top-left")) return TOP_LEFT;
            if (position.toLowerCase().equals("top-right")) return TOP_RIGHT;
            if (position.toLowerCase().equals("bottom-left")) return BOTTOM_LEFT;
            if (position.toLowerCase().equals("bottom-right")) return BOTTOM_RIGHT;
            if (position.toLowerCase().equals("center")) return CENTER;
            if (position.toLowerCase().equals("top-center")) return TOP_CENTER;
            if (position.toLowerCase().equals("bottom-center")) return BOTTOM_CENTER;
            return Position.valueOf(position);
        }
    }
}
