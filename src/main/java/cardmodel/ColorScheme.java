package cardmodel;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONObject;

/**
 * A merchant a debit card payment may be pre-authorised for, as the key service lists it:
 * {id, name, period, standard}. A standard entry is a pre-authorisation not tied to one merchant;
 * the period says how long a pre-authorisation lasts.
 */
public class ColorScheme implements Parcelable {
    private final String id;
    private final String name;
    private final String period;
    private final boolean standard;

    public ColorScheme(JSONObject json) {
        id = json.optString("id");
        name = json.optString("name");
        period = json.optString("period");
        standard = json.optBoolean("standard");
    }

    protected ColorScheme(Parcel in) {
        id = in.readString();
        name = in.readString();
        period = in.readString();
        standard = in.readByte() != 0;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getPeriod() {
        return period;
    }

    public boolean isStandard() {
        return standard;
    }

    @Override
    public String toString() {
        return name;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        dest.writeString(period);
        dest.writeByte((byte) (standard ? 1 : 0));
    }

    public static final Parcelable.Creator<ColorScheme> CREATOR = new Parcelable.Creator<ColorScheme>() {
        @Override
        public ColorScheme createFromParcel(Parcel in) {
            return new ColorScheme(in);
        }

        @Override
        public ColorScheme[] newArray(int size) {
            return new ColorScheme[size];
        }
    };
}
