/*
 * Sends Binder transactions to AuthCallbacks and to a bare AuthBinderStub the way Play services
 * would, then reads each reply. Code 8 posts its AuthResponse to the main looper, so the receiver
 * sees it only after the looper idles. Codes 3, 4, 6, 7 and 9 are read and answered without
 * reaching the receiver. An unknown code returns false, and a wrong interface token or a leftover
 * argument comes back as an exception in the reply.
 */
package app.signin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.BadParcelableException;
import android.os.Looper;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.auth.AuthRequest;
import app.auth.AuthResponse;
import app.auth.AuthStatus;
import app.callbacks.AuthCallbacks;
import app.token.TokenRequest;

@RunWith(RobolectricTestRunner.class)
public class AuthBinderStubTest {
    private final List<AuthResponse> received = new ArrayList<>();
    private final AuthCallbacks callbacks = new AuthCallbacks(received::add);

    /** Plays Play services: writes the token and the typed arguments, transacts, returns the reply. */
    private static Parcel transact(AuthBinderStub binder, int code, String token, Parcelable... arguments) throws Exception {
        Parcel data = Parcel.obtain();
        Parcel reply = Parcel.obtain();
        data.writeInterfaceToken(token);
        for (Parcelable argument : arguments) {
            data.writeInt(1);
            argument.writeToParcel(data, 0);
        }
        assertTrue(binder.transact(code, data, reply, 0));
        // The reply's position sits where the stub stopped writing, so it is rewound before
        // readException reads it.
        reply.setDataPosition(0);
        return reply;
    }

    @Test
    public void code8HandsEachResponseToTheCallbacksMaker() throws Exception {
        // readException throws if the stub wrote an exception into the reply, and does nothing
        // otherwise.
        transact(callbacks, 8, AuthCallbacks.DESCRIPTOR, new AuthResponse(0, "token-a")).readException();
        transact(callbacks, 8, AuthCallbacks.DESCRIPTOR, new AuthResponse(16, null)).readException();
        // Nothing has arrived yet: the response was posted to the main-thread handler, not
        // delivered on the calling thread.
        assertTrue(received.isEmpty());

        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(2, received.size());
        assertEquals(0, received.get(0).statusCode);
        assertEquals("token-a", received.get(0).token);
        assertEquals(16, received.get(1).statusCode);
        // A null token survives the Parcel round trip.
        assertEquals(null, received.get(1).token);
    }

    @Test
    public void otherKnownCodesReadTheirArgumentsAndReplyWithoutException() throws Exception {
        GoogleSignInAccount account = GoogleSignInAccount.createDefault();
        String d = AuthCallbacks.DESCRIPTOR;
        transact(callbacks, 3, d, new TokenRequest("email"), new AuthRequest("a@example.com")).readException();
        transact(callbacks, 4, d, Status.RESULT_SUCCESS).readException();
        transact(callbacks, 6, d, Status.RESULT_CANCELED).readException();
        transact(callbacks, 7, d, Status.RESULT_SUCCESS, account).readException();
        transact(callbacks, 9, d, new AuthStatus(0)).readException();

        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(received.isEmpty());
    }

    @Test
    public void unknownCodeWrongTokenAndUnreadDataFail() throws Exception {
        Parcel data = Parcel.obtain();
        data.writeInterfaceToken(AuthCallbacks.DESCRIPTOR);
        // Unknown code 5 gives false without an exception.
        assertFalse(callbacks.transact(5, data, Parcel.obtain(), 0));

        // transact still returns true here; the SecurityException is written into the reply and
        // rethrown by readException.
        Parcel wrongToken = transact(callbacks, 4, "other.Interface", Status.RESULT_SUCCESS);
        assertThrows(SecurityException.class, wrongToken::readException);

        // The Status after the AuthStatus is never read, so the unread-data check fails.
        Parcel extra = transact(callbacks, 9, AuthCallbacks.DESCRIPTOR, new AuthStatus(0), Status.RESULT_SUCCESS);
        assertThrows(BadParcelableException.class, extra::readException);
    }

    @Test
    public void descriptorBinderChecksTokenAndDispatches() throws Exception {
        List<Integer> codes = new ArrayList<>();
        // Made with a descriptor, the stub checks the token against it and only then calls
        // dispatchTransaction.
        AuthBinderStub binder = new AuthBinderStub("app.Service") {
            @Override
            public boolean dispatchTransaction(int code, Parcel data, Parcel reply) {
                codes.add(code);
                return true;
            }
        };

        transact(binder, 42, "app.Service");
        assertEquals(List.of(42), codes);
        assertThrows(SecurityException.class, transact(binder, 43, "other.Interface")::readException);
        // The rejected token never reaches dispatchTransaction, so 43 isn't recorded.
        assertEquals(List.of(42), codes);
    }
}
