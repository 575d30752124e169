/*
 * Holds one alert's settings as a Parcelable value object: symbol, description, a list of
 * AlertParcelable condition entries, three flags, expiry, duration, name and message. Values
 * arrive either through the Builder, whose build() passes its fields to the all-field constructor,
 * or from a Parcel through CREATOR, which calls the Parcel constructor. writeToParcel and the
 * Parcel constructor form a pair that must handle the fields in the same order.
 */
package atws.shared.activity.alerts;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class AlertData implements Parcelable {
    public final String symbol;
    public final String description;
    /**
     * Entries are read back through AlertParcelable.CREATOR; the all-field constructor keeps the
     * list it is given, not a copy, so later changes to that list show here.
     */
    public final List<AlertParcelable> orders;
    public final boolean active;
    public final String expiry;
    public final boolean extendedHours;
    public final String duration;
    public final boolean emailNote;
    public final String name;
    public final String message;

    /**
     * Accepts a raw List and assigns it unchecked, so the element type isn't checked at this
     * point; no argument is checked for null.
     */
    public AlertData(String symbol, String description, List orders, boolean active, String expiry, boolean extendedHours, String duration, boolean emailNote, String name, String message) {
        this.symbol = symbol;
        this.description = description;
        this.orders = orders;
        this.active = active;
        this.expiry = expiry;
        this.extendedHours = extendedHours;
        this.duration = duration;
        this.emailNote = emailNote;
        this.name = name;
        this.message = message;
    }

    /**
     * Mutable builder with public fields and these defaults: empty symbol and description, an
     * empty orders list, all three flags false, and null expiry, duration, name and message.
     */
    public static class Builder {

        public String symbol = "";
        public String description = "";
        public List orders = new ArrayList<>();
        public boolean active = false;
        public String expiry = null;
        public boolean extendedHours = false;
        public String duration = null;
        public boolean emailNote = false;
        public String name;
        public String message;

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setOrders(List orders) {
            this.orders = orders;
            return this;
        }

        public Builder setDuration(String duration) {
            this.duration = duration;
            return this;
        }

        public Builder setExpiry(String expiry) {
            this.expiry = expiry;
            return this;
        }

        public Builder setEmailNote(boolean emailNote) {
            this.emailNote = emailNote;
            return this;
        }

        public Builder setDescription(String description) {
            this.description = description;
            return this;
        }

        public Builder setSymbol(String symbol) {
            this.symbol = symbol;
            return this;
        }

        public Builder setActive(boolean active) {
            this.active = active;
            return this;
        }

        public Builder setExtendedHours(boolean extendedHours) {
            this.extendedHours = extendedHours;
            return this;
        }

        public Builder setName(String name) {
            this.name = name;
            return this;
        }

        /**
         * Each call builds a new AlertData but hands over the builder's current orders list, so
         * several instances built from one builder share that list.
         */
        public AlertData build() {
            return new AlertData(symbol, description, orders, active, expiry, extendedHours, duration, emailNote, name, message);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
     * a field means changing both methods, or every later value is read from the wrong position.
     */
    public AlertData(Parcel parcel) {
        symbol = parcel.readString();
        description = parcel.readString();
        // readTypedList fills a list it is given, so an empty one is created first.
        orders = new ArrayList<>();
        parcel.readTypedList(orders, AlertParcelable.CREATOR);
        // Flags travel as ints: writeToParcel stores 1 or 0, and any non-zero value reads back as
        // true.
        active =  (parcel.readInt() != 0);
        expiry = parcel.readString();
        extendedHours = (parcel.readInt() != 0);
        duration = parcel.readString();
        emailNote = (parcel.readInt() != 0);
        name = parcel.readString();
        message = parcel.readString();
    }

    @Override
    public void writeToParcel(Parcel parcel, int i) {
        parcel.writeString(symbol);
        parcel.writeString(description);
        parcel.writeTypedList(orders);
        parcel.writeInt(active ? 1 : 0);
        parcel.writeString(expiry);
        parcel.writeInt(extendedHours ? 1 : 0);
        parcel.writeString(duration);
        parcel.writeInt(emailNote ? 1 : 0);
        parcel.writeString(name);
        parcel.writeString(message);
    }

    /**
     * Android rebuilds instances through this field; newArray only allocates an array of nulls of
     * the requested size.
     */
    public static final Creator<AlertData> CREATOR  = new Creator<AlertData>() {
        @Override
        public AlertData createFromParcel(Parcel parcel) {
            return new AlertData(parcel);
        }

        @Override
        public AlertData[] newArray(int i) {
            return new AlertData[i];
        }
    };

    public List getOrders() {
        return orders;
    }

    public String getName() {
        return name;
    }

    public boolean isActive() {
        return active;
    }

    public String getExpiry() {
        return expiry;
    }

    public String getDescription() {
        return description;
    }

    public boolean isExtendedHours() {
        return extendedHours;
    }

    public String getDuration() {
        return duration;
    }

    public boolean isEmailNote() {
        return emailNote;
    }

    public String getSymbol() {
        return symbol;
    }

    public String getMessage() {
        return message;
    }
}
