/*
 * Describes one position: its exchange, side, quantity, conidex and whether it is a close action.
 * It travels through a Parcel as four strings followed by an int flag, read back in the same
 * order.
 */
package app.marker

import android.os.Parcel
import android.os.Parcelable

data class ECSpeedBumpPositionEntry(
        val exchange: String,
        val side: String,
        val quantity: String,
        val conIdEx: String,
        val isCloseAction: Boolean
) : Parcelable {

    /**
     * Also called directly by ECSpeedBumpParams to read entries from the middle of a shared
     * parcel.
     */
    companion object CREATOR : Parcelable.Creator<ECSpeedBumpPositionEntry> {
        override fun createFromParcel(parcel: Parcel): ECSpeedBumpPositionEntry {
            return ECSpeedBumpPositionEntry(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<ECSpeedBumpPositionEntry?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(exchange)
        dest.writeString(side)
        dest.writeString(quantity)
        dest.writeString(conIdEx)
        // The boolean travels as an int, 1 for true and 0 for false; the reader treats any
        // non-zero value as true.
        dest.writeInt(if (isCloseAction) 1 else 0)
    }
}
