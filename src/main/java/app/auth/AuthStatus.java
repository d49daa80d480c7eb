/*
 * Carries a single status int through a Binder Parcel; AuthBinderStubTest sends it with code 9.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

/** The status code of a sign-in. */
public final class AuthStatus implements Parcelable {
    public final int statusCode;

    public AuthStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field written, so createFromParcel reads exactly one int and any
        // further data stays unread in the Parcel.
        dest.writeInt(statusCode);
    }

    public static final Creator<AuthStatus> CREATOR = new Creator<AuthStatus>() {
        @Override
        public AuthStatus createFromParcel(Parcel source) {
            return new AuthStatus(source.readInt());
        }

        @Override
        public AuthStatus[] newArray(int size) {
            return new AuthStatus[size];
        }
    };
}
