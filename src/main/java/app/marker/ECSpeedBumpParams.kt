/*
 * Carries a list of position entries plus order side, current exchange and current conidex through
 * a Parcel. writeToParcel writes the entry count, then each entry, then the three strings, and
 * createFromParcel must read them back in exactly that order.
 */
package app.marker

import android.os.Parcel
import android.os.Parcelable

data class ECSpeedBumpParams(
        val positions: List<ECSpeedBumpPositionEntry>,
        val orderSide: String,
        val currentExchange: String,
        val currentConidEx: String
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<ECSpeedBumpParams> {
        override fun createFromParcel(parcel: Parcel): ECSpeedBumpParams {
            // The count written first says how many entries follow; a count of zero gives an empty
            // list.
            val positionsSize = parcel.readInt()
            val positions = mutableListOf<ECSpeedBumpPositionEntry>()
            repeat(positionsSize) {
                positions.add(ECSpeedBumpPositionEntry.createFromParcel(parcel))
            }

            return ECSpeedBumpParams(
                    positions,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<ECSpeedBumpParams?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(positions.size)
        // Each entry writes its own fields inline, so the entry reader consumes exactly what its
        // writer put here.
        positions.forEach { it.writeToParcel(dest, flags) }
        dest.writeString(orderSide)
        dest.writeString(currentExchange)
        dest.writeString(currentConidEx)
    }
}
