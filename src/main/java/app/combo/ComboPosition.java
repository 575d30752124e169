/*
 * Pairs a combo contract with a position size and moves it between components as an Android
 * Parcel. writeToParcel writes the contract's spec string and then the double, and CREATOR reads
 * them back in that same order, rebuilding the contract from its spec.
 */
package app.combo;

import android.os.Parcel;
import android.os.Parcelable;

import app.contracts.ComboContract;

public class ComboPosition implements Parcelable {

    public static final Creator<ComboPosition> CREATOR = new Creator<ComboPosition>() {
        public ComboPosition createFromParcel(Parcel in) {
            // The read order must match writeToParcel, string first and then double, or the fields
            // come back misaligned.
            return new ComboPosition(new ComboContract(in.readString()), in.readDouble());
        }

        public ComboPosition[] newArray(int size) {
            return new ComboPosition[size];
        }
    };


    public final ComboContract contract;
    public final double position;

    public ComboPosition(ComboContract contract, double position) {
        this.contract = contract;
        this.position = position;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(contract.getSpec());
        dest.writeDouble(position);
    }
}
