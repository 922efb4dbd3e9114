/*
 * Guard helpers: checkArgument throws IllegalArgumentException and checkState throws
 * IllegalStateException, each with the given message, when the expression is false.
 */
package com.braneria.sdk.utils;

public class Preconditions {
    private Preconditions() {}

    public static void checkArgument(boolean expression, String message) {
        if (!expression) {
            throw new IllegalArgumentException(message);
        }
    }

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new IllegalStateException(message);
        }
    }
}
