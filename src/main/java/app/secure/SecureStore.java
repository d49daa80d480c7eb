/*
 * Encrypts and decrypts byte arrays with an AES-128 key that is kept in SharedPreferences in
 * wrapped form. The constructor Base64-decodes the stored string and passes it to
 * KeyWrapper.unwrap, or on first use creates 16 random bytes, wraps them and stores the result.
 * encrypt puts a fresh random IV in front of each output and decrypt splits that prefix back off;
 * variant 0 uses AES/CBC and variant 1 AES/GCM. deleteKey removes the stored entry, after which a
 * new instance creates a new random key, so earlier ciphertext will not decrypt with it.
 */
package app.secure;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.SecureRandom;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import app.config.StorageConfig;

public final class SecureStore implements SecretStore {

    /**
     * Chooses the cipher mode in the constructor and in encrypt, decrypt and deleteKey.
     */
    public final int variant;
    /**
     * The unwrapped AES key, fixed for the life of the instance; deleteKey does not clear it.
     */
    public final Key key;
    /**
     * One Cipher is reused and re-initialised by every call, so encrypt and decrypt on one
     * instance must not run at the same time.
     */
    public final Cipher cipher;
    /**
     * Source of the new key bytes and of every IV.
     */
    public final SecureRandom random;

    /**
     * Name of the SharedPreferences file, taken from StorageConfig and used again by deleteKey.
     */
    public final String prefsName;

    public SecureStore(
            final Context context,
            final KeyWrapper keyWrapper,
            final StorageConfig config,
            int variant
    ) throws Exception {

        this.variant = variant;
        prefsName  = config.preferencesName();
        random = new SecureRandom();
        SharedPreferences prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // The editor is written only when a new key is created. apply saves asynchronously, so the
        // key is already in use before it reaches disk.
        SharedPreferences.Editor editor = prefs.edit();

        // Each variant keeps its wrapped AES key under its own preference entry and uses its own cipher
        switch (variant) {
            case 1: // GCM
                String keyPreference = "AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";
                String wrappedKeyString = prefs.getString(keyPreference, null);
                cipher = Cipher.getInstance("AES/GCM/NoPadding");
                if (wrappedKeyString != null) {
                    byte[] wrappedKey = Base64.decode(wrappedKeyString, Base64.DEFAULT);
                    key = keyWrapper.unwrap(wrappedKey);
                } else {
                    // 16 random bytes make an AES-128 key.
                    byte[] aesKey = new byte[16];
                    random.nextBytes(aesKey);
                    key = new SecretKeySpec(aesKey, "AES");
                    // Only the wrapped form is stored. Base64.DEFAULT inserts line breaks, which
                    // Base64.decode on the read path accepts.
                    wrappedKeyString = Base64.encodeToString(keyWrapper.wrap(key), Base64.DEFAULT);
                    editor.putString(keyPreference, wrappedKeyString);
                    editor.apply();
                }
                break;
            default: // CBC
                keyPreference = "VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK";
                wrappedKeyString = prefs.getString(keyPreference, null);
                cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                if (wrappedKeyString != null) {
                    byte[] wrappedKey = Base64.decode(wrappedKeyString, Base64.DEFAULT);
                    key = keyWrapper.unwrap(wrappedKey);
                } else {
                    byte[] aesKey = new byte[16];
                    random.nextBytes(aesKey);
                    key = new SecretKeySpec(aesKey, "AES");
                    wrappedKeyString = Base64.encodeToString(keyWrapper.wrap(key), Base64.DEFAULT);
                    editor.putString(keyPreference, wrappedKeyString);
                    editor.apply();
                }
                break;
        }
    }

    @Override
    public byte[] encrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // The random IV is written in front of the ciphertext
        switch (variant) {
            case 0: // CBC
                // Output is the IV followed by the ciphertext. A 20-byte input pads to 32 bytes
                // under PKCS7, giving 16 + 32 = 48 bytes. Input that is already a multiple of 16
                // still gains one full padding block.
                int ivSize = 16;
                byte[] iv = new byte[ivSize];
                random.nextBytes(iv);
                AlgorithmParameterSpec params = new IvParameterSpec(iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, params);
                byte[] encrypted = cipher.doFinal(data);
                byte[] concatenation = new byte[encrypted.length + ivSize];
                System.arraycopy(iv, 0, concatenation, 0, ivSize);
                System.arraycopy(encrypted, 0, concatenation, ivSize, encrypted.length);
                return concatenation;
            default: // GCM
                // GCM uses a 12-byte IV and appends a 128-bit tag to the ciphertext, so a 20-byte
                // input gives 12 + 20 + 16 = 48 bytes.
                ivSize = 12;
                iv = new byte[ivSize];
                random.nextBytes(iv);
                params = new GCMParameterSpec(128, iv);
                cipher.init(Cipher.ENCRYPT_MODE, key, params);
                encrypted = cipher.doFinal(data);
                concatenation = new byte[encrypted.length + ivSize];
                System.arraycopy(iv, 0, concatenation, 0, ivSize);
                System.arraycopy(encrypted, 0, concatenation, ivSize, encrypted.length);
                return concatenation;
        }
    }

    @Override
    public byte[] decrypt(byte[] data) throws InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        switch (variant) {
            // The IV is read from the front of the input, the rest is the ciphertext
            case 0: // CBC
                // Input shorter than the 16-byte IV makes System.arraycopy throw
                // IndexOutOfBoundsException before any decryption starts.
                byte[] iv = new byte[16];
                System.arraycopy(data, 0, iv, 0, iv.length);
                AlgorithmParameterSpec params = new IvParameterSpec(iv);
                byte[] encrypted = new byte[data.length - iv.length];
                System.arraycopy(data, iv.length, encrypted, 0, encrypted.length);
                cipher.init(Cipher.DECRYPT_MODE, key, params);
                // A wrong key or altered ciphertext typically surfaces here as
                // BadPaddingException.
                return cipher.doFinal(encrypted);
            default: // GCM
                iv = new byte[12];
                System.arraycopy(data, 0, iv, 0, iv.length);
                params = new GCMParameterSpec(128, iv);
                encrypted = new byte[data.length - iv.length];
                System.arraycopy(data, iv.length, encrypted, 0, encrypted.length);
                cipher.init(Cipher.DECRYPT_MODE, key, params);
                // doFinal checks the tag over the whole ciphertext and throws AEADBadTagException,
                // a subclass of BadPaddingException, if the data or IV was changed.
                return cipher.doFinal(encrypted);
        }
    }

    @Override
    public void deleteKey(Context context) {
        // Removes the stored wrapped key of this variant
        switch (variant) {
            case 0:
                // CBC key removal
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                        .remove("VGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply();
                break;
            default:
                // GCM key removal
                context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit()
                        .remove("AESVGhpcyBpcyB0aGUga2V5IGZvciBhIHNlY3VyZSBzdG9yYWdlIEFFUyBLZXkK").apply();
                break;
        }
    }
}
