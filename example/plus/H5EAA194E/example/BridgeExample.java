// Plays the hybrid runtime's part under Robolectric, which stands in for the device: a process
// start installs the device keystore stand-in, the app's package is installed signed by a
// certificate of its own, and the manifest's Application, SecurityApplication, is created and
// started; then each bridge call of the file named by -Dcalls (a JSON array a line: feature,
// action, callback id, arguments) goes to the feature that assets/data/dcloud_properties.xml
// registers, and each callback is printed.
package plus.H5EAA194E.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Instrumentation;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.spec.ECGenParameterSpec;

import javax.security.auth.x500.X500Principal;
import javax.xml.parsers.DocumentBuilderFactory;

import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import plus.H5EAA194E.SecurityApplication;

@RunWith(RobolectricTestRunner.class)
public class BridgeExample {
    /** A keystore alias outside the app's session keys: the example's own package signer. */
    public static final String SIGNER_ALIAS = "example.package-signer";

    /**
     * Starts the process as Android would: a fresh keystore, the package installed signed by the
     * example's own certificate, then SecurityApplication created and started. Throws what
     * the Application's onCreate throws.
     */
    public static void start() throws Exception {
        // Installed first, so the signer key below and every key the app makes land in one empty
        // in-memory keystore, and each start drops the keys of any earlier start.
        AndroidKeyStoreProvider.install();
        Context context = RuntimeEnvironment.getApplication();
        // The signer key goes through the same "AndroidKeyStore" provider as the app's session
        // keys, which is why the retain test checks that it survives.
        KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, "AndroidKeyStore");
        generator.initialize(new KeyGenParameterSpec.Builder(SIGNER_ALIAS, KeyProperties.PURPOSE_SIGN)
                .setAlgorithmParameterSpec(new ECGenParameterSpec("secp256r1"))
                .setCertificateSubject(new X500Principal("CN=Example package signer"))
                .build());
        generator.generateKeyPair();
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        // Index 0 is the leaf: the in-memory keystore holds a chain of one self-signed
        // certificate, and its DER bytes become the package signature.
        Signature signer = new Signature(keyStore.getCertificateChain(SIGNER_ALIAS)[0].getEncoded());
        PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        // The legacy signatures array and signingInfo carry the same certificate, so either way of
        // reading the signer gives this one.
        packageInfo.signatures = new Signature[]{signer};
        packageInfo.signingInfo = new SigningInfo();
        shadowOf(packageInfo.signingInfo).setSignatures(new Signature[]{signer});
        // Replaces the package Robolectric installed, so later getPackageInfo calls for this
        // package return the signer above.
        shadowOf(context.getPackageManager()).installPackage(packageInfo);
        // newApplication attaches the context as Android does, and onCreate runs last, after the
        // package is signed, so the gate sees this signer.
        Application application = Instrumentation.newApplication(SecurityApplication.class, context);
        application.onCreate();
    }

    /** Dispatches one bridge call as the runtime does: feature, action, then [callbackId, args...]. */
    public static void call(IWebview webview, JSONArray call) throws Exception {
        JSONArray args = new JSONArray();
        // Elements 0 and 1 are feature and action, and the rest, callback id first, become the
        // args. A call of only two elements gives empty args.
        for (int index = 2; index < call.length(); index++) {
            args.put(call.get(index));
        }
        // Each call makes a new instance through the public no-argument constructor, so nothing in
        // a feature's fields lasts from one call to the next.
        Class<?> feature = Class.forName(featureClassName(call.getString(0)));
        // Only a public method taking exactly (IWebview, JSONArray) is found, and an exception
        // from the action arrives wrapped in InvocationTargetException.
        feature.getMethod(call.getString(1), IWebview.class, JSONArray.class)
                .invoke(feature.getDeclaredConstructor().newInstance(), webview, args);
    }

    private static String featureClassName(String featureName) throws Exception {
        try (InputStream input = RuntimeEnvironment.getApplication().getAssets().open("data/dcloud_properties.xml")) {
            NodeList features = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(input)
                    .getElementsByTagName("feature");
            for (int index = 0; index < features.getLength(); index++) {
                Element feature = (Element) features.item(index);
                // The first feature element whose name matches wins, and its value attribute is
                // taken as the class name.
                if (featureName.equals(feature.getAttribute("name"))) {
                    return feature.getAttribute("value");
                }
            }
        }
        throw new ClassNotFoundException("No feature registered as " + featureName);
    }

    @Test
    public void run() throws Exception {
        // A refusal is printed rather than rethrown, so the calls still run behind a refused gate.
        try {
            start();
            System.out.println("start: the integrity gate passed");
        } catch (SecurityException refused) {
            System.out.println("start: refused: " + refused.getMessage());
        }
        IWebview webview = (callbackId, status, payload, keepCallback) -> System.out.println(
                "callback " + callbackId + " " + (status == JSUtil.OK ? "OK" : "ERROR") + " " + payload);
        // The calls property must be set. Blank lines are skipped.
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            if (!line.isBlank()) {
                System.out.println("call " + line);
                call(webview, new JSONArray(line));
            }
        }
    }
}
