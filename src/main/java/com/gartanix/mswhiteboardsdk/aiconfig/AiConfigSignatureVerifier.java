/*
 * Checks that a JSON response was signed with RSA-PSS over SHA-256 by the holder of a given public
 * key. The "signature" member is removed from a deep copy of the response. StableJsonCanonicalizer
 * turns the remaining members into a string, and its UTF-8 bytes are checked against the
 * Base64-decoded signature. The PEM text is stripped of its header, footer and whitespace, then
 * read as an X.509-encoded RSA public key.
 */
package com.gartanix.mswhiteboardsdk.aiconfig;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.PSSParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;

final class AiConfigSignatureVerifier {

    private static final PSSParameterSpec PSS_SHA_256 = new PSSParameterSpec("SHA-256",
            "MGF1", MGF1ParameterSpec.SHA256, 32, 1);
    /**
     * Tried in order; the first name some installed provider supports is used.
     */
    private static final String[] PSS_ALGORITHM_NAMES = {"SHA256withRSA/PSS", "RSASSA-PSS"};

    private AiConfigSignatureVerifier() {
    }

    static boolean verify(JsonObject response, String publicKeyPem) throws Exception {
        // A missing or JSON null signature gives false rather than an exception; a signature that
        // is not a string fails in getAsString instead.
        if (response == null || !response.has("signature")
                || response.get("signature").isJsonNull()) {
            return false;
        }
        String encodedSignature = response.get("signature").getAsString();
        // The signature is removed from a copy, so the caller's object keeps it for any later use.
        JsonObject signedData = response.deepCopy();
        signedData.remove("signature");

        Signature verifier = createPssSignature();
        verifier.initVerify(parsePublicKey(publicKeyPem));
        verifier.setParameter(PSS_SHA_256);
        verifier.update(StableJsonCanonicalizer.canonicalize(signedData)
                .getBytes(StandardCharsets.UTF_8));
        return verifier.verify(Base64.getDecoder().decode(encodedSignature));
    }

    private static Signature createPssSignature() throws NoSuchAlgorithmException {
        NoSuchAlgorithmException lastError = null;
        for (String algorithm : PSS_ALGORITHM_NAMES) {
            try {
                return Signature.getInstance(algorithm);
            } catch (NoSuchAlgorithmException error) {
                lastError = error;
            }
        }
        // Reached only when every name in PSS_ALGORITHM_NAMES was rejected; the last rejection is
        // kept as the cause.
        throw new NoSuchAlgorithmException("No RSA-PSS SHA-256 Signature implementation is available",
                lastError);
    }

    private static PublicKey parsePublicKey(String pem) throws Exception {
        String normalized = pem
                .replace("-----BEGIN PUBLIC KEY-----", "")
                .replace("-----END PUBLIC KEY-----", "")
                .replaceAll("\\s", "");
        byte[] encodedKey = Base64.getDecoder().decode(normalized);
        KeyFactory factory = KeyFactory.getInstance("RSA");
        return factory.generatePublic(new X509EncodedKeySpec(encodedKey));
    }
}
