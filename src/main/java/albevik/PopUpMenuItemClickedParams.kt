/*
 * Holds a clicked pop-up menu item's id, code and display name, and moves them through a Parcel.
 */
package albevik

import android.os.Parcel
import android.os.Parcelable

data class PopUpMenuItemClickedParams(
    val itemId: String,
    val menuItemCode: String,
    val menuItemDisplayName: String,
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Writes the three strings in declaration order; createFromParcel must read them back in the
     * same order, or the fields end up swapped.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.apply {
            writeString(itemId)
            writeString(menuItemCode)
            writeString(menuItemDisplayName)
        }
    }

    companion object CREATOR : Parcelable.Creator<PopUpMenuItemClickedParams> {
        override fun createFromParcel(parcel: Parcel): PopUpMenuItemClickedParams {
            // Each !! throws if the parcel yields null for that field.
            return PopUpMenuItemClickedParams(
                parcel.readString()!!,
                parcel.readString()!!,
                parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<PopUpMenuItemClickedParams?> {
            return arrayOfNulls(size)
        }
    }
}
