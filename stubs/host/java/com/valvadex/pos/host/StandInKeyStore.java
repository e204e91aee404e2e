/*
 * STAND-IN for the device's Android keystore, which Robolectric lacks ("AndroidKeyStore not
 * found"). It is a security provider named "AndroidKeyStore" that StandInHost installs for each
 * run. It keeps EC key pairs by alias (from the KeyGenParameterSpec, on the curve that it names)
 * and answers containsAlias, getKey, getCertificate (carrying the public key) and deleteEntry;
 * signing then uses the private key with the JDK's own SHA256withECDSA, as the app's code does.
 * Keys live in memory only, and no user authentication is enforced on them.
 */
package com.valvadex.pos.host;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class StandInKeyStore extends Provider {
  private final Map<String, KeyPair> entries = new ConcurrentHashMap<>();

  public StandInKeyStore() {
    super("AndroidKeyStore", "1.0", "Stand-in Android keystore");
    putService(new Service(this, "KeyStore", "AndroidKeyStore", Store.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Store(); }
    });
    putService(new Service(this, "KeyPairGenerator", "EC", Generator.class.getName(), null, null) {
      @Override public Object newInstance(Object parameter) { return new Generator(); }
    });
  }

  /** The certificate of a stand-in key: it only carries the public key. */
  static final class PublicKeyCertificate extends Certificate {
    private final PublicKey key;

    PublicKeyCertificate(PublicKey key) {
      super("X.509");
      this.key = key;
    }

    /**
     * This stub's getEncoded gives the public key's own encoding, whereas the Android keystore
     * hands out an X509Certificate whose getEncoded is a whole certificate.
     */
    @Override public byte[] getEncoded() { return key.getEncoded(); }
    @Override public void verify(PublicKey issuer) throws SignatureException { throw new SignatureException("Not signed"); }
    @Override public void verify(PublicKey issuer, String provider) throws SignatureException { throw new SignatureException("Not signed"); }
    @Override public String toString() { return "Stand-in keystore certificate"; }
    @Override public PublicKey getPublicKey() { return key; }
  }

  final class Generator extends KeyPairGeneratorSpi {
    private String alias;
    private KeyPairGenerator curve;

    @Override public void initialize(int keySize, SecureRandom random) {
      throw new UnsupportedOperationException("Use a KeyGenParameterSpec");
    }

    @Override public void initialize(AlgorithmParameterSpec spec, SecureRandom random)
        throws InvalidAlgorithmParameterException {
      if (!(spec instanceof KeyGenParameterSpec)) throw new InvalidAlgorithmParameterException();
      KeyGenParameterSpec keySpec = (KeyGenParameterSpec) spec;
      try {
        // The first other provider of EC keys, such as Conscrypt or the JDK's SunEC.
        Provider[] providers = Security.getProviders("KeyPairGenerator.EC");
        Provider other = providers[0] == StandInKeyStore.this ? providers[1] : providers[0];
        curve = KeyPairGenerator.getInstance("EC", other);
        curve.initialize(keySpec.getAlgorithmParameterSpec(), random);
      } catch (GeneralSecurityException unsupported) {
        throw new InvalidAlgorithmParameterException(unsupported);
      }
      alias = keySpec.getKeystoreAlias();
    }

    @Override public KeyPair generateKeyPair() {
      KeyPair pair = curve.generateKeyPair();
      entries.put(alias, pair);
      return pair;
    }
  }

  final class Store extends KeyStoreSpi {
    @Override public void engineLoad(InputStream stream, char[] password) {}
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public Key engineGetKey(String alias, char[] password) {
      KeyPair pair = entries.get(alias);
      return pair == null ? null : pair.getPrivate();
    }
    @Override public Certificate engineGetCertificate(String alias) {
      KeyPair pair = entries.get(alias);
      return pair == null ? null : new PublicKeyCertificate(pair.getPublic());
    }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public int engineSize() { return entries.size(); }
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public Certificate[] engineGetCertificateChain(String alias) {
      Certificate certificate = engineGetCertificate(alias);
      return certificate == null ? null : new Certificate[]{certificate};
    }
    /**
     * Asking for a creation date throws here, whereas the Android keystore returns the date that
     * the key was made.
     */
    @Override public Date engineGetCreationDate(String alias) { throw new UnsupportedOperationException(); }
    /**
     * Importing a key or a certificate entry is refused here; the Android keystore accepts
     * imported keys and trusted certificates.
     */
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate certificate) { throw new UnsupportedOperationException(); }
    @Override public String engineGetCertificateAlias(Certificate certificate) { throw new UnsupportedOperationException(); }
    @Override public void engineStore(OutputStream stream, char[] password) { throw new UnsupportedOperationException(); }
  }
}
