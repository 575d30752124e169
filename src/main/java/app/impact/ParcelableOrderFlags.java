package app.impact;

import android.os.Parcel;

import atws.shared.activity.orders.OrderEntryState;

/**
 * Order-entry state with one extra enabled flag. It is written after the superclass fields and
 * must be read back in the same position.
 */
public class ParcelableOrderFlags extends OrderEntryState {


    /**
     * New instances start enabled. A parceled instance takes the stored value instead.
     */
    public boolean enabled = true;

    public ParcelableOrderFlags() {
    }

    public ParcelableOrderFlags(Parcel in) {
        super(in);
        // Must stay after super(in), because writeToParcel writes this flag after the superclass
        // data.
        enabled = OrderEntryState.readFlag(in);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(booleanToInt(enabled));
    }

    public static final Creator<ParcelableOrderFlags> CREATOR = new Creator<ParcelableOrderFlags>() {
        @Override
        public ParcelableOrderFlags createFromParcel(Parcel in) {
            return new ParcelableOrderFlags(in);
        }

        @Override
        public ParcelableOrderFlags[] newArray(int size) {
            return new ParcelableOrderFlags[size];
        }
    };
}
