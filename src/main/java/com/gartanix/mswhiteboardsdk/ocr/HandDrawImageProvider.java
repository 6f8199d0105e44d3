/*
 * Maps provider identifiers to enum constants in two ways. fromStoredValue reads values this code
 * itself saved and falls back to QWEN on null or unknown input. fromRemoteValue trims its input,
 * also accepts the forms with an "-image" suffix, and returns null when nothing matches, so a
 * caller can tell an unrecognised value apart from a real one.
 */
package com.gartanix.mswhiteboardsdk.ocr;

public enum HandDrawImageProvider {
    QWEN("qwen"),
    DOUBAO("doubao"),
    OPENAI("openai");

    private final String storedValue;

    HandDrawImageProvider(String storedValue) {
        this.storedValue = storedValue;
    }

    public String getStoredValue() {
        return storedValue;
    }

    /**
     * Matching ignores case but does not trim, so "OPENAI" gives OPENAI while " openai" falls
     * through to QWEN.
     */
    public static HandDrawImageProvider fromStoredValue(String value) {
        if (value == null) {
            return QWEN;
        }
        for (HandDrawImageProvider provider : values()) {
            if (provider.storedValue.equalsIgnoreCase(value)) {
                return provider;
            }
        }
        return QWEN;
    }

    public static HandDrawImageProvider fromRemoteValue(String value) {
        if (value == null) {
            return null;
        }
        String normalizedValue = value.trim();
        for (HandDrawImageProvider provider : values()) {
            if (provider.storedValue.equalsIgnoreCase(normalizedValue)) {
                return provider;
            }
        }
        if ("qwen-image".equalsIgnoreCase(normalizedValue)) {
            return QWEN;
        }
        if ("doubao-image".equalsIgnoreCase(normalizedValue)) {
            return DOUBAO;
        }
        if ("openai-image".equalsIgnoreCase(normalizedValue)) {
            return OPENAI;
        }
        return null;
    }
}
