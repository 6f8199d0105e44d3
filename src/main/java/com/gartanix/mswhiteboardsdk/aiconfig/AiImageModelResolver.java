/*
 * Fetches a signed image-generation routing config over HTTP and turns it into an
 * AiImageModelResolution delivered on the main thread. resolve reads the key, app name and public
 * key from AiModelConfigSettings, sends them as headers in an asynchronous OkHttp GET, and hands
 * the body to parse. parse verifies the signature before reading any field, then checks the app
 * name and expiry. It picks the first models entry whose scenario is image-generation. Fetch,
 * parse and validation errors reach the callback as FAILURE resolutions, and cancel aborts the
 * single request tracked in activeCall.
 */
package com.gartanix.mswhiteboardsdk.aiconfig;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.gartanix.Defines;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageProvider;

import java.io.IOException;
import java.net.URI;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public final class AiImageModelResolver {

    /**
     * Runs on the main looper through mainHandler, once for each resolve call.
     */
    public interface ResolutionCallback {
        void onResolved(AiImageModelResolution resolution);
    }

    private static final String ENDPOINT = "https://api.config-service.example/config";
    /**
     * Sent as the X-Scenario header and also used to pick the matching entry in the response's
     * models array.
     */
    private static final String SCENARIO = "image-generation";

    private final Context context;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final OkHttpClient client = new OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(20, TimeUnit.SECONDS)
            .writeTimeout(15, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build();
    /**
     * Only the latest request is tracked, so after two resolve calls cancel aborts only the newer
     * one. It is volatile because OkHttp callbacks clear it from a worker thread.
     */
    private volatile Call activeCall;

    public AiImageModelResolver(Context context) {
        // The application context is kept so the resolver does not hold an Activity alive.
        this.context = context.getApplicationContext();
    }

    public void resolve(ResolutionCallback callback) {
        String configKey = AiModelConfigSettings.getConfigKey();
        String appName = AiModelConfigSettings.getAppName();
        String publicKeyPem;
        // A failure to read the public key is passed to the callback as a FAILURE instead of being
        // thrown to the caller of resolve.
        try {
            publicKeyPem = AiModelConfigSettings.getPublicKeyPem(context);
        } catch (Exception error) {
            deliver(callback, AiImageModelResolution.failure(error));
            return;
        }
        // appName needs no check here because getAppName falls back to the built-in name when no
        // override is set.
        if (isBlank(configKey) || isBlank(publicKeyPem)) {
            deliver(callback, AiImageModelResolution.failure(
                    new IllegalStateException("AI model routing credentials are not configured")));
            return;
        }

        Request request = new Request.Builder()
                .url(Defines.serverUrl(ENDPOINT))
                .get()
                .header("X-Config-Key", configKey)
                .header("X-App-Name", appName)
                .header("X-Scenario", SCENARIO)
                .build();
        Call call = client.newCall(request);
        // Stored before enqueue so that cancel can reach the call as soon as it is queued.
        activeCall = call;
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException error) {
                // Clears the field only while this call is still the tracked one, so a newer
                // request's handle survives.
                clearActiveCall(call);
                deliver(callback, AiImageModelResolution.failure(error));
            }

            @Override
            public void onResponse(Call call, Response response) {
                clearActiveCall(call);
                // try-with-resources closes the body on every path, including the throw for a
                // non-2xx status.
                try (ResponseBody body = response.body()) {
                    if (!response.isSuccessful()) {
                        throw new IOException("AI config HTTP error: " + response.code());
                    }
                    if (body == null) {
                        throw new IOException("AI config response is empty");
                    }
                    // appName and publicKeyPem are the values captured when resolve began, so a
                    // configure call made in the meantime does not affect this response.
                    AiImageModelResolution resolution = parse(body.string(), appName, publicKeyPem);
                    deliver(callback, resolution);
                } catch (Exception error) {
                    deliver(callback, AiImageModelResolution.failure(asException(error)));
                }
            }
        });
    }

    /**
     * Does nothing when no call is tracked. OkHttp reports a cancelled call through onFailure, so
     * the callback still gets a FAILURE.
     */
    public void cancel() {
        Call call = activeCall;
        activeCall = null;
        if (call != null) {
            call.cancel();
        }
    }

    /**
     * Returns rather than throws: every parse error, signature failure or failed field check below
     * is caught and turned into a FAILURE resolution.
     */
    static AiImageModelResolution parse(String json, String expectedAppName, String publicKeyPem) {
        try {
            JsonElement root = JsonParser.parseString(json);
            if (!root.isJsonObject()) {
                throw new IllegalStateException("AI config response is not an object");
            }
            JsonObject response = root.getAsJsonObject();
            // The signature is checked before any field is read, so none of the checks below act
            // on content that fails verification.
            if (!AiConfigSignatureVerifier.verify(response, publicKeyPem)) {
                throw new SecurityException("AI config signature verification failed");
            }
            String appName = requiredString(response, "appName");
            if (!appName.equals(expectedAppName)) {
                throw new SecurityException("AI config appName mismatch");
            }
            String region = requiredString(response, "userRegion");
            long expiresAt = requiredLong(response, "expiresAt");
            // Compared in epoch milliseconds, and a value equal to the current time counts as
            // expired. For example, expiresAt 1000 with a clock at 1000 is rejected.
            if (expiresAt <= System.currentTimeMillis()) {
                throw new SecurityException("AI config has expired");
            }

            JsonArray models = requiredArray(response, "models");
            JsonObject model = null;
            // Entries that are not objects are skipped, and the loop stops at the first
            // image-generation match, so later duplicates are ignored. A scenario value that is
            // not a string fails the whole parse through nullableString.
            for (JsonElement element : models) {
                if (!element.isJsonObject()) {
                    continue;
                }
                JsonObject candidate = element.getAsJsonObject();
                if (SCENARIO.equals(nullableString(candidate, "scenario"))) {
                    model = candidate;
                    break;
                }
            }
            if (model == null) {
                throw new IllegalStateException("Image-generation model config is missing");
            }
            // A missing key is an error, while an explicit null below means the region is
            // unsupported; the two cases must stay distinct.
            if (!model.has("model")) {
                throw new IllegalStateException("AI config field is missing: model");
            }
            // An explicit null model means the region has no image-generation support
            if (model.get("model").isJsonNull()) {
                // Returns before protocol, provider, url and apiKey are read, so an unsupported
                // entry may omit them.
                return AiImageModelResolution.unsupported(region);
            }

            String protocol = requiredString(model, "protocol");
            if (!"http".equalsIgnoreCase(protocol)) {
                throw new IllegalStateException("Unsupported image-generation protocol: " + protocol);
            }
            String providerName = requiredString(model, "provider");
            HandDrawImageProvider provider = HandDrawImageProvider.fromRemoteValue(providerName);
            // A null from fromRemoteValue is treated as a provider name this SDK does not know.
            if (provider == null) {
                throw new IllegalStateException("Unknown image-generation provider: " + providerName);
            }
            String url = requiredString(model, "url");
            validateHttpUrl(url);
            String modelName = requiredString(model, "model");
            String apiKey = requiredString(model, "apiKey");
            // A blank or absent per-model region falls back to the response's userRegion.
            String modelRegion = nullableString(model, "region");
            if (isBlank(modelRegion)) {
                modelRegion = region;
            }
            return AiImageModelResolution.supported(
                    provider, modelRegion, url, modelName, apiKey, expiresAt);
        } catch (Exception error) {
            return AiImageModelResolution.failure(asException(error));
        }
    }

    private void deliver(ResolutionCallback callback, AiImageModelResolution resolution) {
        // Posting defers even the early failures from resolve, so the callback never runs before
        // resolve returns and always runs on the main thread.
        mainHandler.post(() -> callback.onResolved(resolution));
    }

    private void clearActiveCall(Call call) {
        if (activeCall == call) {
            activeCall = null;
        }
    }

    /**
     * Whitespace-only counts as missing, and the value is returned trimmed; for example "  dall "
     * gives "dall".
     */
    private static String requiredString(JsonObject object, String field) {
        String value = nullableString(object, field);
        if (isBlank(value)) {
            throw new IllegalStateException("AI config field is missing: " + field);
        }
        return value.trim();
    }

    /**
     * Absent and JSON null both give null. Numbers, booleans, objects and arrays throw here, where
     * getAsString would have converted a number silently.
     */
    private static String nullableString(JsonObject object, String field) {
        if (!object.has(field) || object.get(field).isJsonNull()) {
            return null;
        }
        if (!object.get(field).isJsonPrimitive()
                || !object.get(field).getAsJsonPrimitive().isString()) {
            throw new IllegalStateException("AI config field is not a string: " + field);
        }
        return object.get(field).getAsString();
    }

    /**
     * A numeric string such as "123" is rejected. A fractional number is truncated by getAsLong,
     * so 12.9 gives 12.
     */
    private static long requiredLong(JsonObject object, String field) {
        if (!object.has(field) || object.get(field).isJsonNull()
                || !object.get(field).isJsonPrimitive()
                || !object.get(field).getAsJsonPrimitive().isNumber()) {
            throw new IllegalStateException("AI config field is missing: " + field);
        }
        return object.get(field).getAsLong();
    }

    private static JsonArray requiredArray(JsonObject object, String field) {
        if (!object.has(field) || !object.get(field).isJsonArray()) {
            throw new IllegalStateException("AI config field is missing: " + field);
        }
        return object.getAsJsonArray(field);
    }

    /**
     * Requires an http or https scheme and a host; "https:/path" parses but has no host and is
     * rejected. Malformed syntax throws URISyntaxException, which parse also turns into a FAILURE.
     */
    private static void validateHttpUrl(String value) throws Exception {
        URI uri = new URI(value);
        String scheme = uri.getScheme();
        if (uri.getHost() == null
                || (!"http".equalsIgnoreCase(scheme) && !"https".equalsIgnoreCase(scheme))) {
            throw new IllegalStateException("Invalid image-generation URL");
        }
    }

    /**
     * Whitespace-only strings count as blank, the same as null.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static Exception asException(Exception error) {
        return error;
    }
}
