/*
 * Base for a Binder object that receives incoming transactions and turns them into calls. The
 * constructor that takes a descriptor sets variant 1, which checks the interface token and then
 * forwards each transaction to dispatchTransaction for subclasses to handle. The no-argument
 * constructor sets variant 0, which casts itself to AuthCallbacks and reads the arguments of codes
 * 3, 4, 6, 7, 8 and 9 itself. Code 8 also posts a CallbackTask carrying the decoded AuthResponse
 * to the callbacks' handler, and unknown codes return false.
 */
package app.signin;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

import app.tasks.CallbackTask;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.common.api.Status;

import app.token.TokenRequest;

import app.callbacks.AuthCallbacks;

import app.auth.AuthRequest;
import app.auth.AuthResponse;
import app.auth.AuthStatus;

public abstract class AuthBinderStub extends Binder implements IInterface {

    /**
     * 1 when a descriptor was attached in the constructor, otherwise 0; selects the path
     * onTransact takes.
     */
    public final int variant;

    public AuthBinderStub(final String descriptor) {
        variant = 1;
        // attachInterface registers this object under descriptor, so queryLocalInterface with that
        // descriptor returns it within the same process.
        this.attachInterface(this, descriptor);
    }

    public AuthBinderStub() {
        variant = 0;
    }

    @Override
    public final IBinder asBinder() {
        return this;
    }

    /**
     * Variant 1 hook whose default returns false, which tells Binder the code is unknown; a
     * subclass returns true for each code it handles.
     */
    public boolean dispatchTransaction(
            final int transactionCode,
            final Parcel data,
            final Parcel reply) {
        return false;
    }

    @Override
    public final boolean onTransact(
            final int transactionCode,
            final Parcel data,
            final Parcel reply,
            final int flags) throws RemoteException {
        switch (variant) {
            case 0 -> {
                // Codes above the user range are offered to Binder first
                if (transactionCode > IBinder.LAST_CALL_TRANSACTION) {
                    // A higher code that Binder does not handle skips the interface check and ends
                    // in the default case, returning false.
                    if (super.onTransact(transactionCode, data, reply, flags)) {
                        return true;
                    }
                } else {
                    // enforceInterface throws SecurityException when the interface token at the
                    // start of data does not match this descriptor.
                    data.enforceInterface(this.getInterfaceDescriptor());
                }
                // A variant 0 object must itself be an AuthCallbacks, or this cast throws
                // ClassCastException.
                final AuthCallbacks authCallbacks = (AuthCallbacks) this;
                switch (transactionCode) {
                    case 3 -> {
                        // Arguments are read in the order the sender wrote them, and
                        // ensureFullyRead follows each set of reads.
                        final TokenRequest tokenRequest = (TokenRequest) ParcelHelper.readTyped(data, TokenRequest.CREATOR);
                        final AuthRequest authRequest = (AuthRequest) ParcelHelper.readTyped(data, AuthRequest.CREATOR);
                        ParcelHelper.ensureFullyRead(data);
                    }
                    case 4 -> {
                        final Status status = (Status) ParcelHelper.readTyped(data, Status.CREATOR);
                        ParcelHelper.ensureFullyRead(data);
                    }
                    case 6 -> {
                        final Status status = (Status) ParcelHelper.readTyped(data, Status.CREATOR);
                        ParcelHelper.ensureFullyRead(data);
                    }
                    case 7 -> {
                        final Status status = (Status) ParcelHelper.readTyped(data, Status.CREATOR);
                        final GoogleSignInAccount googleSignInAccount = (GoogleSignInAccount) ParcelHelper.readTyped(data, GoogleSignInAccount.CREATOR);
                        ParcelHelper.ensureFullyRead(data);
                    }
                    case 8 -> {
                        final AuthResponse authResponse = (AuthResponse) ParcelHelper.readTyped(data, AuthResponse.CREATOR);
                        ParcelHelper.ensureFullyRead(data);
                        // The task is posted to authCallbacks.handler rather than run on the
                        // binder thread that delivered the call.
                        final CallbackTask task = new CallbackTask(10, authCallbacks, authResponse);
                        authCallbacks.handler.post(task);
                    }
                    case 9 -> {
                        final AuthStatus authStatus = (AuthStatus) ParcelHelper.readTyped(data, AuthStatus.CREATOR);
                        ParcelHelper.ensureFullyRead(data);
                    }
                    default -> {
                        return false;
                    }
                }
                // Every decoded code ends with an empty no-exception reply and true, telling the
                // caller the transaction was handled.
                reply.writeNoException();
                return true;
            }
            default -> {
                if (transactionCode > IBinder.LAST_CALL_TRANSACTION) {
                    if (super.onTransact(transactionCode, data, reply, flags)) {
                        return true;
                    }
                } else {
                    data.enforceInterface(this.getInterfaceDescriptor());
                }
                // Codes above LAST_CALL_TRANSACTION that Binder did not handle also reach
                // dispatchTransaction, without the interface check.
                return this.dispatchTransaction(transactionCode, data, reply);
            }
        }

    }
}
