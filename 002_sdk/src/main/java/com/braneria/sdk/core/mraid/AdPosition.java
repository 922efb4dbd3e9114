/*
 * Immutable holder for the ad's top-left corner and its size in four ints. toMap builds a new
 * HashMap on each call with the keys x, y, width and height, so a caller may change the returned
 * map without changing this position.
 */
package com.braneria.sdk.core.mraid;

import java.util.HashMap;
import java.util.Map;

/**
 * The top-left corner and the size of the ad on the screen.
 */
public class AdPosition {

    private final int x;
    private final int y;
    private final int width;
    private final int height;

    public AdPosition(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int getX() {
        return x;
    }

    public int getY() {
        return y;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * A fresh map per call; the four values are boxed into it.
     */
    public Map<String, Integer> toMap() {
        Map<String, Integer> map = new HashMap<String, Integer>();
        map.put("x", x);
        map.put("y", y);
        map.put("width", width);
        map.put("height", height);
        return map;
    }

}
