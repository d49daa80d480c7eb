/*
 * Carries one scope string through a Binder Parcel, as AuthBinderStubTest's code 3 sends with
 * scope "email".
 */
package app.token;

import android.os.Parcel;
import android.os.Parcelable;

/** Asks for a token for one scope. */
public final class TokenRequest implements Parcelable {
    public final String scope;

    public TokenRequest(String scope) {
        this.scope = scope;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This is the only field written; CREATOR reads the one string back, and a null scope
        // comes back as null.
        dest.writeString(scope);
    }

    public static final Creator<TokenRequest> CREATOR = new Creator<TokenRequest>() {
        @Override
        public TokenRequest createFromParcel(Parcel source) {
            return new TokenRequest(source.readString());
        }

        @Override
        public TokenRequest[] newArray(int size) {
            return new TokenRequest[size];
        }
    };
}
