/*
 * Creates, uses and clears per-challenge EC signing keys in the Android Keystore, returning the
 * public key and, when available, a Base64 attestation certificate chain. createForChallenge
 * validates its input, derives a keystore alias from a SHA-256 digest of the challenge ID, and
 * replaces any key already stored under that alias. It tries an attested key first and falls back
 * to a plain P-256 key with an empty chain. signCanonicalPayload later looks up the same derived
 * alias and signs with SHA256withECDSA, so a challenge ID must pass through createForChallenge
 * before it can sign. Every session alias shares one prefix, which lets retainForChallenge and
 * clearAllSessionKeys sweep the other keys.
 */
package plus.H5EAA194E.security;

import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

/**
 * Holds only static members and nested types, so the keystore entries under the derived aliases
 * are the only state shared between calls.
 */
public final class IntegrityAttestationManager {
    /**
     * These public codes are stored in AttestationException.errorCode, so callers can branch on
     * the kind of failure without parsing messages.
     */
    public static final String ERROR_UNSUPPORTED_API = "UNSUPPORTED_API";
    public static final String ERROR_CHALLENGE_INPUT_INVALID = "CHALLENGE_INPUT_INVALID";
    public static final String ERROR_KEY_GENERATION_FAILED = "KEY_GENERATION_FAILED";
    public static final String ERROR_KEYSTORE_OPERATION_FAILED = "KEYSTORE_OPERATION_FAILED";
    public static final String ERROR_KEY_MATERIAL_INVALID = "KEY_MATERIAL_INVALID";
    public static final String ERROR_KEY_SIGN_FAILED = "KEY_SIGN_FAILED";
    public static final String ERROR_KEY_ALIAS_DERIVATION_FAILED = "KEY_ALIAS_DERIVATION_FAILED";
    /**
     * hasAttestationExtension checks the leaf certificate for this extension, and
     * createForChallenge reports a chain only when it is present.
     */
    private static final String ATTESTATION_EXTENSION_OID = "1.3.6.1.4.1.11129.2.1.17";
    /**
     * deriveAlias puts this prefix on every alias it builds, and deleteSessionKeysExcept treats
     * any keystore alias starting with it as a session key to sweep, so changing it would leave
     * existing keys behind.
     */
    private static final String KEY_ALIAS_PREFIX = "cszyjxx.integrity.attestation.";
    public static final String SIGNATURE_ALGORITHM = "SHA256withECDSA";
    /**
     * Upper bound for signCanonicalPayload input: 16384 bytes passes, 16385 is rejected, and an
     * empty payload is allowed.
     */
    private static final int MAX_CHALLENGE_SIGN_PAYLOAD_BYTES = 16384;
    /**
     * An ID is 1 to 128 letters, digits, dots, underscores or hyphens; matches() needs the whole
     * string to fit, so "a b" fails on the space.
     */
    public static final Pattern ID_PATTERN = Pattern.compile("[A-Za-z0-9._-]{1,128}");
    // DER encoding of the secp256r1 curve OID
    public static final byte[] SECP256R1_CURVE_OID = new byte[]{0x06, 0x08, 0x2A, (byte) 0x86, 0x48, (byte) 0xCE, 0x3D, 0x03, 0x01, 0x07};
    // NIST P-256 domain parameters
    public static final BigInteger CURVE_P = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
    /**
     * isP256Curve compares each of these constants with the key's parameters, and it also requires
     * a cofactor of 1.
     */
    public static final BigInteger CURVE_A = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16);
    public static final BigInteger CURVE_B = new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
    public static final BigInteger GENERATOR_X = new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16);
    public static final BigInteger GENERATOR_Y = new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16);
    public static final BigInteger CURVE_ORDER = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);

    /**
     * createForChallenge, signCanonicalPayload and the clear and retain helpers check this API 24
     * floor before touching the keystore.
     */
    public static boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N;
    }

    /**
     * Carries one of the ERROR_ codes; the constructors that take only a message use
     * "NATIVE_OPERATION_FAILED" instead.
     */
    public static final class AttestationException extends Exception {
        public final String errorCode;

        public AttestationException(String message) {
            this("NATIVE_OPERATION_FAILED", message);
        }

        public AttestationException(String message, Throwable cause) {
            this("NATIVE_OPERATION_FAILED", message, cause);
        }

        /**
         * The two-string overload takes the code first, while the one-argument form takes only a
         * message.
         */
        public AttestationException(String errorCode, String message) {
            super(message);
            this.errorCode = errorCode;
        }

        public AttestationException(String errorCode, String message, Throwable cause) {
            super(message, cause);
            this.errorCode = errorCode;
        }

        public String getErrorCode() {
            return errorCode;
        }
    }

    /**
     * Result of createForChallenge: the challenge ID, the encoded public key in Base64, and the
     * leaf-first certificate chain, which is empty when attestation was not available.
     */
    public static final class AttestationMaterial {
        public final String challengeId;
        public final String publicKeyBase64;
        public final List<String> certificateChainBase64;

        private AttestationMaterial(
            String challengeId,
            String publicKeyBase64,
            List<String> certificateChainBase64
        ) {
            this.challengeId = challengeId;
            this.publicKeyBase64 = publicKeyBase64;
            // The list is copied and then wrapped, so later changes to the caller's list do not
            // show through and the field cannot be modified.
            this.certificateChainBase64 = Collections.unmodifiableList(new ArrayList<String>(certificateChainBase64));
        }

        public String getChallengeId() { return challengeId; }
        public String getPublicKeyBase64() { return publicKeyBase64; }
        public List<String> getCertificateChainBase64() { return certificateChainBase64; }
    }

    /**
     * Null-safe form of the ID check: a null ID gives false instead of throwing.
     */
    public static boolean isValidChallengeId(String challengeId) {
        return challengeId != null && ID_PATTERN.matcher(challengeId).matches();
    }

    public static void validateChallengeId(String challengeId) throws AttestationException {
        if (!isValidChallengeId(challengeId)) {
            throw new AttestationException(ERROR_CHALLENGE_INPUT_INVALID, "Challenge ID is invalid.");
        }
    }

    public static void ensureSupported() throws AttestationException {
        if (!isSupported()) {
            throw new AttestationException(
                ERROR_UNSUPPORTED_API,
                "Android Key Attestation requires Android 7.0 or later.");
        }
    }

    /**
     * Challenge bytes must be 32 to 512 long inclusive. After the ID is checked, a null challenge
     * or one of 31 or 513 bytes is rejected with CHALLENGE_INPUT_INVALID.
     */
    public static void validateChallenge(String challengeId, byte[] challenge) throws AttestationException {
        validateChallengeId(challengeId);
        if (challenge == null || challenge.length < 32 || challenge.length > 512) {
            throw new AttestationException(ERROR_CHALLENGE_INPUT_INVALID, "Challenge length is invalid.");
        }
    }

    /**
     * load(null) must run before the Android keystore can be queried. Its IOException is wrapped
     * in KeyStoreException, so callers only need to catch GeneralSecurityException subtypes.
     */
    public static KeyStore loadKeyStore() throws KeyStoreException, NoSuchAlgorithmException, CertificateException {
        try {
            KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
            keyStore.load(null);
            return keyStore;
        } catch (IOException exception) {
            throw new KeyStoreException("Unable to load Android Keystore.", exception);
        }
    }

    /**
     * The alias is the prefix followed by the SHA-256 of the UTF-8 ID in uppercase hex. The 32
     * digest bytes become 64 characters, so every ID maps to an alias of fixed length. Callers
     * pass an ID they have already validated as non-null.
     */
    public static String deriveAlias(String challengeId) throws AttestationException {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                .digest(challengeId.getBytes(StandardCharsets.UTF_8));
            StringBuilder alias = new StringBuilder(KEY_ALIAS_PREFIX.length() + digest.length * 2);
            alias.append(KEY_ALIAS_PREFIX);
            for (byte item : digest) {
                // Masking with 0xFF turns a negative byte such as -1 into 255, printed as "FF"
                // rather than a sign-extended value; Locale.ROOT keeps the digits ASCII.
                alias.append(String.format(Locale.ROOT, "%02X", item & 0xFF));
            }
            return alias.toString();
        } catch (GeneralSecurityException exception) {
            throw new AttestationException(
                ERROR_KEY_ALIAS_DERIVATION_FAILED,
                "Unable to derive the session key alias.",
                exception);
        }
    }

    /**
     * Guards the fallback key in createForChallenge, where no certificate chain is checked; a null
     * pair also fails.
     */
    public static void validateKeyPair(KeyPair keyPair) throws AttestationException {
        if (keyPair == null || !isNistP256PublicKey(keyPair.getPublic())) {
            throw new AttestationException(
                ERROR_KEY_MATERIAL_INVALID,
                "Android Keystore did not create a NIST P-256 key.");
        }
    }

    /**
     * Accepts a chain of 1 to 8 certificates whose first certificate holds the same encoded public
     * key as the pair, and requires the pair to match the P-256 parameters exactly. Any other case
     * throws, which createForChallenge treats as attestation being unavailable.
     */
    public static Certificate[] validateAttestationChain(
            KeyStore keyStore,
            String alias,
            KeyPair keyPair
    ) throws GeneralSecurityException {
        Certificate[] chain = keyStore.getCertificateChain(alias);
        if (chain == null || chain.length == 0 || chain.length > 8
                || !isP256Curve(keyPair.getPublic())) {
            throw new GeneralSecurityException("Invalid Android Key Attestation material.");
        }
        byte[] pairKey = keyPair.getPublic().getEncoded();
        byte[] chainKey = chain[0].getPublicKey().getEncoded();
        if (!Arrays.equals(pairKey, chainKey)) {
            throw new GeneralSecurityException("Attestation key and certificate do not match.");
        }
        return chain;
    }

    /**
     * Creates a signing-only EC P-256 key under the alias, with SHA-256 digests and no user
     * authentication. When includeChallenge is false the challenge array is never read, so null is
     * acceptable there.
     */
    public static KeyPair generateAttestedKeyPair(
            String alias,
            byte[] attestationChallenge,
            boolean includeChallenge
    ) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException {
        KeyPairGenerator generator = KeyPairGenerator.getInstance(
            KeyProperties.KEY_ALGORITHM_EC,
            "AndroidKeyStore");
        KeyGenParameterSpec.Builder builder = new KeyGenParameterSpec.Builder(
            alias,
            KeyProperties.PURPOSE_SIGN)
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
            .setUserAuthenticationRequired(false);
        if (includeChallenge) {
            // The copy keeps later changes to the caller's array out of the key spec.
            builder.setAttestationChallenge(Arrays.copyOf(attestationChallenge, attestationChallenge.length));
        }
        generator.initialize(builder.build());
        return generator.generateKeyPair();
    }

    /**
     * Meant for cleanup paths: swallowing the keystore error lets the caller report the failure
     * that triggered the cleanup instead.
     */
    public static void deleteEntryQuietly(KeyStore keyStore, String alias) {
        try {
            deleteAliasIfPresent(keyStore, alias);
        } catch (GeneralSecurityException ignored) {
            return;
        }
    }

    /**
     * The containsAlias check makes an absent alias a no-op, so the code never depends on how
     * deleteEntry treats a missing entry.
     */
    public static void deleteAliasIfPresent(KeyStore keyStore, String alias) throws KeyStoreException {
        if (keyStore.containsAlias(alias)) {
            keyStore.deleteEntry(alias);
        }
    }

    /**
     * A null retainedAlias equals no alias, so every prefixed key is deleted; aliases without the
     * prefix are never touched.
     */
    public static void deleteSessionKeysExcept(
            KeyStore keyStore,
            String retainedAlias
    ) throws KeyStoreException {
        // Aliases are collected first and deleted afterwards, so no entry is removed while the
        // enumeration is still being walked.
        List<String> aliases = new ArrayList<String>();
        Enumeration<String> storedAliases = keyStore.aliases();
        while (storedAliases.hasMoreElements()) {
            String alias = storedAliases.nextElement();
            if (alias.startsWith(KEY_ALIAS_PREFIX)
                    && !alias.equals(retainedAlias)) {
                aliases.add(alias);
            }
        }
        for (String alias : aliases) {
            keyStore.deleteEntry(alias);
        }
    }

    /**
     * A certificate that is not X.509 counts as lacking the extension.
     */
    public static boolean hasAttestationExtension(Certificate certificate) {
        return certificate instanceof X509Certificate
            && ((X509Certificate) certificate).getExtensionValue(ATTESTATION_EXTENSION_OID) != null;
    }

    /**
     * Keeps the chain order and encodes each certificate's encoded form as Base64 without line
     * breaks.
     */
    public static List<String> encodeCertificateChain(
            Certificate[] chain
    ) throws CertificateEncodingException {
        List<String> encoded = new ArrayList<String>();
        for (Certificate certificate : chain) {
            encoded.add(Base64.encodeToString(certificate.getEncoded(), Base64.NO_WRAP));
        }
        return encoded;
    }

    /**
     * Returns false on older API levels or after any keystore error; otherwise true once all
     * prefixed keys are gone, including when there were none.
     */
    public static boolean clearAllSessionKeys() {
        if (!isSupported()) return false;
        try {
            deleteSessionKeysExcept(loadKeyStore(), null);
            return true;
        } catch (GeneralSecurityException ignored) {
            return false;
        }
    }

    /**
     * Keeps only this challenge's key. If that key is absent it returns false and deletes nothing,
     * so an unknown ID cannot wipe the other sessions.
     */
    public static boolean retainForChallenge(String challengeId) {
        if (!isSupported() || !isValidChallengeId(challengeId)) return false;
        try {
            KeyStore keyStore = loadKeyStore();
            String alias = deriveAlias(challengeId);
            if (!keyStore.containsAlias(alias)) return false;
            deleteSessionKeysExcept(keyStore, alias);
            return true;
        } catch (GeneralSecurityException | AttestationException ignored) {
            return false;
        }
    }

    /**
     * Returns true whether or not a key existed, and false only for an unsupported API level, an
     * invalid ID or a keystore error.
     */
    public static boolean clearForChallenge(String challengeId) {
        if (!isSupported() || !isValidChallengeId(challengeId)) return false;
        try {
            KeyStore keyStore = loadKeyStore();
            deleteAliasIfPresent(keyStore, deriveAlias(challengeId));
            return true;
        } catch (GeneralSecurityException | AttestationException ignored) {
            return false;
        }
    }

    public static AttestationMaterial createForChallenge(String challengeId, byte[] challenge)
            throws AttestationException {
        // Input is checked before API support, so malformed input reports CHALLENGE_INPUT_INVALID
        // even on older devices.
        validateChallenge(challengeId, challenge);
        ensureSupported();
        String alias = deriveAlias(challengeId);
        KeyStore keyStore = null;
        try {
            keyStore = loadKeyStore();
            // Removing any earlier key under this alias means each call produces a fresh key pair
            // for the challenge.
            deleteAliasIfPresent(keyStore, alias);
            KeyPair keyPair;
            List<String> certificateChain = Collections.emptyList();
            try {
                keyPair = generateAttestedKeyPair(alias, challenge, true);
                Certificate[] chain = validateAttestationChain(keyStore, alias, keyPair);
                // When the leaf lacks the attestation extension, the key is kept but the chain
                // stays empty, so the caller gets a public key with no chain.
                if (hasAttestationExtension(chain[0])) {
                    certificateChain = encodeCertificateChain(chain);
                }
            } catch (GeneralSecurityException | RuntimeException exception) {
                // Attestation failed: fall back to a plain key without a certificate chain.
                deleteEntryQuietly(keyStore, alias);
                try {
                    // The retry creates a plain key under the same alias, guarded only by the
                    // P-256 check. A second failure removes the alias and reports
                    // KEY_GENERATION_FAILED.
                    keyPair = generateAttestedKeyPair(alias, challenge, false);
                    validateKeyPair(keyPair);
                } catch (GeneralSecurityException | RuntimeException fallbackException) {
                    deleteEntryQuietly(keyStore, alias);
                    throw new AttestationException(
                        ERROR_KEY_GENERATION_FAILED,
                        "Unable to generate Android Keystore session key.",
                        fallbackException);
                }
            }
            return new AttestationMaterial(
                challengeId,
                Base64.encodeToString(keyPair.getPublic().getEncoded(), Base64.NO_WRAP),
                certificateChain);
        } catch (AttestationException exception) {
            // The outer handlers repeat the cleanup so that a failure anywhere after the keystore
            // loads leaves no key under the alias. keyStore is still null only when loading itself
            // failed.
            if (keyStore != null) deleteEntryQuietly(keyStore, alias);
            throw exception;
        } catch (GeneralSecurityException exception) {
            if (keyStore != null) deleteEntryQuietly(keyStore, alias);
            throw new AttestationException(
                ERROR_KEYSTORE_OPERATION_FAILED,
                "Unable to access Android Keystore.",
                exception);
        } catch (RuntimeException exception) {
            // Unchecked errors from the outer steps, such as encoding the public key, are reported
            // as KEY_GENERATION_FAILED.
            if (keyStore != null) deleteEntryQuietly(keyStore, alias);
            throw new AttestationException(
                ERROR_KEY_GENERATION_FAILED,
                "Unable to generate Android Keystore session key.",
                exception);
        }
    }

    /**
     * Signs with the key that createForChallenge stored under the derived alias. Payload size is
     * checked before the ID, so an oversized payload reports CHALLENGE_INPUT_INVALID whatever the
     * ID is.
     */
    public static String signCanonicalPayload(String challengeId, byte[] canonicalPayload)
            throws AttestationException {
        if (canonicalPayload == null || canonicalPayload.length > MAX_CHALLENGE_SIGN_PAYLOAD_BYTES) {
            throw new AttestationException(
                ERROR_CHALLENGE_INPUT_INVALID,
                "Canonical payload is invalid.");
        }
        validateChallengeId(challengeId);
        ensureSupported();
        try {
            KeyStore keyStore = loadKeyStore();
            String alias = deriveAlias(challengeId);
            // getKey gives null when the alias is absent, which fails the instanceof check, so a
            // cleared or never-created challenge ends as KEY_SIGN_FAILED.
            Key privateKey = keyStore.getKey(alias, null);
            if (!(privateKey instanceof PrivateKey)
                    || !KeyProperties.KEY_ALGORITHM_EC.equalsIgnoreCase(privateKey.getAlgorithm())) {
                throw new GeneralSecurityException("Attestation key is unavailable.");
            }
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initSign((PrivateKey) privateKey);
            signature.update(canonicalPayload);
            // The raw signature bytes are returned as Base64 without line breaks.
            return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
        } catch (GeneralSecurityException exception) {
            throw new AttestationException(
                ERROR_KEY_SIGN_FAILED,
                "Unable to sign the canonical request payload.",
                exception);
        }
    }

    /**
     * Naive substring search: for 10 bytes of data and a 3-byte needle, start offsets 0 through 7
     * are tried. An empty needle returns false rather than matching.
     */
    public static boolean containsBytes(byte[] data, byte[] needle) {
        if (data == null || needle == null || needle.length == 0
            || data.length < needle.length) {
            return false;
        }
        for (int offset = 0; offset <= data.length - needle.length; offset++) {
            boolean matched = true;
            for (int index = 0; index < needle.length; index++) {
                if (data[offset + index] != needle[index]) {
                    matched = false;
                    break;
                }
            }
            if (matched) {
                return true;
            }
        }
        return false;
    }

    // Looks for an uncompressed EC point (0x04 followed by 64 bytes) that is not all zeros.
    public static boolean containsNonZeroEcPoint(byte[] encoded) {
        // The outer bound keeps offset + 64 inside the array; for example, a length of 91 tries
        // offsets 0 through 26.
        if (encoded == null || encoded.length < 65) {
            return false;
        }
        for (int offset = 0; offset <= encoded.length - 65; offset++) {
            if (encoded[offset] != 0x04) {
                continue;
            }
            boolean allZero = true;
            for (int index = 1; index <= 64; index++) {
                if (encoded[offset + index] != 0) {
                    allZero = false;
                    break;
                }
            }
            // Any 0x04 byte followed by at least one non-zero byte within the next 64 counts as a
            // match; the key structure is not parsed.
            if (!allZero) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts an EC key that matches the P-256 parameters exactly. Failing that, it accepts one
     * whose encoding is 1 to 512 bytes long and contains both the curve OID bytes and a non-zero
     * point.
     */
    public static boolean isNistP256PublicKey(PublicKey publicKey) {
        if (publicKey instanceof ECPublicKey
                && KeyProperties.KEY_ALGORITHM_EC.equalsIgnoreCase(publicKey.getAlgorithm())) {
            if (isP256Curve(publicKey)) {
                return true;
            }
            byte[] encoded = publicKey.getEncoded();
            if (encoded == null || encoded.length == 0 || encoded.length > 512
                    || !containsBytes(encoded, SECP256R1_CURVE_OID)) {
                return false;
            }
            return containsNonZeroEcPoint(encoded);
        }
        return false;
    }

    /**
     * Returns false for a non-EC key or a curve over a non-prime field. Otherwise the prime,
     * coefficients, generator coordinates and order must all equal the constants above.
     */
    public static boolean isP256Curve(PublicKey publicKey) {
        if (!(publicKey instanceof ECPublicKey)) {
            return false;
        }
        ECParameterSpec spec = ((ECPublicKey) publicKey).getParams();
        if (!(spec.getCurve().getField() instanceof ECFieldFp)) {
            return false;
        }
        ECFieldFp field = (ECFieldFp) spec.getCurve().getField();
        return CURVE_P.equals(field.getP())
            && CURVE_A.equals(spec.getCurve().getA())
            && CURVE_B.equals(spec.getCurve().getB())
            && GENERATOR_X.equals(spec.getGenerator().getAffineX())
            && GENERATOR_Y.equals(spec.getGenerator().getAffineY())
            && CURVE_ORDER.equals(spec.getOrder())
            && spec.getCofactor() == 1;
    }
}
