/*
 * Carries a sign-in status code and token through a Binder Parcel, written and read back in that
 * order; AuthBinderStubTest sends (16, null) this way and gets a null token back.
 */
package app.auth;

import android.os.Parcel;
import android.os.Parcelable;

/** The answer to a sign-in: its status code and, on success, the token. */
public final class AuthResponse implements Parcelable {
    public final int statusCode;
    public final String token;

    public AuthResponse(int statusCode, String token) {
        this.statusCode = statusCode;
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The int must come before the string, since createFromParcel reads them in this order.
        dest.writeInt(statusCode);
        dest.writeString(token);
    }

    public static final Creator<AuthResponse> CREATOR = new Creator<AuthResponse>() {
        @Override
        public AuthResponse createFromParcel(Parcel source) {
            return new AuthResponse(source.readInt(), source.readString());
        }

        @Override
        public AuthResponse[] newArray(int size) {
            return new AuthResponse[size];
        }
    };
}
