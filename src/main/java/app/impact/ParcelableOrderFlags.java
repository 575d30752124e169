package app.impact;

import android.os.Parcel;

import atws.shared.activity.orders.BaseOrderEntryDataHolder;
import atws.shared.activity.orders.OrderEntryState;

/**
 * Order-entry state with an extra enabled flag and the saved quantity. They are written after the
 * superclass fields and must be read back in the same order.
 */
public class ParcelableOrderFlags extends OrderEntryState {


    /**
     * New instances start enabled. A parceled instance takes the stored value instead.
     */
    public boolean enabled = true;

    /** The ticket's quantity when the state was saved; null without one. */
    public Double quantity;

    public ParcelableOrderFlags() {
    }

    public ParcelableOrderFlags(Parcel in) {
        super(in);
        // Must stay after super(in), because writeToParcel writes this flag after the superclass
        // data.
        enabled = OrderEntryState.readFlag(in);
        quantity = OrderEntryState.readFlag(in) ? Double.valueOf(in.readDouble()) : null;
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

    /** A quantity (not an amount) is entered: saved as the control type the holder takes back. */
    public void setQuantityMode(boolean quantityMode) {
        setControlType(quantityMode ? BaseOrderEntryDataHolder.ControlType.QUANTITY : BaseOrderEntryDataHolder.ControlType.AMOUNT);
    }

    public void setQuantity(Double quantity) {
        this.quantity = quantity;
    }

    public Double getQuantity() {
        return quantity;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(booleanToInt(enabled));
        dest.writeInt(booleanToInt(quantity != null));
        if (quantity != null) {
            dest.writeDouble(quantity);
        }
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
