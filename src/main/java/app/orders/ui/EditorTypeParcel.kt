/*
 * Parcels an order editor type by writing its enum ordinal and reading it back as an index into
 * values().
 */
package app.orders.ui

import android.os.Parcel
import android.os.Parcelable
import atws.shared.activity.orders.oe2.Oe2EditorType

class EditorTypeParcel(val editorType: Oe2EditorType) : Parcelable {

    /**
     * Writer and reader must share the same constant order. An ordinal outside values() throws
     * ArrayIndexOutOfBoundsException.
     */
    constructor(source: Parcel) : this(Oe2EditorType.values()[source.readInt()])

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(editorType.ordinal)
    }

    override fun describeContents() = 0

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<EditorTypeParcel> = object : Parcelable.Creator<EditorTypeParcel> {
            override fun createFromParcel(source: Parcel): EditorTypeParcel = EditorTypeParcel(source)
            // Returns an empty array of the requested size, as Parcelable.Creator requires.
            override fun newArray(size: Int): Array<EditorTypeParcel?> = arrayOfNulls(size)
        }
    }

}
