/*
 * Carries the OCA group id, the main order id and an optional account to the pending OCA order
 * list screen, written to and read from a Parcel by hand.
 */
package app.dialog

import android.os.Parcel
import android.os.Parcelable

/**
 * Params definition for Pending OCA Order List
 */
data class PendingOcaOrderListFragmentParams(val ocaGroupId: String, val mainOrderId: Long, val orderAccount: String?) : Parcelable {
    override fun describeContents(): Int = 0

    /**
     * createFromParcel must read the fields in this exact order: string, long, then the nullable
     * string.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeString(ocaGroupId)
        dest.writeLong(mainOrderId)
        dest.writeString(orderAccount)
    }

    companion object {
        @JvmField
        val CREATOR = object : Parcelable.Creator<PendingOcaOrderListFragmentParams> {
            override fun createFromParcel(parcel: Parcel): PendingOcaOrderListFragmentParams = with(parcel) {
                PendingOcaOrderListFragmentParams(readString()!!, readLong(), readString())
            }

            override fun newArray(size: Int): Array<PendingOcaOrderListFragmentParams?> =
                arrayOfNulls(size)
        }
    }
}
