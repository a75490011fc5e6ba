// Stand-in for the device's Android Keystore, which can't be had here: a JCA provider named
// "AndroidKeyStore" whose entries live in memory. Its EC KeyPairGenerator makes a real key on the
// spec's curve and stores it with a chain of one self-signed certificate, which carries the
// attestation extension when the spec has a challenge; its KeyStore lists, returns and deletes
// those entries. Members that the app never calls throw.
package keystore;

import android.security.keystore.KeyGenParameterSpec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.ASN1Enumerated;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class AndroidKeyStoreProvider extends Provider {
    private static final String NAME = "AndroidKeyStore";
    private static final ASN1ObjectIdentifier ATTESTATION_EXTENSION =
            new ASN1ObjectIdentifier("1.3.6.1.4.1.11129.2.1.17");
    private static final int KEY_MINT_VERSION = 100;
    private static final int SOFTWARE_SECURITY_LEVEL = 0;
    private static final Provider BOUNCY_CASTLE = new BouncyCastleProvider();

    private final Map<String, StoredKey> entries = Collections.synchronizedMap(new LinkedHashMap<>());

    private record StoredKey(PrivateKey key, Certificate[] chain) {
    }

    private AndroidKeyStoreProvider() {
        super(NAME, "1.0", "In-memory stand-in for the Android Keystore");
        putService(new Service(this, "KeyStore", NAME, Store.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Store();
            }
        });
        putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
            @Override
            public Object newInstance(Object parameter) {
                return new Generator();
            }
        });
    }

    /** Installs an empty keystore in place of any earlier one, as a new process starts with. */
    public static void install() {
        // Each install drops every stored entry, since the entries belong to the provider object;
        // the Android Keystore keeps keys across process starts.
        Security.removeProvider(NAME);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    private final class Generator extends KeyPairGeneratorSpi {
        private KeyGenParameterSpec spec;

        @Override
        public void initialize(int keySize, SecureRandom random) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void initialize(AlgorithmParameterSpec params, SecureRandom random)
                throws InvalidAlgorithmParameterException {
            if (!(params instanceof KeyGenParameterSpec)) {
                throw new InvalidAlgorithmParameterException("A KeyGenParameterSpec is required.");
            }
            spec = (KeyGenParameterSpec) params;
        }

        @Override
        public KeyPair generateKeyPair() {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("EC", BOUNCY_CASTLE);
                generator.initialize(spec.getAlgorithmParameterSpec());
                KeyPair pair = generator.generateKeyPair();
                X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(
                        spec.getCertificateSubject(), spec.getCertificateSerialNumber(),
                        spec.getCertificateNotBefore(), spec.getCertificateNotAfter(),
                        spec.getCertificateSubject(), pair.getPublic());
                byte[] challenge = spec.getAttestationChallenge();
                // The self-signed certificate at software level is the whole chain here, while the
                // Android Keystore returns an attested chain of several certificates up to an
                // attestation root.
                if (challenge != null) {
                    // The key description of Android's attestation schema, at software level.
                    builder.addExtension(ATTESTATION_EXTENSION, false, new DERSequence(new ASN1Encodable[]{
                            new ASN1Integer(KEY_MINT_VERSION), new ASN1Enumerated(SOFTWARE_SECURITY_LEVEL),
                            new ASN1Integer(KEY_MINT_VERSION), new ASN1Enumerated(SOFTWARE_SECURITY_LEVEL),
                            new DEROctetString(challenge), new DEROctetString(new byte[0]),
                            new DERSequence(), new DERSequence()}));
                }
                Certificate certificate = new JcaX509CertificateConverter().setProvider(BOUNCY_CASTLE).getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withECDSA").setProvider(BOUNCY_CASTLE).build(pair.getPrivate())));
                // The spec's purposes and digests are neither recorded nor enforced here, unlike
                // the Android Keystore, which refuses uses outside them.
                entries.put(spec.getKeystoreAlias(), new StoredKey(pair.getPrivate(), new Certificate[]{certificate}));
                return pair;
            } catch (GeneralSecurityException | IOException | OperatorCreationException exception) {
                throw new ProviderException("Unable to generate the key.", exception);
            }
        }
    }

    private final class Store extends KeyStoreSpi {
        @Override
        public void engineLoad(InputStream stream, char[] password) {
            // Entries live in memory: there is nothing to load.
        }

        @Override
        public Enumeration<String> engineAliases() {
            synchronized (entries) {
                return Collections.enumeration(new ArrayList<>(entries.keySet()));
            }
        }

        @Override
        public boolean engineContainsAlias(String alias) {
            return entries.containsKey(alias);
        }

        @Override
        public Key engineGetKey(String alias, char[] password) {
            // Returns the BouncyCastle private key itself, whose key material can be exported,
            // unlike the Android Keystore's keys.
            StoredKey entry = entries.get(alias);
            return entry == null ? null : entry.key();
        }

        @Override
        public Certificate[] engineGetCertificateChain(String alias) {
            StoredKey entry = entries.get(alias);
            return entry == null ? null : entry.chain().clone();
        }

        @Override
        public void engineDeleteEntry(String alias) {
            entries.remove(alias);
        }

        /**
         * This member and those below throw here, while the Android Keystore answers them.
         */
        @Override
        public Certificate engineGetCertificate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public Date engineGetCreationDate(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineSetCertificateEntry(String alias, Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public int engineSize() {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsKeyEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public boolean engineIsCertificateEntry(String alias) {
            throw new UnsupportedOperationException();
        }

        @Override
        public String engineGetCertificateAlias(Certificate cert) {
            throw new UnsupportedOperationException();
        }

        @Override
        public void engineStore(OutputStream stream, char[] password) {
            throw new UnsupportedOperationException();
        }
    }
}
