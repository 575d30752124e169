/*
 * Parcelable parameters: the conidex list to choose among, an optional specific conidex and
 * whether the speed bump was shown. They are written and read as a string list, a nullable string
 * and a 0/1 flag, in that order.
 */
package app.marker

import android.os.Parcel
import android.os.Parcelable

data class EventContractMultiExchangeParams @JvmOverloads constructor(
        val conIdExList: List<String>,
        val specificConIdEx: String?,
        val speedBumpShown: Boolean = false
) : Parcelable {

    companion object CREATOR : Parcelable.Creator<EventContractMultiExchangeParams> {
        override fun createFromParcel(parcel: Parcel): EventContractMultiExchangeParams {
            return EventContractMultiExchangeParams(
                    conIdExList = parcel.createStringArrayList()!!,
                    specificConIdEx = parcel.readString(),
                    speedBumpShown = parcel.readInt() != 0
            )
        }

        override fun newArray(size: Int): Array<EventContractMultiExchangeParams?> {
            return arrayOfNulls(size)
        }
    }

    /**
     * True when no specific conidex was given. A null written by writeString reads back as null,
     * so the answer is the same after parceling.
     */
    fun hasNoSpecificConIdEx() = specificConIdEx == null

    override fun describeContents() = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeStringList(conIdExList)
        dest.writeString(specificConIdEx)
        dest.writeInt(if (speedBumpShown) 1 else 0)
    }
}
