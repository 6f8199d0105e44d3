/*
 * Keeps the chosen image provider and two boolean switches both in static volatile fields and in a
 * private SharedPreferences file, and the in-memory value wins once it is set. The set methods
 * change only the in-memory value for the life of the process. The persist methods change it and
 * also queue a write to preferences through apply. The resolve and is readers fall back to
 * preferences only while the in-memory value is still null.
 */
package com.gartanix.mswhiteboardsdk.ocr;

import android.content.Context;
import android.content.SharedPreferences;

final class HandDrawImageProviderConfig {
    private static final String PREFS_NAME = "hand_draw_image_generator";
    private static final String KEY_PROVIDER = "provider";
    private static final String KEY_OPENAI_DEBUG_LOGGING = "openai_debug_logging";
    private static final String KEY_OPENAI_CN_NETWORK_WORKAROUND = "openai_cn_network_workaround";
    /**
     * This starts null, so resolve reads the stored preference until a setter assigns a non-null
     * value.
     */
    private static volatile HandDrawImageProvider runtimeProvider;
    /**
     * Boxed rather than primitive so that null can mean no runtime choice yet, which lets the
     * readers fall through to preferences.
     */
    private static volatile Boolean runtimeOpenAiDebugLoggingEnabled;
    private static volatile Boolean runtimeOpenAiCnNetworkWorkaroundEnabled;

    private HandDrawImageProviderConfig() {
    }

    static void setRuntimeProvider(HandDrawImageProvider provider) {
        // A null argument selects QWEN, so after any call here resolve stops consulting
        // preferences for the rest of the process.
        runtimeProvider = provider != null ? provider : HandDrawImageProvider.QWEN;
    }

    static void persistProvider(Context context, HandDrawImageProvider provider) {
        HandDrawImageProvider resolved = provider != null ? provider : HandDrawImageProvider.QWEN;
        runtimeProvider = resolved;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // apply writes in the background, and the field assigned just above is what makes the new
        // choice visible to resolve at once.
        prefs.edit().putString(KEY_PROVIDER, resolved.getStoredValue()).apply();
    }

    static HandDrawImageProvider resolve(Context context) {
        if (runtimeProvider != null) {
            return runtimeProvider;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String storedValue = prefs.getString(KEY_PROVIDER, null);
        // With nothing stored the default is DOUBAO, whereas a stored value that fromStoredValue
        // cannot match becomes QWEN.
        return storedValue != null
                ? HandDrawImageProvider.fromStoredValue(storedValue)
                : HandDrawImageProvider.DOUBAO;
    }

    static void setRuntimeOpenAiDebugLoggingEnabled(boolean enabled) {
        runtimeOpenAiDebugLoggingEnabled = enabled;
    }

    static boolean getRuntimeOpenAiDebugLoggingEnabledOrDefault() {
        // Unlike isOpenAiDebugLoggingEnabled, this never reads preferences, so a switch that was
        // only persisted in an earlier process counts as false here.
        return runtimeOpenAiDebugLoggingEnabled != null && runtimeOpenAiDebugLoggingEnabled;
    }

    static void persistOpenAiDebugLoggingEnabled(Context context, boolean enabled) {
        runtimeOpenAiDebugLoggingEnabled = enabled;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_OPENAI_DEBUG_LOGGING, enabled).apply();
    }

    static boolean isOpenAiDebugLoggingEnabled(Context context) {
        if (runtimeOpenAiDebugLoggingEnabled != null) {
            return runtimeOpenAiDebugLoggingEnabled;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_OPENAI_DEBUG_LOGGING, false);
    }

    static void setRuntimeOpenAiCnNetworkWorkaroundEnabled(boolean enabled) {
        runtimeOpenAiCnNetworkWorkaroundEnabled = enabled;
    }

    static void persistOpenAiCnNetworkWorkaroundEnabled(Context context, boolean enabled) {
        runtimeOpenAiCnNetworkWorkaroundEnabled = enabled;
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().putBoolean(KEY_OPENAI_CN_NETWORK_WORKAROUND, enabled).apply();
    }

    /**
     * Same precedence as resolve: the runtime value first, then the stored flag, then false.
     */
    static boolean isOpenAiCnNetworkWorkaroundEnabled(Context context) {
        if (runtimeOpenAiCnNetworkWorkaroundEnabled != null) {
            return runtimeOpenAiCnNetworkWorkaroundEnabled;
        }
        SharedPreferences prefs = context.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getBoolean(KEY_OPENAI_CN_NETWORK_WORKAROUND, false);
    }
}
