package core;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A mutable holder of a secret text (a PIN, a code, a password) passed between screens and
 * actions. toString does not show the text, so the holder can be logged.
 */
public class ObservableString implements Parcelable {
    private volatile String value;

    public ObservableString() {
    }

    public ObservableString(String value) {
        this.value = value;
    }

    public String get() {
        return value;
    }

    public String getValue() {
        return value;
    }

    public void set(String value) {
        this.value = value;
    }

    /** Whether a non-empty value is held. */
    public boolean hasValue() {
        return value != null && !value.isEmpty();
    }

    @Override
    public String toString() {
        return value == null ? "null" : "***(" + value.length() + ")";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(value);
    }

    public static final Creator<ObservableString> CREATOR = new Creator<ObservableString>() {
        @Override
        public ObservableString createFromParcel(Parcel in) {
            return new ObservableString(in.readString());
        }

        @Override
        public ObservableString[] newArray(int size) {
            return new ObservableString[size];
        }
    };
}
