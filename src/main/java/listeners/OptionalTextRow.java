/*
 * Immutable label and value pair that travels as a Parcelable and compares by value, so equal rows
 * match in lists, sets and diffs. The parcel holds the label and then the value, and CREATOR reads
 * them in that order.
 */
package listeners;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Objects;

/**
 * A label with a value that may be missing, one row of a compliance annotation timeline.
 */
public final class OptionalTextRow implements Parcelable {
    private final String label;
    private final String value;

    public OptionalTextRow(String label, String value) {
        this.label = label;
        this.value = value;
    }

    public String getLabel() {
        return label;
    }

    public String getValue() {
        return value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        // The instanceof test also turns null into false; because the class is final, no subclass
        // can make equals asymmetric.
        if (!(o instanceof OptionalTextRow)) {
            return false;
        }
        OptionalTextRow other = (OptionalTextRow) o;
        // Objects.equals lets either field be null: two rows with the same label and both values
        // null are equal.
        return Objects.equals(label, other.label) && Objects.equals(value, other.value);
    }

    @Override
    public int hashCode() {
        // Hashes the same two fields that equals compares, so equal rows always give equal hashes.
        return Objects.hash(label, value);
    }

    @Override
    public String toString() {
        return "OptionalTextRow[" + label + ", " + value + "]";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(label);
        dest.writeString(value);
    }

    public static final Creator<OptionalTextRow> CREATOR = new Creator<OptionalTextRow>() {
        @Override
        public OptionalTextRow createFromParcel(Parcel in) {
            // Arguments are evaluated left to right, so the label is read first, as writeToParcel
            // wrote it.
            return new OptionalTextRow(in.readString(), in.readString());
        }

        @Override
        public OptionalTextRow[] newArray(int size) {
            return new OptionalTextRow[size];
        }
    };
}
