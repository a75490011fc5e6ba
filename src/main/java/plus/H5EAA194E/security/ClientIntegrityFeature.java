/*
 * Exposes the attestation manager to the web layer as callback-style bridge methods, where
 * argument 0 is the callback id and later arguments are the method's parameters. Each handler
 * reads and checks its string arguments, calls IntegrityAttestationManager, and answers through
 * reportSuccess. Any exception goes to reportError, which sends only a checked error code and the
 * support flag. Binary inputs arrive as URL-safe unpadded Base64 and are length-checked by
 * decodeChallenge before decoding.
 */
package plus.H5EAA194E.security;

import android.util.Base64;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import plus.H5EAA194E.SecurityApplication;

public final class ClientIntegrityFeature extends StandardFeature {
    /**
     * Reported by getMetadata; it is the same string SecurityApplication requires as buildId in
     * the signed manifest.
     */
    private static final String BUILD_ID = "cszyjxx-android-tap-20261129-112520-2fdfa4f8";

    public static String getCallbackId(JSONArray args) {
        return getStringArgument(args, 0);
    }

    /**
     * Bounds the encoded length before decoding: 43 characters carry 258 bits, so 32 bytes, and
     * 684 characters carry 4104 bits, so 513 bytes.
     */
    public static byte[] decodeChallenge(String encoded) {
        if (encoded.length() < 43 || encoded.length() > 684) {
            throw new IllegalArgumentException("encoded challenge is invalid");
        }
        return Base64.decode(encoded, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    /**
     * Only an AttestationException's code is kept, and only if it is 1 to 64 uppercase letters,
     * digits or underscores; anything else, including a null code, becomes
     * NATIVE_OPERATION_FAILED, so exception messages never reach the page.
     */
    public static JSONObject buildErrorPayload(Exception exception) throws JSONException {
        String errorCode = "NATIVE_OPERATION_FAILED";
        if (exception instanceof IntegrityAttestationManager.AttestationException) {
            errorCode = ((IntegrityAttestationManager.AttestationException) exception).getErrorCode();
        }
        if (errorCode == null || !errorCode.matches("[A-Z0-9_]{1,64}")) {
            errorCode = "NATIVE_OPERATION_FAILED";
        }
        return new JSONObject()
                .put("errorCode", errorCode)
                .put("supported", IntegrityAttestationManager.isSupported());
    }

    /**
     * The callback id is read inside the try, so a call without a usable argument 0 gets no
     * callback at all, and failures while sending are dropped.
     */
    public static void reportError(IWebview webView, JSONArray args, Exception exception) {
        try {
            JSUtil.execCallback(webView, getCallbackId(args), buildErrorPayload(exception), JSUtil.ERROR, false);
        } catch (Exception ignored) {
            // Failures while reporting the error are ignored.
        }
    }

    /**
     * Rejects a null array, an index past the end, a missing value or whitespace-only text, and
     * returns the value trimmed; the exception thrown reaches reportError as the generic code.
     */
    public static String getStringArgument(JSONArray args, int index) {
        if (args == null || index >= args.length()) {
            throw new IllegalArgumentException("missing argument");
        }
        String value = args.optString(index, null);
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException("argument is empty");
        }
        return value.trim();
    }

    /**
     * Not guarded here; an exception propagates to the calling handler's catch, which then sends
     * an error callback instead.
     */
    public static void reportSuccess(IWebview webView, JSONArray args, JSONObject payload) {
        JSUtil.execCallback(webView, getCallbackId(args), payload, JSUtil.OK, false);
    }

    @SuppressWarnings("unused")
    public void clearForChallenge(IWebview webView, JSONArray args) {
        try {
            String credentialId = getStringArgument(args, 1);
            boolean cleared = IntegrityAttestationManager.clearForChallenge(credentialId);
            reportSuccess(webView, args, new JSONObject().put("cleared", cleared));
        } catch (Exception exception) {
            reportError(webView, args, exception);
        }
    }

    @SuppressWarnings("unused")
    public void createForChallenge(IWebview webView, JSONArray args) {
        try {
            String challengeId = getStringArgument(args, 1);
            String encodedChallenge = getStringArgument(args, 2);
            IntegrityAttestationManager.AttestationMaterial material = IntegrityAttestationManager
                    .createForChallenge(challengeId, decodeChallenge(encodedChallenge));
            reportSuccess(webView, args, new JSONObject()
                    .put("challengeId", material.getChallengeId())
                    .put("publicKeySpki", material.getPublicKeyBase64())
                    .put("certificateChain", new JSONArray(material.getCertificateChainBase64()))
                    .put("supported", true));
        } catch (Exception exception) {
            reportError(webView, args, exception);
        }
    }

    @SuppressWarnings("unused")
    public void getMetadata(IWebview webView, JSONArray args) {
        try {
            reportSuccess(webView, args, new JSONObject()
                    .put("buildId", BUILD_ID)
                    .put("manifestDigest", SecurityApplication.getResourceManifestDigest())
                    .put("supported", IntegrityAttestationManager.isSupported()));
        } catch (Exception exception) {
            reportError(webView, args, exception);
        }
    }

    @SuppressWarnings("unused")
    public void isSupported(IWebview webView, JSONArray args) {
        try {
            reportSuccess(webView, args, new JSONObject()
                    .put("supported", IntegrityAttestationManager.isSupported()));
        } catch (Exception exception) {
            reportError(webView, args, exception);
        }
    }

    @SuppressWarnings("unused")
    public void retainForChallenge(IWebview webView, JSONArray args) {
        try {
            String credentialId = getStringArgument(args, 1);
            boolean retained = IntegrityAttestationManager.retainForChallenge(credentialId);
            reportSuccess(webView, args, new JSONObject().put("retained", retained));
        } catch (Exception exception) {
            reportError(webView, args, exception);
        }
    }

    @SuppressWarnings("unused")
    public void signCanonicalPayload(IWebview webView, JSONArray args) {
        try {
            String credentialId = getStringArgument(args, 1);
            String encodedPayload = getStringArgument(args, 2);
            // The canonical payload uses the same decoder and length bounds as challenges.
            byte[] canonicalPayload = decodeChallenge(encodedPayload);
            String signature = IntegrityAttestationManager
                    .signCanonicalPayload(credentialId, canonicalPayload);
            reportSuccess(webView, args, new JSONObject()
                    .put("signature", signature));
        } catch (Exception exception) {
            reportError(webView, args, exception);
        }
    }
}
