/*
 * Immutable result of resolving the image-generation model config, built only through three
 * package-private factories that decide which fields are filled. SUPPORTED carries provider,
 * region, URL, model name, API key and expiry. UNSUPPORTED_REGION carries only the region, and
 * FAILURE carries only the exception. Every field a factory leaves out is null, and expiresAt is
 * 0, so callers should check getStatus before reading the other getters.
 */
package com.gartanix.mswhiteboardsdk.aiconfig;

import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageProvider;

public final class AiImageModelResolution {

    /**
     * UNSUPPORTED_REGION is a valid, verified answer that names no model, unlike FAILURE, where
     * the config could not be fetched, trusted or read.
     */
    public enum Status {
        SUPPORTED,
        UNSUPPORTED_REGION,
        FAILURE
    }

    private final Status status;
    private final HandDrawImageProvider provider;
    private final String region;
    private final String url;
    private final String model;
    private final String apiKey;
    /**
     * Epoch milliseconds; the resolver has already rejected any value not later than
     * System.currentTimeMillis at parse time.
     */
    private final long expiresAt;
    private final Exception error;

    private AiImageModelResolution(
            Status status,
            HandDrawImageProvider provider,
            String region,
            String url,
            String model,
            String apiKey,
            long expiresAt,
            Exception error) {
        this.status = status;
        this.provider = provider;
        this.region = region;
        this.url = url;
        this.model = model;
        this.apiKey = apiKey;
        this.expiresAt = expiresAt;
        this.error = error;
    }

    static AiImageModelResolution supported(
            HandDrawImageProvider provider,
            String region,
            String url,
            String model,
            String apiKey,
            long expiresAt) {
        return new AiImageModelResolution(Status.SUPPORTED, provider, region, url, model, apiKey,
                expiresAt, null);
    }

    static AiImageModelResolution unsupported(String region) {
        return new AiImageModelResolution(Status.UNSUPPORTED_REGION, null, region, null, null,
                null, 0L, null);
    }

    static AiImageModelResolution failure(Exception error) {
        return new AiImageModelResolution(Status.FAILURE, null, null, null, null, null, 0L, error);
    }

    public Status getStatus() {
        return status;
    }

    public HandDrawImageProvider getProvider() {
        return provider;
    }

    public String getRegion() {
        return region;
    }

    public String getUrl() {
        return url;
    }

    public String getModel() {
        return model;
    }

    public String getApiKey() {
        return apiKey;
    }

    public long getExpiresAt() {
        return expiresAt;
    }

    public Exception getError() {
        return error;
    }
}
