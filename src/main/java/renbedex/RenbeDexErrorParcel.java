/*
 * Carries the capture error across a Parcel as its reason string alone: writeToParcel writes it
 * and CREATOR rebuilds the error from it. The label, message and finality are then worked out
 * again by RenbeDexError.
 */
package renbedex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The capture error as it is carried back to the caller in the result intent.
 */
public class RenbeDexErrorParcel extends RenbeDexError implements Parcelable {

    public static final Creator<RenbeDexErrorParcel> CREATOR = new Creator<RenbeDexErrorParcel>() {
        @Override
        public RenbeDexErrorParcel createFromParcel(Parcel in) {
            // Reads back the one string that writeToParcel wrote; a null reason comes back as
            // null.
            return new RenbeDexErrorParcel(in.readString());
        }

        @Override
        public RenbeDexErrorParcel[] newArray(int size) {
            return new RenbeDexErrorParcel[size];
        }
    };

    public RenbeDexErrorParcel(String reason) {
        super(reason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(getReason());
    }
}
