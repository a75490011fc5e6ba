/*
 * Drives the ClientIntegrity feature through BridgeExample.call as the runtime would, after a
 * start that the integrity gate refuses, and checks each action's callback status and payload. The
 * call helper collects callbacks in a per-test list and insists on exactly one per call. Keys live
 * in the in-memory keystore that each start replaces, so no test sees keys an earlier test made.
 * Challenges and payloads go in as URL-safe unpadded Base64, while keys, certificates and
 * signatures come back in the standard alphabet.
 */
package plus.H5EAA194E.security;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.os.Build;
import android.util.Base64;

import io.dcloud.common.util.JSUtil;

import java.io.ByteArrayInputStream;
import java.security.KeyFactory;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import plus.H5EAA194E.example.BridgeExample;

/** Each job through the bridge, as the runtime calls it, behind the refused integrity gate. */
@RunWith(RobolectricTestRunner.class)
public class ClientIntegrityFeatureTest {
    /**
     * Exactly 40 bytes; the error test below cuts it to its first 31 bytes to get a refusal.
     */
    private static final byte[] CHALLENGE = "a 40-byte challenge from the test server".getBytes();
    /**
     * The raw bytes that signCanonicalPayload signs and that the verifier later checks, unchanged
     * by the Base64 round trip.
     */
    private static final byte[] PAYLOAD = "{\"method\":\"POST\",\"path\":\"/session\",\"n\":1}".getBytes();

    /**
     * Each entry is {callbackId, status, payload}; JUnit builds a new test object for every test,
     * so the list starts empty each time.
     */
    private final List<Object[]> callbacks = new ArrayList<>();

    @Before
    public void startBehindTheGate() {
        // Only the refusal is expected here; each test then calls the feature behind the gate, on
        // the fresh keystore that start installed.
        assertThrows(SecurityException.class, BridgeExample::start);
    }

    /**
     * Builds ["ClientIntegrity", action, args...], so args[0] is the callback id and must be
     * given. It asserts the call produced one new callback carrying that id and the expected
     * status, and returns that callback's payload; e.g. call(OK, "isSupported", "cb") returns the
     * object sent back for "cb".
     */
    private JSONObject call(int expectedStatus, String action, String... args) throws Exception {
        JSONArray call = new JSONArray().put("ClientIntegrity").put(action);
        for (String arg : args) {
            call.put(arg);
        }
        int before = callbacks.size();
        BridgeExample.call((id, status, payload, keep) -> callbacks.add(new Object[]{id, status, payload}), call);
        assertEquals(before + 1, callbacks.size());
        Object[] callback = callbacks.get(before);
        assertEquals(args[0], callback[0]);
        assertEquals(expectedStatus, callback[1]);
        return (JSONObject) callback[2];
    }

    private static String encode(byte[] value) {
        // URL-safe alphabet, no '=' padding and a single line, the form in which every challenge
        // and payload is handed to the feature here.
        return Base64.encodeToString(value, Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
    }

    private static KeyStore keyStore() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        // A KeyStore must be loaded before use; null means no stream, which the in-memory store
        // ignores anyway.
        keyStore.load(null);
        return keyStore;
    }

    @Test
    public void isSupportedAndGetMetadataAnswer() throws Exception {
        assertTrue(call(JSUtil.OK, "isSupported", "cb").getBoolean("supported"));
        JSONObject metadata = call(JSUtil.OK, "getMetadata", "cb");
        assertEquals("cszyjxx-android-tap-20261129-112520-2fdfa4f8", metadata.getString("buildId"));
        // The refused gate leaves the manifest digest empty, and getMetadata passes that empty
        // value on while still reporting support.
        assertEquals("", metadata.getString("manifestDigest"));
        assertTrue(metadata.getBoolean("supported"));
    }

    @Test
    public void createForChallengeAnswersAnAttestedChainForTheKey() throws Exception {
        // After the callback id come the challenge id and the encoded challenge; the reply echoes
        // the id and adds the key's SPKI and its certificate chain.
        JSONObject created = call(JSUtil.OK, "createForChallenge", "cb", "challenge-1", encode(CHALLENGE));
        assertEquals("challenge-1", created.getString("challengeId"));
        byte[] publicKey = Base64.decode(created.getString("publicKeySpki"), Base64.NO_WRAP);
        JSONArray chain = created.getJSONArray("certificateChain");
        // The in-memory keystore issues one self-signed certificate, so the chain has a single
        // entry.
        assertEquals(1, chain.length());
        X509Certificate leaf = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(
                new ByteArrayInputStream(Base64.decode(chain.getString(0), Base64.NO_WRAP)));
        // The leaf certifies the very key reported as publicKeySpki.
        assertArrayEquals(publicKey, leaf.getPublicKey().getEncoded());
        // getExtensionValue returns the DER octet string that wraps the attestation record, so the
        // test searches for the challenge bytes inside it rather than comparing whole values.
        assertTrue(IntegrityAttestationManager.containsBytes(
                leaf.getExtensionValue("1.3.6.1.4.1.11129.2.1.17"), CHALLENGE));
    }

    @Test
    public void signCanonicalPayloadVerifiesWithTheCreatedKey() throws Exception {
        JSONObject created = call(JSUtil.OK, "createForChallenge", "cb", "challenge-1", encode(CHALLENGE));
        // Rebuilds the session public key from its X.509 SPKI encoding, so the signature is
        // checked independently of the keystore.
        PublicKey publicKey = KeyFactory.getInstance("EC").generatePublic(new X509EncodedKeySpec(
                Base64.decode(created.getString("publicKeySpki"), Base64.NO_WRAP)));
        String signature = call(JSUtil.OK, "signCanonicalPayload", "cb", "challenge-1", encode(PAYLOAD))
                .getString("signature");
        // The signature verifies as ECDSA over SHA-256 of PAYLOAD itself, so the feature signs
        // exactly the given bytes with no extra framing.
        Signature verifier = Signature.getInstance("SHA256withECDSA");
        verifier.initVerify(publicKey);
        verifier.update(PAYLOAD);
        assertTrue(verifier.verify(Base64.decode(signature, Base64.NO_WRAP)));
    }

    @Test
    public void retainKeepsOnlyThatSessionKey() throws Exception {
        // Two session keys now exist; retaining an unknown id answers false and, as the next sign
        // shows, leaves challenge-2 usable.
        call(JSUtil.OK, "createForChallenge", "cb", "challenge-1", encode(CHALLENGE));
        call(JSUtil.OK, "createForChallenge", "cb", "challenge-2", encode(CHALLENGE));
        assertFalse(call(JSUtil.OK, "retainForChallenge", "cb", "unknown").getBoolean("retained"));
        call(JSUtil.OK, "signCanonicalPayload", "cb", "challenge-2", encode(PAYLOAD));

        // Retaining challenge-1 keeps that key and drops the other session key, so challenge-2
        // then fails to sign, while the package signer's alias, outside the session keys,
        // survives.
        assertTrue(call(JSUtil.OK, "retainForChallenge", "cb", "challenge-1").getBoolean("retained"));
        call(JSUtil.OK, "signCanonicalPayload", "cb", "challenge-1", encode(PAYLOAD));
        assertEquals("KEY_SIGN_FAILED", call(JSUtil.ERROR, "signCanonicalPayload", "cb", "challenge-2",
                encode(PAYLOAD)).getString("errorCode"));
        assertTrue(keyStore().containsAlias(BridgeExample.SIGNER_ALIAS));
    }

    @Test
    public void clearRemovesTheKey() throws Exception {
        call(JSUtil.OK, "createForChallenge", "cb", "challenge-1", encode(CHALLENGE));
        // An id containing a space is not an accepted challenge id; clearing it answers cleared
        // false rather than an error.
        assertFalse(call(JSUtil.OK, "clearForChallenge", "cb", "bad id").getBoolean("cleared"));
        assertTrue(call(JSUtil.OK, "clearForChallenge", "cb", "challenge-1").getBoolean("cleared"));
        // Once a key is cleared, signing with its id fails as KEY_SIGN_FAILED, and the error
        // payload still reports the feature as supported.
        JSONObject error = call(JSUtil.ERROR, "signCanonicalPayload", "cb", "challenge-1", encode(PAYLOAD));
        assertEquals("KEY_SIGN_FAILED", error.getString("errorCode"));
        assertTrue(error.getBoolean("supported"));
    }

    @Test
    public void errorsAnswerTheirCodeAndNoCallbackIdAnswersNothing() throws Exception {
        // The same malformed id on create is reported as an input error.
        assertEquals("CHALLENGE_INPUT_INVALID", call(JSUtil.ERROR, "createForChallenge", "cb", "bad id",
                encode(CHALLENGE)).getString("errorCode"));
        // A 31-byte challenge gets NATIVE_OPERATION_FAILED rather than the input error.
        assertEquals("NATIVE_OPERATION_FAILED", call(JSUtil.ERROR, "createForChallenge", "cb", "challenge-1",
                encode(Arrays.copyOf(CHALLENGE, 31))).getString("errorCode"));
        // A blank callback id gets no callback at all, so the list keeps only the two callbacks
        // from the calls above.
        BridgeExample.call((id, status, payload, keep) -> callbacks.add(new Object[]{id}),
                new JSONArray().put("ClientIntegrity").put("createForChallenge").put(" ").put("bad id"));
        assertEquals(2, callbacks.size());
    }

    @Test
    public void olderThanAndroid7IsUnsupported() throws Exception {
        int sdk = Build.VERSION.SDK_INT;
        // SDK 23 is below Android 7; isSupported then answers false, and create fails with
        // UNSUPPORTED_API and supported false.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.M);
        try {
            assertFalse(call(JSUtil.OK, "isSupported", "cb").getBoolean("supported"));
            JSONObject error = call(JSUtil.ERROR, "createForChallenge", "cb", "challenge-1", encode(CHALLENGE));
            assertEquals("UNSUPPORTED_API", error.getString("errorCode"));
            assertFalse(error.getBoolean("supported"));
        } finally {
            // SDK_INT is static and would otherwise outlive this test, so it is restored even when
            // an assertion fails.
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
    }

    @Test
    public void onlyP256KeysPassTheCurveCheck() throws Exception {
        // BouncyCastle keys let both curves be checked without the keystore.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", new BouncyCastleProvider());
        generator.initialize(new ECGenParameterSpec("secp256r1"));
        PublicKey p256 = generator.generateKeyPair().getPublic();
        generator.initialize(new ECGenParameterSpec("secp384r1"));
        PublicKey p384 = generator.generateKeyPair().getPublic();
        assertTrue(IntegrityAttestationManager.isP256Curve(p256));
        assertTrue(IntegrityAttestationManager.isNistP256PublicKey(p256));
        // A P-384 key fails the NIST P-256 check.
        assertFalse(IntegrityAttestationManager.isNistP256PublicKey(p384));
    }
}
