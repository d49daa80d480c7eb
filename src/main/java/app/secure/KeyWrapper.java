/*
 * Keeps one RSA key pair under a fixed alias in the Android Keystore and uses it to wrap an AES
 * key for storage and to unwrap it again. The constructor makes the pair only when the alias is
 * absent, so every instance finds the same pair, and a key wrapped by one instance unwraps with
 * another.
 */
package app.secure;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;

import javax.crypto.Cipher;

/**
 * Wraps SecureStore's AES key with an RSA key pair that the Android Keystore keeps, so the AES key
 * is stored only wrapped and the wrapping key never leaves the keystore.
 */
public final class KeyWrapper {
    private static final String KEYSTORE = "AndroidKeyStore";
    private static final String ALIAS = "secure_store_wrapping_key";
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    private final PublicKey publicKey;
    private final PrivateKey privateKey;

    /** Loads the key pair, making it on first use. */
    public KeyWrapper() throws GeneralSecurityException, IOException {
        KeyStore keyStore = KeyStore.getInstance(KEYSTORE);
        // A null stream is how the Android Keystore is loaded, and it must be loaded before any
        // lookup.
        keyStore.load(null);
        if (!keyStore.containsAlias(ALIAS)) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEYSTORE);
            generator.initialize(new KeyGenParameterSpec.Builder(ALIAS,
                    KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .build());
            generator.generateKeyPair();
        }
        // The keystore hands out the public key through the entry's certificate, while getKey
        // gives only the private key.
        publicKey = keyStore.getCertificate(ALIAS).getPublicKey();
        privateKey = (PrivateKey) keyStore.getKey(ALIAS, null);
    }

    public byte[] wrap(Key key) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.WRAP_MODE, publicKey);
        return cipher.wrap(key);
    }

    public Key unwrap(byte[] wrappedKey) throws GeneralSecurityException {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.UNWRAP_MODE, privateKey);
        // Naming AES makes the result a secret key usable as an AES key; a wrong key or damaged
        // bytes end in a GeneralSecurityException.
        return cipher.unwrap(wrappedKey, "AES", Cipher.SECRET_KEY);
    }
}
