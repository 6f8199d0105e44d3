/*
 * Walks a Gson tree recursively into one StringBuilder: objects get their keys in sorted order,
 * arrays keep their own order, null is written as null, and every other value goes through Gson.
 * Two trees with equal content always give the same string, whatever order their keys were
 * inserted in.
 */
package com.gartanix.mswhiteboardsdk.aiconfig;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Writes JSON in one stable form for signing: object keys sorted, no whitespace, arrays in order,
 * strings and numbers as Gson writes them.
 */
final class StableJsonCanonicalizer {

    private static final Gson GSON = new Gson();

    private StableJsonCanonicalizer() {
    }

    static String canonicalize(JsonElement element) {
        StringBuilder out = new StringBuilder();
        append(element, out);
        return out.toString();
    }

    private static void append(JsonElement element, StringBuilder out) {
        // A Java null and a JsonNull both come out as the literal null.
        if (element == null || element.isJsonNull()) {
            out.append("null");
        } else if (element.isJsonObject()) {
            JsonObject object = element.getAsJsonObject();
            List<String> keys = new ArrayList<>(object.keySet());
            // Natural String order compares UTF-16 code units, so keys "b", "a", "B" come out as
            // "B", "a", "b".
            Collections.sort(keys);
            out.append('{');
            for (int i = 0; i < keys.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                // Keys also go through Gson, so their quotes and control characters are escaped
                // the same way as string values.
                out.append(GSON.toJson(keys.get(i))).append(':');
                append(object.get(keys.get(i)), out);
            }
            out.append('}');
        } else if (element.isJsonArray()) {
            JsonArray array = element.getAsJsonArray();
            out.append('[');
            for (int i = 0; i < array.size(); i++) {
                if (i > 0) {
                    out.append(',');
                }
                append(array.get(i), out);
            }
            out.append(']');
        } else {
            out.append(GSON.toJson(element));
        }
    }
}
