/*
 * Holds a name and a sequence number that can cross an Android Parcel. writeToParcel writes the
 * name and then the sequence, and CREATOR reads them back in that same order, so the two must
 * change together.
 */
package orders;

import android.os.Parcel;
import android.os.Parcelable;

public class OrderKey implements Parcelable {

    public final String          name;
    public final long sequence;

    public OrderKey(String name, long sequence) {
        this.name        = name;
        this.sequence     = sequence;
    }

    public String getName() {
        return name;
    }

    public long getSequence() {
        return sequence;
    }

    @Override
    public int describeContents() {
        // Zero because only a string and a long are written, with no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeLong  (sequence);
    }

    public static final Parcelable.Creator<OrderKey> CREATOR = new Parcelable.Creator<OrderKey>() {
        @Override
        public OrderKey createFromParcel(Parcel item) {
            return new OrderKey(
                 item.readString(),
                 item.readLong()
            );
        }

        @Override
        public OrderKey[] newArray(int size) {
            return new OrderKey[size];
        }
    };
}
