/*
 * Keeps generated RSA key pairs in a static map for the JVM's life, unlike the device keystore,
 * which also offers EC keys and keeps keys across processes.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a JCA provider named
 * AndroidKeyStore whose RSA KeyPairGenerator takes a KeyGenParameterSpec and keeps a real key pair
 * of that size in memory under the spec's alias, and whose KeyStore gives the private key back by
 * alias and deletes entries. The fingerprint gate is the sensor's part (Robolectric's shadow).
 */
public final class AndroidKeyStoreProvider extends Provider {
  private static final Map<String, KeyPair> KEYS = new ConcurrentHashMap<>();

  /** Installs the provider once, as the device has it. */
  public static synchronized void install() {
    if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(new AndroidKeyStoreProvider());
  }

  private AndroidKeyStoreProvider() {
    super("AndroidKeyStore", "1.0", "In-memory stand-in for the Android Keystore");
    putService(new Service(this, "KeyPairGenerator", "RSA", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) {
        return new Generator();
      }
    });
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) {
        return new Store();
      }
    });
  }

  static final class Generator extends KeyPairGeneratorSpi {
    private KeyGenParameterSpec spec;

    @Override public void initialize(AlgorithmParameterSpec params, SecureRandom random) {
      spec = (KeyGenParameterSpec) params;
    }

    @Override public void initialize(int keysize, SecureRandom random) {
      throw new UnsupportedOperationException("AndroidKeyStore needs a KeyGenParameterSpec");
    }

    /**
     * Only the spec's alias and key size are used; unlike Android, neither purposes nor user
     * authentication are enforced, and the private key is an ordinary exportable one.
     */
    @Override public KeyPair generateKeyPair() {
      try {
        KeyPairGenerator rsa = KeyPairGenerator.getInstance("RSA");
        rsa.initialize(spec.getKeySize());
        KeyPair pair = rsa.generateKeyPair();
        KEYS.put(spec.getKeystoreAlias(), pair);
        return pair;
      } catch (Exception error) {
        throw new IllegalStateException(error);
      }
    }
  }

  static final class Store extends KeyStoreSpi {
    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = KEYS.get(alias);
      return pair == null ? null : pair.getPrivate();
    }

    @Override public void engineDeleteEntry(String alias) {
      KEYS.remove(alias);
    }

    @Override public boolean engineContainsAlias(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override public Enumeration<String> engineAliases() {
      return Collections.enumeration(KEYS.keySet());
    }

    @Override public int engineSize() {
      return KEYS.size();
    }

    @Override public boolean engineIsKeyEntry(String alias) {
      return KEYS.containsKey(alias);
    }

    @Override public void engineLoad(InputStream stream, char[] password) {}

    @Override public Certificate[] engineGetCertificateChain(String alias) { return null; }

    /**
     * Android's keystore gives a generated key a self-signed certificate and a creation date; here
     * both are null.
     */
    @Override public Certificate engineGetCertificate(String alias) { return null; }

    @Override public Date engineGetCreationDate(String alias) { return null; }

    @Override public boolean engineIsCertificateEntry(String alias) { return false; }

    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }

    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineSetCertificateEntry(String alias, Certificate cert) {
      throw new UnsupportedOperationException();
    }

    @Override public void engineStore(OutputStream stream, char[] password) {
      throw new UnsupportedOperationException();
    }
  }
}
