/*
 * Carries one account name through a Binder Parcel: writeToParcel writes the single string and
 * CREATOR reads it back, so the two must stay in step, and a null name comes back as null.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

/** Asks to sign in one account. */
public final class AuthRequest implements Parcelable {
    public final String accountName;

    public AuthRequest(String accountName) {
        this.accountName = accountName;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(accountName);
    }

    public static final Creator<AuthRequest> CREATOR = new Creator<AuthRequest>() {
        @Override
        public AuthRequest createFromParcel(Parcel source) {
            // Reads only the string; a presence int written before it, as in AuthBinderStubTest,
            // has to be read by the caller first.
            return new AuthRequest(source.readString());
        }

        @Override
        public AuthRequest[] newArray(int size) {
            return new AuthRequest[size];
        }
    };
}
