/*
 * Immutable bundle of the provider choice plus endpoint region, URL, model, key and an expiry
 * value, all set once by the constructor and read through getters. HandDrawImageProviderFactory
 * reads the provider to pick a strategy and passes the whole object on to it. No field is
 * validated, so any reference field may be null.
 */
package com.gartanix.mswhiteboardsdk.ocr;

final class HandDrawImageRuntimeConfig {
    private final HandDrawImageProvider provider;
    private final String region;
    private final String url;
    private final String model;
    private final String apiKey;
    private final long expiresAt;

    HandDrawImageRuntimeConfig(HandDrawImageProvider provider,
                               String region,
                               String url,
                               String model,
                               String apiKey,
                               long expiresAt) {
        this.provider = provider;
        this.region = region;
        this.url = url;
        this.model = model;
        this.apiKey = apiKey;
        this.expiresAt = expiresAt;
    }

    HandDrawImageProvider getProvider() {
        return provider;
    }

    String getRegion() {
        return region;
    }

    String getUrl() {
        return url;
    }

    String getModel() {
        return model;
    }

    String getApiKey() {
        return apiKey;
    }

    long getExpiresAt() {
        return expiresAt;
    }
}
