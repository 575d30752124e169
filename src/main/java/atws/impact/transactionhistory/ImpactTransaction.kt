/*
 * Holds one transaction-history record and carries it between Android components as a Parcelable,
 * and formats its timestamp for display. Parcel writing and reading must handle the twelve fields
 * in the same order with the same types, because a Parcel stores values by position, not by name.
 * The date and time formatters are shared by every instance through the companion object.
 */
package atws.impact.transactionhistory

import android.os.Parcel
import android.os.Parcelable

import atws.app.R

import resources.StringResources

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ImpactTransaction(
    val recordId: Long,
    val conidEx: String,
    val secType: String,
    val symbol: String,
    val exchange: String?,
    val primaryExchange: String?,
    val currency: String?,
    val orderAccount: String,
    val impactPrimaryDescription: String,
    val timestamp: Long,
    val status: String,
    val cancellable: Boolean
) : Parcelable {
    /**
     * Treats timestamp as milliseconds since the epoch and formats the date and time separately.
     * It then inserts both into the IMPACT_DATE_AT_TIME string resource as its two arguments.
     */
    fun formatDateTime(): String {
        val date = Date(timestamp)
        val formattedDate = dateFormat.format(date)
        val formattedTime = timeFormat.format(date)

        return StringResources.getString(R.string.IMPACT_DATE_AT_TIME, formattedDate, formattedTime)
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.run {
            // Write order must match the constructor argument order used in createFromParcel,
            // field for field.
            writeLong(recordId)
            writeString(conidEx)
            writeString(secType)
            writeString(symbol)
            writeString(exchange)
            writeString(primaryExchange)
            writeString(currency)
            writeString(orderAccount)
            writeString(impactPrimaryDescription)
            writeLong(timestamp)
            writeString(status)
            // The boolean is stored as a byte, 1 for true and 0 for false. It is read back as true
            // only when the byte equals 1.
            writeByte((if (cancellable) 1 else 0).toByte())
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<ImpactTransaction> = object : Parcelable.Creator<ImpactTransaction> {
            // The nullable exchange, primaryExchange and currency fields are read without a check.
            // Every other string uses !!, so a null there throws NullPointerException while
            // unparcelling.
            override fun createFromParcel(source: Parcel): ImpactTransaction {
                return source.run {
                    ImpactTransaction(
                        readLong(),
                        readString()!!,
                        readString()!!,
                        readString()!!,
                        readString(),
                        readString(),
                        readString(),
                        readString()!!,
                        readString()!!,
                        readLong(),
                        readString()!!,
                        readByte().toInt() == 1
                    )
                }
            }

            // Required by Parcelable.Creator; it returns an array of the requested size filled
            // with nulls.
            override fun newArray(size: Int): Array<ImpactTransaction?> {
                return arrayOfNulls(size)
            }
        }

        /**
         * The fixed English locale keeps month abbreviations and digits independent of the device
         * language. The time zone is still the formatter's default.
         */
        private val dateFormat = SimpleDateFormat("MMM dd, yyyy", Locale.ENGLISH)
        private val timeFormat = SimpleDateFormat("HH:mm:ss", Locale.ENGLISH)

        /**
         * Forwards every argument unchanged, in order, to the primary constructor.
         */
        fun create(
            recordId: Long,
            conidEx: String,
            secType: String,
            symbol: String,
            exchange: String?,
            primaryExchange: String?,
            currency: String?,
            orderAccount: String,
            impactPrimaryDescription: String,
            timestamp: Long,
            status: String,
            cancellable: Boolean
        ): ImpactTransaction {
            return ImpactTransaction(
                recordId,
                conidEx,
                secType,
                symbol,
                exchange,
                primaryExchange,
                currency,
                orderAccount,
                impactPrimaryDescription,
                timestamp,
                status,
                cancellable
            )
        }
    }
}
