package ibkeydata;

import android.os.Parcel;

import core.ObservableString;

/**
 * A secret text that screens keep across a restore: a challenge being answered, or a new
 * password to show once.
 */
public class PasswordData extends ObservableString {
    public PasswordData() {
    }

    public PasswordData(String value) {
        super(value);
    }

    public String getChallenge() {
        return get();
    }

    public void setChallenge(String challenge) {
        set(challenge);
    }

    public static final Creator<PasswordData> CREATOR = new Creator<PasswordData>() {
        @Override
        public PasswordData createFromParcel(Parcel in) {
            return new PasswordData(in.readString());
        }

        @Override
        public PasswordData[] newArray(int size) {
            return new PasswordData[size];
        }
    };
}
