/*
 * Checks SecureStore under Robolectric with the in-memory keystore provider. Both key variants
 * round-trip data across instances, and the preferences hold each AES key only in RSA-wrapped
 * form. A changed GCM byte fails to decrypt, and deleting one variant's key leaves the other's.
 */
package app.secure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

import javax.crypto.BadPaddingException;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.config.StorageConfig;
import keystore.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class SecureStoreTest {
    private static final StorageConfig CONFIG = new StorageConfig("secure_store");
    /**
     * Covers an empty input, a short text, and 1000 zero bytes that span many cipher blocks.
     */
    private static final byte[][] INPUTS = {
            new byte[0],
            "pin 1234".getBytes(StandardCharsets.UTF_8),
            new byte[1000],
    };

    private Context context;
    private KeyWrapper wrapper;

    @Before
    public void setUp() throws Exception {
        // Must come before KeyWrapper, which asks for the "AndroidKeyStore" provider.
        AndroidKeyStoreProvider.install();
        context = RuntimeEnvironment.getApplication();
        wrapper = new KeyWrapper();
    }

    private SecureStore store(int variant) throws Exception {
        return new SecureStore(context, wrapper, CONFIG, variant);
    }

    private Map<String, ?> stored() {
        return context.getSharedPreferences(CONFIG.preferencesName(), Context.MODE_PRIVATE).getAll();
    }

    @Test
    public void bothVariantsRoundTripAcrossInstances() throws Exception {
        for (int variant = 0; variant <= 1; variant++) {
            SecureStore first = store(variant);
            // The second store for the same variant has to pick up the key the first one saved, or
            // its decrypt fails.
            SecureStore second = store(variant);
            for (byte[] input : INPUTS) {
                byte[] encrypted = first.encrypt(input);
                assertArrayEquals(input, first.decrypt(encrypted));
                assertArrayEquals(input, second.decrypt(encrypted));
            }
        }
        // There is one preferences entry per variant, not per instance, so four stores leave 2.
        assertEquals(2, stored().size());
    }

    @Test
    public void preferencesHoldTheKeyOnlyWrapped() throws Exception {
        SecureStore store = store(1);
        String value = (String) stored().values().iterator().next();
        byte[] wrapped = Base64.decode(value, Base64.DEFAULT);

        // The stored bytes must differ from the raw key, and the key's Base64 must not appear in
        // the value; only unwrapping gives the key back.
        assertFalse(Arrays.equals(store.key.getEncoded(), wrapped));
        assertFalse(value.contains(Base64.encodeToString(store.key.getEncoded(), Base64.NO_WRAP)));
        assertArrayEquals(store.key.getEncoded(), wrapper.unwrap(wrapped).getEncoded());
    }

    @Test
    public void changedGcmByteFailsToDecrypt() throws Exception {
        SecureStore store = store(1);
        byte[] encrypted = store.encrypt("balance".getBytes(StandardCharsets.UTF_8));
        // Flips the low bit of the last byte; with GCM the authentication check then fails, and
        // AEADBadTagException is a subclass of BadPaddingException.
        encrypted[encrypted.length - 1] ^= 1;

        assertThrows(BadPaddingException.class, () -> store.decrypt(encrypted));
    }

    @Test
    public void deleteKeyRemovesOnlyThatVariantsKey() throws Exception {
        SecureStore cbc = store(0);
        SecureStore gcm = store(1);

        cbc.deleteKey(context);
        Map<String, ?> left = stored();
        assertEquals(1, left.size());
        assertArrayEquals(gcm.key.getEncoded(),
                wrapper.unwrap(Base64.decode((String) left.values().iterator().next(), Base64.DEFAULT)).getEncoded());

        // A store made after the delete saves a fresh key, different from the deleted one, and
        // brings the count back to 2.
        SecureStore next = store(0);
        assertFalse(Arrays.equals(cbc.key.getEncoded(), next.key.getEncoded()));
        assertEquals(2, stored().size());
    }
}
