/*
 * Returns one fixed API key string through a static getter; the private constructor keeps the
 * class from being instantiated.
 */
package com.gartanix.mswhiteboardsdk.utils;

/**
 * The locally provided API key of the vision model that describes a hand-drawn sketch. The value
 * is a placeholder for the real key.
 */
public final class ArkKeyProvider {

    private static final String KEY = "YOUR_ARK_API_KEY";

    private ArkKeyProvider() {
    }

    public static String getKey() {
        return KEY;
    }
}
