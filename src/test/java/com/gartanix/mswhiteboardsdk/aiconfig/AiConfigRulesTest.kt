/*
 * Checks AiImageModelResolver.parse on configs built here: a model entry inside a config with
 * appName, userRegion, expiresAt and a one-item models array, passed through AiStandIn.signed and
 * parsed with the app's public key and name. The helpers default to values that pass, an expiry
 * one minute ahead and the real app name. Each test therefore changes one field to show which
 * check rejects it. Results are read through status, provider, apiKey, region and error.
 */
package com.gartanix.mswhiteboardsdk.aiconfig

import android.app.Application
import com.gartanix.mswhiteboardsdk.aiconfig.AiImageModelResolution.Status
import com.gartanix.mswhiteboardsdk.ocr.HandDrawImageProvider
import com.google.gson.JsonArray
import com.google.gson.JsonElement
import com.google.gson.JsonNull
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import standin.AiStandIn

/** The routing config is trusted only when signed by the app's key, unexpired and for this app. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class AiConfigRulesTest {
    /**
     * Both are read per test instance from the Robolectric application, and parse always uses
     * them.
     */
    private val pem = AiModelConfigSettings.getPublicKeyPem(RuntimeEnvironment.getApplication())
    private val app = AiModelConfigSettings.getAppName()

    private fun model(region: String? = null) = JsonObject().apply {
        addProperty("scenario", "image-generation")
        addProperty("protocol", "http")
        addProperty("provider", "doubao-image")
        addProperty("url", "https://images.example/api/v3/images/generations")
        addProperty("model", "m1")
        addProperty("apiKey", "k1")
        region?.let { addProperty("region", it) }
    }

    private fun config(model: JsonElement, appName: String = app, expiresAt: Long = System.currentTimeMillis() + 60_000) =
        JsonObject().apply {
            addProperty("appName", appName)
            addProperty("userRegion", "CN")
            addProperty("expiresAt", expiresAt)
            add("models", JsonArray().apply { add(model) })
        }

    private fun parse(json: String) = AiImageModelResolver.parse(json, app, pem)

    @Test fun onlyTheSignedConfigIsTrusted() {
        val signed = AiStandIn.signed(config(model()))
        val ok = parse(signed)
        assertEquals(Status.SUPPORTED, ok.status)
        assertEquals(HandDrawImageProvider.DOUBAO, ok.provider)
        assertEquals("k1", ok.apiKey)

        // Changing userRegion after signing must fail with a SecurityException, and so must
        // removing the signature field.
        val tampered = JsonParser.parseString(signed).asJsonObject.apply { addProperty("userRegion", "US") }
        assertTrue(parse(tampered.toString()).error is SecurityException)
        val unsigned = JsonParser.parseString(signed).asJsonObject.apply { remove("signature") }
        assertTrue(parse(unsigned.toString()).error is SecurityException)
    }

    @Test fun anExpiredConfigOrOneForAnotherAppFails() {
        // An expiresAt only 1 ms in the past is enough to fail.
        val expired = parse(AiStandIn.signed(config(model(), expiresAt = System.currentTimeMillis() - 1)))
        assertEquals(Status.FAILURE, expired.status)
        assertEquals("AI config has expired", expired.error.message)
        // A valid signature does not help when appName differs from the app's own.
        val other = parse(AiStandIn.signed(config(model(), appName = "other-app")))
        assertEquals("AI config appName mismatch", other.error.message)
    }

    @Test fun aNullModelMeansTheRegionIsUnsupportedAndAModelRegionOverridesTheUsers() {
        // Adding with JsonNull replaces the model string with a JSON null.
        val none = model().apply { add("model", JsonNull.INSTANCE) }
        val unsupported = parse(AiStandIn.signed(config(none)))
        // A null model gives UNSUPPORTED_REGION, and the region falls back to the config's
        // userRegion, CN.
        assertEquals(Status.UNSUPPORTED_REGION, unsupported.status)
        assertEquals("CN", unsupported.region)
        // A model region of SG wins over CN; a region of only a space counts as absent, so CN
        // stays.
        assertEquals("SG", parse(AiStandIn.signed(config(model(region = "SG")))).region)
        assertEquals("CN", parse(AiStandIn.signed(config(model(region = " ")))).region)
    }
}
