package renbedex;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Why a check capture ended without an image, carried back to the caller in the result intent:
 * the name of the capture's failure reason (for example "LICENSE").
 */
public class RenbeDexErrorParcel implements Parcelable {

    /**
     * The reason given when the capture licence key can't be read or has expired.
     */
    public static final String REASON_LICENSE = "LICENSE";

    public static final Creator<RenbeDexErrorParcel> CREATOR = new Creator<RenbeDexErrorParcel>() {
        @Override
        public RenbeDexErrorParcel createFromParcel(Parcel in) {
            return new RenbeDexErrorParcel(in.readString());
        }

        @Override
        public RenbeDexErrorParcel[] newArray(int size) {
            return new RenbeDexErrorParcel[size];
        }
    };

    private final String reason;

    public RenbeDexErrorParcel(String reason) {
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The capture key has to be renewed before another capture can run.
     */
    public boolean isKeyExpired() {
        return REASON_LICENSE.equals(reason);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(reason);
    }

    @Override
    public String toString() {
        return "RenbeDexError[" + reason + "]";
    }
}
