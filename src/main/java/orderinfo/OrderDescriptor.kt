/*
 * Captures an order's security type, display texts, side, quantity and outside-regular-hours flag,
 * and turns them into a one-line description. describe picks a string template by security type,
 * side and the outside flag. It then adjusts the quantity and contract name and formats the
 * template with side, quantity and name. The object travels as a Parcelable, and create builds one
 * from OrderDataParcelable.
 */
package orderinfo

import android.os.Parcel
import android.os.Parcelable
import app.contracts.SecurityType
import app.resources.StringIds
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.control.AEventSide
import control.Record
import control.TradeAction
import resources.StringResources
import orders.OrderRulesResponse

class OrderDescriptor(
    val secType: SecurityType,
    val primaryText: String?,
    val secondaryText: String?,
    val side: TradeAction,
    val quantity: String?,
    val outsideRth: Boolean?,
) : Parcelable {

    fun describe(
        orderRulesResponse: OrderRulesResponse?,
        record: Record?
    ): CharSequence {
        var quantity = quantity
        val resId: Int
        val sideName = side.name
        // Branch order matters: crypto and fund types are handled before the outside-hours case,
        // so an outside-hours fund order never gets secondaryText appended to its quantity.
        when {
            SecurityType.isCrypto(secType) -> {
                // Crypto returns early without a template, using secondaryText as the name when
                // outsideRth is true and primaryText otherwise.
                return "$sideName ${quantity} ${if (outsideRth == true) secondaryText else primaryText}"
            }

            SecurityType.isFund(secType) -> {
                if (side.isBuy) {
                    // When a price format key exists, the quantity is passed through String.format
                    // with it; otherwise only its string form is kept.
                    orderRulesResponse?.priceFormatKey.let {
                        quantity = if (it == null) {
                            quantity.toString()
                        } else {
                            String.format(it, quantity)
                        }
                    }
                    resId = StringIds.orderDescriptionExtended
                } else {
                    resId = StringIds.orderDescriptionStandard
                }
            }
            outsideRth == true -> {
                // Here secondaryText is appended to the quantity, so quantity 10 becomes "10 "
                // followed by that text.
                quantity = "$quantity ${secondaryText}"
                resId = StringIds.orderDescriptionExtended
            }
            SecurityType.isOption(secType) ||
                    SecurityType.isBag(secType) ||
                    SecurityType.isEventContract(secType) ||
                    SecurityType.isFuture(secType) -> {
                resId = StringIds.orderDescriptionExtended
            }
            else -> {
                resId = StringIds.orderDescriptionStandard
            }
        }


        val contractName = if (SecurityType.isEventContract(secType)) {
            // Event contracts append the resolved side display name; with no side, an empty string
            // follows a trailing space.
            val eventSide = AEventSide.fromEventContractSide(record?.eventContractSide())
            "$primaryText ${eventSide?.displayName?.let { StringResources.resolveString(it) } ?: ""}"
        } else primaryText


        return StringResources.getString(resId, sideName, quantity, contractName)
    }

    companion object {
        @JvmStatic
        fun create(
            secType: SecurityType,
            primaryText: String?,
            secondaryText: String?,
            side: TradeAction,
            orderData: OrderDataParcelable
        ): OrderDescriptor {
            return OrderDescriptor(secType, primaryText, secondaryText, side, orderData.quantity, orderData.outsideRth?.toBoolean())
        }

        @JvmField
        val CREATOR: Parcelable.Creator<OrderDescriptor> = object : Parcelable.Creator<OrderDescriptor> {
            override fun createFromParcel(source: Parcel): OrderDescriptor {
                // Reads back what writeToParcel wrote. A null outsideRth was written as "null", so
                // it comes back as false.
                return OrderDescriptor(
                    secType = SecurityType.get(source.readString()),
                    primaryText = source.readString(),
                    secondaryText = source.readString(),
                    side = TradeAction.get(source.readString()),
                    quantity = source.readString(),
                    outsideRth = source.readString()?.toBoolean() == true,
                )
            }

            override fun newArray(size: Int): Array<OrderDescriptor?> = arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int = 0

    override fun writeToParcel(dest: Parcel, flags: Int) {
        // Fields must be written in the same order that createFromParcel reads them.
        dest.writeString(secType.code)
        dest.writeString(primaryText)
        dest.writeString(secondaryText)
        dest.writeString(side.code.toString())
        dest.writeString(quantity)
        dest.writeString(outsideRth.toString())
    }
}
