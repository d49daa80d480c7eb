package app.signin;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;

/** Reads the arguments of a Binder transaction. */
public final class ParcelHelper {
    private ParcelHelper() {
    }

    /** Reads the int that says whether an object follows: null when 0, else the creator's object. */
    public static Object readTyped(Parcel parcel, Parcelable.Creator<?> creator) {
        if (parcel.readInt() == 0) {
            return null;
        }
        return creator.createFromParcel(parcel);
    }

    /** Fails when the caller sent more than was read. */
    public static void ensureFullyRead(Parcel parcel) {
        int unread = parcel.dataAvail();
        if (unread > 0) {
            throw new BadParcelableException("Parcel data not fully consumed, unread size: " + unread);
        }
    }
}
