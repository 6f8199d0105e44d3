/*
 * Supplies the config key, app name and public key PEM that the resolver reads, with configure
 * able to override them for the whole process. Overrides are stored trimmed, with null stored as
 * empty. An empty override means the built-in key, the built-in app name or the raw resource key
 * is used. The fields are volatile, so values set on one thread are seen by resolver calls on
 * another.
 */
package com.gartanix.mswhiteboardsdk.aiconfig;

import android.content.Context;

import com.gartanix.mswhiteboardsdk.R;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class AiModelConfigSettings {

    private static final String CONFIG_KEY = "YOUR_AI_CONFIG_KEY";
    private static final String APP_NAME = "viiboard";
    private static volatile String configKeyOverride = "";
    private static volatile String appNameOverride = "";
    private static volatile String publicKeyPemOverride = "";

    private AiModelConfigSettings() {
    }

    /**
     * A null or blank argument restores the built-in value for that setting alone. The three
     * writes are not atomic as a group.
     */
    public static void configure(String configKey, String appName, String publicKeyPem) {
        configKeyOverride = normalize(configKey);
        appNameOverride = normalize(appName);
        publicKeyPemOverride = normalize(publicKeyPem);
    }

    static String getConfigKey() {
        return configKeyOverride.isEmpty() ? CONFIG_KEY : configKeyOverride;
    }

    static String getAppName() {
        return appNameOverride.isEmpty() ? APP_NAME : appNameOverride;
    }

    static String getPublicKeyPem(Context context) throws Exception {
        if (!publicKeyPemOverride.isEmpty()) {
            return publicKeyPemOverride;
        }
        // Reads the whole raw resource in 1024-byte chunks, then decodes it as UTF-8 and trims it,
        // so trailing newlines in the file are dropped.
        try (InputStream inputStream = context.getResources().openRawResource(R.raw.ai_config_public_key);
             ByteArrayOutputStream outputStream = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[1024];
            int read;
            while ((read = inputStream.read(buffer)) != -1) {
                outputStream.write(buffer, 0, read);
            }
            return new String(outputStream.toByteArray(), StandardCharsets.UTF_8).trim();
        }
    }

    private static String normalize(String value) {
        return value == null ? "" : value.trim();
    }
}
