/*
 * Carries a saved screener id through a Parcel, writing and reading its single string in the same
 * order.
 */
package albevik

import android.os.Parcel
import android.os.Parcelable

data class AlbeVikParams(
    val savedScreenerId: String
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(savedScreenerId)
        }
    }

    companion object CREATOR : Parcelable.Creator<AlbeVikParams> {
        override fun createFromParcel(parcel: Parcel): AlbeVikParams {
            // Throws a NullPointerException if the parcel holds a null string where the id should
            // be.
            return AlbeVikParams(
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<AlbeVikParams?> {
            return arrayOfNulls(size)
        }
    }
}
