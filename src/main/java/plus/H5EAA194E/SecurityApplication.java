/*
 * Checks at startup that the installed package is signed by a certificate with a fixed SHA-256
 * fingerprint and that the bundled web resources match a signed manifest, and throws to stop the
 * app if either check fails. onCreate runs the certificate check first and the manifest check
 * second. Only after both pass does it store the manifest hash in a static field and call the base
 * application's onCreate. The manifest check verifies an ECDSA P-256 signature over the raw
 * manifest bytes, then compares its header fields with constants, its path list with the asset
 * tree, and each listed SHA-256 with the asset's real hash.
 */
package plus.H5EAA194E;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.AssetManager;
import android.os.Build;
import android.util.Base64;

import io.dcloud.application.DCloudApplication;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.ECPublicKey;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

import plus.H5EAA194E.security.IntegrityAttestationManager;

public class SecurityApplication extends DCloudApplication {
    /**
     * Matched against the SHA-256 of each signer certificate after normalizeDigest, so colons or
     * lower case in this value would still compare equal.
     */
    private static final String OFFICIAL_SIGNING_CERTIFICATE_SHA256 = "FEA1795BF7123A413D2FF11E1116543151287A698959F490CE7EF8171EB4873D";
    private static final String RESOURCE_MANIFEST_PATH = "integrity/H5EAA194E/resource-manifest.json";
    private static final String RESOURCE_MANIFEST_SIGNATURE_PATH = "integrity/H5EAA194E/resource-manifest.sig";
    /**
     * Asset directory whose whole tree must match the manifest's file list; manifest paths are
     * relative to it.
     */
    private static final String WGT_RESOURCE_PREFIX = "apps/H5EAA194E";
    private static final String APP_ID = "H5EAA194E";
    private static final String BUILD_ID = "cszyjxx-android-tap-20261129-112520-2fdfa4f8";
    private static final String RESOURCE_SIGNING_KEY_ID = "cszyjxx-resource-19941208-v1";
    private static final int RESOURCE_MANIFEST_SCHEMA_VERSION = 1;
    private static final int HASH_BUFFER_SIZE = 8192;
    /**
     * X.509 SubjectPublicKeyInfo encoding; getResourceSigningPublicKey rejects it unless its curve
     * parameters equal the P-256 constants below.
     */
    private static final String RESOURCE_SIGNING_PUBLIC_KEY_BASE64 = "MFkwEwYHKoZIzj0CAQYIKoZIzj0DAQcDQgAETifRRprIIW1qP10Ax3daMmPVGbUpJJRGpQ+vAkUvMNUotsYbIwUQyJAvPJ7GlUD2nyzRfkfi3tHL8bSRyPVnOg==";
    private static final BigInteger NIST_P256_FIELD_PRIME = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFF", 16);
    private static final BigInteger NIST_P256_A = new BigInteger("FFFFFFFF00000001000000000000000000000000FFFFFFFFFFFFFFFFFFFFFFFC", 16);
    private static final BigInteger NIST_P256_B = new BigInteger("5AC635D8AA3A93E7B3EBBD55769886BC651D06B0CC53B0F63BCE3C3E27D2604B", 16);
    private static final BigInteger NIST_P256_GENERATOR_X = new BigInteger("6B17D1F2E12C4247F8BCE6E563A440F277037D812DEB33A0F4A13945D898C296", 16);
    private static final BigInteger NIST_P256_GENERATOR_Y = new BigInteger("4FE342E2FE1A7F9B8EE7EB4A7C0F9E162BCE33576B315ECECBB6406837BF51F5", 16);
    private static final BigInteger NIST_P256_ORDER = new BigInteger("FFFFFFFF00000000FFFFFFFFFFFFFFFFBCE6FAADA7179E84F3B9CAC2FC632551", 16);
    /**
     * Stays empty until onCreate has passed both checks; volatile so threads reading it through
     * getResourceManifestDigest see the value written during startup.
     */
    private static volatile String resourceManifestDigest = "";

    /**
     * Streams the asset through SHA-256 in HASH_BUFFER_SIZE chunks and returns 64 uppercase hex
     * characters, the only form isSha256 accepts in the manifest.
     */
    private String calculateAssetSha256(String path)
            throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance("SHA-256");
        try (InputStream input = getAssets().open(path)) {
            byte[] buffer = new byte[HASH_BUFFER_SIZE];
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        return toUpperHex(digest.digest());
    }

    /**
     * Any read or digest failure yields an empty string instead of an exception.
     */
    private String calculateAssetSha256Quiet(String path) {
        try {
            return calculateAssetSha256(path);
        } catch (IOException | GeneralSecurityException ignored) {
            return "";
        }
    }

    private String calculateSha256(byte[] value) throws NoSuchAlgorithmException {
        return toUpperHex(MessageDigest.getInstance("SHA-256").digest(value));
    }

    /**
     * Throws for an empty key, a leading slash, any "..", or a repeated key, so entries such as
     * "a/../b" or "/index.html" fail the whole manifest through the caller's JSONException catch.
     */
    private Set<String> getManifestPaths(JSONObject files) throws JSONException {
        Set<String> paths = new HashSet<>();
        Iterator<String> keys = files.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            if (key.isEmpty() || key.startsWith("/") || key.contains("..") || !paths.add(key)) {
                throw new JSONException("Invalid resource manifest path.");
            }
        }
        return paths;
    }

    /**
     * On Android P and later reads the APK content signers from signing info; earlier versions use
     * the deprecated signatures field.
     */
    @SuppressWarnings("deprecation")
    private Signature[] getPackageSignatures() throws PackageManager.NameNotFoundException {
        PackageManager packageManager = getPackageManager();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            PackageInfo packageInfo = packageManager.getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNING_CERTIFICATES);
            return packageInfo.signingInfo.getApkContentsSigners();
        }
        PackageInfo packageInfo = packageManager.getPackageInfo(
                getPackageName(), PackageManager.GET_SIGNATURES);
        return packageInfo.signatures;
    }

    public static String getResourceManifestDigest() {
        return resourceManifestDigest;
    }

    /**
     * An undecodable key throws IllegalArgumentException, and an EC key on any curve other than
     * P-256 throws GeneralSecurityException; hasValidResourceManifest turns both into false.
     */
    private PublicKey getResourceSigningPublicKey() throws GeneralSecurityException {
        byte[] encoded = Base64.decode(RESOURCE_SIGNING_PUBLIC_KEY_BASE64, Base64.NO_WRAP);
        KeyFactory keyFactory = KeyFactory.getInstance("EC");
        PublicKey publicKey = keyFactory.generatePublic(new X509EncodedKeySpec(encoded));
        if (!isNistP256PublicKey(publicKey)) {
            throw new GeneralSecurityException("Invalid resource signing public key.");
        }
        return publicKey;
    }

    /**
     * Passes when any one signer certificate's SHA-256 equals the normalized expected value; an
     * empty expected value, a missing package or a digest failure all return false.
     */
    private boolean hasOfficialSigningCertificate() {
        String expected = normalizeDigest(OFFICIAL_SIGNING_CERTIFICATE_SHA256);
        if (expected.isEmpty()) {
            return false;
        }
        try {
            Signature[] signatures = getPackageSignatures();
            for (Signature signature : signatures) {
                String actual = calculateSha256(signature.toByteArray());
                if (expected.equals(actual)) {
                    return true;
                }
            }
        } catch (PackageManager.NameNotFoundException | GeneralSecurityException ignored) {
            // fall through and fail closed
        }
        return false;
    }

    /**
     * Returns true only when each stage holds, in this order: key id format, signature over the
     * raw manifest, header fields, file count, path set against the asset tree, then each file
     * hash.
     */
    private boolean hasValidResourceManifest() {
        if (!isResourceSigningKeyId(RESOURCE_SIGNING_KEY_ID)) {
            return false;
        }
        try {
            byte[] manifestBytes = readAsset(RESOURCE_MANIFEST_PATH);
            byte[] signature = readAsset(RESOURCE_MANIFEST_SIGNATURE_PATH);
            // The signature is checked over the exact bytes read, before any JSON parsing, so
            // every field compared below comes from signed content.
            java.security.Signature verifier = java.security.Signature.getInstance("SHA256withECDSA");
            verifier.initVerify(getResourceSigningPublicKey());
            verifier.update(manifestBytes);
            if (!verifier.verify(signature)) {
                return false;
            }
            JSONObject manifest = new JSONObject(new String(manifestBytes, "UTF-8"));
            // A missing key or wrong type throws JSONException, which is caught and treated as
            // failure.
            if (manifest.getInt("schemaVersion") != RESOURCE_MANIFEST_SCHEMA_VERSION ||
                    !APP_ID.equals(manifest.getString("appId")) ||
                    !WGT_RESOURCE_PREFIX.equals(manifest.getString("resourceRoot")) ||
                    !BUILD_ID.equals(manifest.getString("buildId")) ||
                    !RESOURCE_SIGNING_KEY_ID.equals(manifest.getString("resourceSigningKeyId")) ||
                    !"SHA256withECDSA".equals(manifest.getString("signatureAlgorithm"))) {
                return false;
            }
            JSONObject files = manifest.getJSONObject("files");
            // The declared count must match the entries, e.g. fileCount 12 with 11 entries under
            // files fails here.
            if (manifest.getInt("fileCount") != files.length()) {
                return false;
            }
            Set<String> manifestPaths = getManifestPaths(files);
            List<String> assetPaths = listResourceFiles(WGT_RESOURCE_PREFIX, "");
            Set<String> actualPaths = new HashSet<>(assetPaths);
            // List size against set size catches a path listed twice; set equality catches an
            // asset with no manifest entry or an entry with no asset.
            if (assetPaths.size() != actualPaths.size() ||
                    actualPaths.size() != manifestPaths.size() ||
                    !manifestPaths.equals(actualPaths)) {
                return false;
            }
            for (String path : assetPaths) {
                String expected = files.optString(path, "");
                // The expected hash must already be 64 uppercase hex characters, so a lowercase
                // digest in the manifest fails even when it matches ignoring case.
                if (!isSha256(expected) || !expected.equals(calculateAssetSha256(WGT_RESOURCE_PREFIX + "/" + path))) {
                    return false;
                }
            }
            return true;
        } catch (IOException | GeneralSecurityException | JSONException
                 | IllegalArgumentException ignored) {
            return false;
        }
    }

    /**
     * Compares field prime, a, b, generator, order and a cofactor of 1 with the P-256 values; a
     * non-EC key or a non-prime field fails first.
     */
    private boolean isNistP256PublicKey(PublicKey publicKey) {
        if (!(publicKey instanceof ECPublicKey)) {
            return false;
        }
        ECParameterSpec parameters = ((ECPublicKey) publicKey).getParams();
        if (!(parameters.getCurve().getField() instanceof ECFieldFp)) {
            return false;
        }
        ECFieldFp field = (ECFieldFp) parameters.getCurve().getField();
        return NIST_P256_FIELD_PRIME.equals(field.getP()) &&
                NIST_P256_A.equals(parameters.getCurve().getA()) &&
                NIST_P256_B.equals(parameters.getCurve().getB()) &&
                NIST_P256_GENERATOR_X.equals(parameters.getGenerator().getAffineX()) &&
                NIST_P256_GENERATOR_Y.equals(parameters.getGenerator().getAffineY()) &&
                NIST_P256_ORDER.equals(parameters.getOrder()) &&
                parameters.getCofactor() == 1;
    }

    private boolean isResourceSigningKeyId(String value) {
        return value != null && value.matches("[A-Za-z0-9._-]{1,64}");
    }

    private boolean isSha256(String value) {
        return value != null && value.matches("[0-9A-F]{64}");
    }

    /**
     * Walks the asset tree depth first and returns file paths relative to the starting directory,
     * e.g. "apps/H5EAA194E/js/app.js" is returned as "js/app.js".
     */
    private List<String> listResourceFiles(String assetDirectory, String relativeDirectory)
            throws IOException {
        AssetManager assets = getAssets();
        String[] children = assets.list(assetDirectory);
        if (children == null) {
            throw new IOException("Unable to list resource assets.");
        }
        Arrays.sort(children);
        List<String> files = new ArrayList<>();
        for (String child : children) {
            // A name with a separator would make listed paths differ from the paths opened later,
            // so such an entry fails the whole listing.
            if (child.isEmpty() || child.contains("/") || child.contains("\\")) {
                throw new IOException("Invalid resource asset path.");
            }
            String childAssetPath = assetDirectory + "/" + child;
            String relativePath = relativeDirectory.isEmpty() ? child : relativeDirectory + "/" + child;
            String[] grandChildren = assets.list(childAssetPath);
            // An entry whose listing is null or empty is taken as a file, so an empty directory is
            // listed as a path too.
            if (grandChildren == null || grandChildren.length == 0) {
                files.add(relativePath);
            } else {
                files.addAll(listResourceFiles(childAssetPath, relativePath));
            }
        }
        // Per-directory order differs from whole-path order: children sort "a" before "a.js",
        // putting "a/x.js" before "a.js", while the full sort puts "a.js" first since '.' precedes
        // '/'.
        Collections.sort(files);
        return files;
    }

    /**
     * Drops every non-hex character and upper-cases the rest, e.g. "fe:a1" becomes "FEA1"; null
     * becomes empty, which the caller treats as failure.
     */
    private String normalizeDigest(String value) {
        return value == null ? "" : value.replaceAll("[^0-9A-Fa-f]", "").toUpperCase(Locale.ROOT);
    }

    /**
     * Reads the whole asset into memory because signature verification and JSON parsing both need
     * the complete byte array.
     */
    private byte[] readAsset(String path) throws IOException {
        try (InputStream input = getAssets().open(path)) {
            byte[] buffer = new byte[HASH_BUFFER_SIZE];
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            int read;
            while ((read = input.read(buffer)) != -1) {
                output.write(buffer, 0, read);
            }
            return output.toByteArray();
        }
    }

    private String toUpperHex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte item : bytes) {
            // Masking gives 0 to 255 so each byte prints as exactly two digits, e.g. -1 becomes
            // 255 and prints "FF".
            builder.append(String.format(Locale.ROOT, "%02X", item & 0xff));
        }
        return builder.toString();
    }

    @Override
    public void onCreate() {
        // Short-circuits so the manifest is not read when the certificate check fails; throwing
        // before super.onCreate keeps the base application from initializing.
        if (!hasOfficialSigningCertificate() || !hasValidResourceManifest()) {
            throw new SecurityException("Application integrity verification failed.");
        }
        // The published digest is the SHA-256 of the manifest bytes just verified, later reported
        // by ClientIntegrityFeature.getMetadata.
        resourceManifestDigest = calculateAssetSha256Quiet(RESOURCE_MANIFEST_PATH);
        // Attestation session keys are cleared after verification and before the base application
        // starts.
        IntegrityAttestationManager.clearAllSessionKeys();
        super.onCreate();
    }
}
