/*
 * Parses JSON with one shared Gson instance and turns blank or unparsable input into null.
 */
package com.sylarix.upgrade.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

/**
 * JSON to entity. Empty or malformed text gives null, so a failed check reads as "no new version".
 */
public class GsonTools {
    private static final Gson GSON = new Gson();

    public static <T> T getEntity(String json, Class<T> clazz) {
        // Whitespace-only text counts as empty, so "  " returns null without parsing.
        if (json == null || json.trim().isEmpty()) {
            return null;
        }
        try {
            return GSON.fromJson(json, clazz);
        } catch (JsonParseException e) {
            e.printStackTrace();
            return null;
        }
    }
}
