/*
 * Stateless helpers for the order preview flow, kept in a companion object so Java callers reach
 * the JvmStatic ones as static methods. They build display text for a contract record, where codes
 * from an order status record override the record's own, and create OrderItem instances from
 * parcelled order form data for a regular or a swap order. Others choose the string resource for
 * an event side and decide whether a preview may be shown for the current contract and session
 * state.
 */
package atws.shared.orders.preview

import account.AllocationDataHolder
import atws.shared.activity.orders.BaseOrderFragment
import atws.shared.activity.orders.OrderDataParcelable
import atws.shared.activity.orders.OrderIntentArgs
import atws.shared.util.BaseUIUtil
import app.contracts.ContractDescription2
import app.contracts.SecurityType
import control.AppType
import control.EventContractData
import control.PriceRule
import control.Record
import orders.OrderItem
import orders.OrderStatusRecord
import orders.OrderTypeToken
import orders.TimeInForce
import app.resources.StringIds
import app.logging.StringUtils
import utils.CommonUtils2

/**
 * Utility method related to order preview feature
 */
abstract class OrderPreviewUtil {
    companion object {

        @JvmStatic
        fun getOrderOrigin(args: OrderIntentArgs?): String? {
            // The intent extra wins when present and non-empty; otherwise the quote item's
            // originator is used, and a null args gives null.
            return args?.getIntent()
                ?.getStringExtra("atws.act.contractdetails.orderOrigin")
                ?.takeIf { it.isNotEmpty() } ?: args?.getArgs()?.getQuoteItem()?.getOriginator()
        }

        /**
         * Returns text representation of supplied [record] and [statusRecord].
         */
        @JvmStatic
        fun describeRecord(record: Record?, exchange: String? = null, statusRecord: OrderStatusRecord? = null): String {
            if (record == null) {
                return ""
            }
            val securityCode = SecurityType.get(record.getSecType())
            // Combo (BAG) records get their description followed by an exchange part: the status
            // record's secondary code when it has bag data, else the given exchange, else the
            // tertiary code from getTertiaryCode.
            return if (SecurityType.BAG == securityCode) {
                var ex = exchange
                if (statusRecord?.getBagData() != null) {
                    ex = statusRecord.getSecondaryCode()
                } else if (!StringUtils.isNotEmpty(ex)) {
                    ex = getTertiaryCode(record, statusRecord)
                }
                "${record.getDescription()} $ex"
            } else {
                StringUtils.notNull(buildRecordText(record, exchange, statusRecord))
            }
        }

        fun getPrimaryCode(record: Record?, statusRecord: OrderStatusRecord?): String? {
            // Each of these three lookups takes the order status value first and falls back to the
            // record's, so an order's own codes win over the contract's.
            val orderPrimary = statusRecord?.getPrimaryCode()
            return orderPrimary ?: record?.getPrimaryCode()
        }

        fun getSecondaryCode(record: Record?, statusRecord: OrderStatusRecord?): String? {
            val orderSecondary = statusRecord?.getSecondaryCode()
            return orderSecondary ?: record?.getSecondaryCode()
        }

        fun getTertiaryCode(record: Record?, statusRecord: OrderStatusRecord?): String? {
            val orderTertiary = statusRecord?.getTertiaryCode()
            return orderTertiary ?: record?.getTertiaryCode()
        }

        fun createOrder(orderData: OrderDataParcelable, conIdEx: String, sideCode: Char, isUsMarket: Boolean, priceRule: PriceRule): OrderItem {
            val accountId = orderData.getAccountId()
            val allocationData = AllocationDataHolder.getAllocation(accountId)
            // Unset timestamps become null, so setTimestamp below receives null for them.
            val timestamp = orderData.getTimestamp()?.takeUnless { CommonUtils2.isUnsetValue(it) }
            val quantity = orderData.getQuantity()
            val tif = orderData.getTimeInForce()
            val simpleQuantity = orderData.getSimpleQuantity()

            // String.toBoolean is true only for "true" ignoring case; a null simple-quantity value
            // throws here.
            val isSimpleQuantity = simpleQuantity!!.toBoolean()

            val orderTypeToken = OrderTypeToken.fromCode(orderData.getOrderType())
            // Prices are parsed only for order types that use them; otherwise, or when parsing
            // yields no price, Double.MAX_VALUE is passed, so a market order gets MAX_VALUE for
            // both price and aux price.
            val price = if (orderTypeToken.hasLimitPrice()) priceRule.parse(BaseUIUtil.stripBidiIfNeeded(orderData.getPrice())) else null
            val priceValue = price?.value ?: Double.MAX_VALUE

            val auxPrice = if (orderTypeToken.isStopFamily()) priceRule.parse(BaseUIUtil.stripBidiIfNeeded(orderData.getAuxPrice())) else null
            val auxOrderPriceValue = auxPrice?.value ?: Double.MAX_VALUE

            val outsideRth = orderData.getOutsideRth()?.toBoolean()
            val finalQty = BaseUIUtil.toDoubleOrZero(quantity)
            return OrderItem.createOrder(
                accountId,
                conIdEx,
                finalQty,
                null,
                null,
                null,
                orderTypeToken,
                sideCode,
                priceValue,
                auxOrderPriceValue,
                System.currentTimeMillis().toString(),
                null, tif,
                isUsMarket, isSimpleQuantity, null, outsideRth, orderData.isInCash(),
                allocationData?.getId()
            ).apply {
                setTimestamp(timestamp)
            }
        }

        fun createSwapOrder(orderData: OrderDataParcelable, sourceConid: String?, targetConidEx: String?): OrderItem {
            val accountId = orderData.getAccountId()
            val allocationData = AllocationDataHolder.getAllocation(accountId)
            val quantity = BaseUIUtil.toDoubleOrZero(orderData.getQuantity())
            // The swap leg is built as a DAY market sell ('S') of the source conid for the form
            // quantity, with MAX_VALUE for both prices.
            val swapOrder = OrderItem.createOrder(
                accountId,
                sourceConid,
                quantity,
                null, null, null,
                OrderTypeToken.MARKET,
                'S',
                Double.MAX_VALUE,
                Double.MAX_VALUE,
                System.currentTimeMillis().toString(),
                null, TimeInForce.DAY.getCode(),
                false, null, null, false, false, allocationData?.getId()
            )

            // The target contract travels in the order summary; a blank target only logs an error
            // and the order is still returned.
            if (StringUtils.isNotBlank(targetConidEx)) {
                swapOrder.setSummary(targetConidEx)
            } else {
                CommonUtils2.logError("Trying to create Swap order, but target conidEx is missing.")
            }
            return swapOrder
        }

        @JvmStatic
        fun getSideTextRes(eventSide: EventContractData.Side, actionRight: Char, isStock: Boolean): Int {
            // Delegates with grouped left at false.
            return getSideTextResEx(eventSide, actionRight, isStock)
        }

        @JvmStatic
        fun getSideTextResEx(eventSide: EventContractData.Side, actionRight: Char, isStock: Boolean = false, grouped: Boolean = false): Int {
            // Stocks ignore side and action; otherwise 'B' selects a buy text and any other
            // character a sell text, e.g. side NO with 'S' and grouped true gives
            // no_sell_side_grouped.
            if (isStock) {
                return if (grouped) StringIds.stock_side_grouped else StringIds.stock_side
            } else {
                val buy = actionRight == 'B'
                return when {
                    eventSide == EventContractData.Side.YES && buy -> if (grouped) StringIds.yes_buy_side_grouped else StringIds.yes_buy_side
                    eventSide == EventContractData.Side.YES -> if (grouped) StringIds.yes_sell_side_grouped else StringIds.yes_sell_side
                    buy -> if (grouped) StringIds.no_buy_side_grouped else StringIds.no_buy_side
                    else -> if (grouped) StringIds.no_sell_side_grouped else StringIds.no_sell_side
                }
            }
        }

        @JvmStatic
        fun getRecordSymbol(record: Record?, preferredExchange: String?): String? {
            return buildRecordText(record = record, exchange = preferredExchange, statusRecord = null)
        }

        fun buildRecordText(record: Record?, exchange: String? = null, statusRecord: OrderStatusRecord? = null): String? {
            if (record == null) {
                return null
            }
            // Combos use the record description alone; other records go through the full contract
            // description, with codes merged from the status record.
            if (record.isCombo()) {
                return ContractDescription2.describeRecord(record)
            }
            return ContractDescription2.describeContractFull(
                record.contract(),
                record.getSecType(),
                record.getUnderlyingInfo()?.getUnderlying(),
                getPrimaryCode(record, statusRecord),
                getSecondaryCode(record, statusRecord),
                getTertiaryCode(record, statusRecord),
                null,
                record.isCombo(),
                exchange
            ).toString()
        }

        fun isDefaultFor(securityDescriptor: SecurityType?, inSmartRouter: Boolean?): Boolean {
            // A null inSmartRouter counts as false.
            return SecurityType.isIncluded(securityDescriptor, inSmartRouter == true)
        }

        @JvmStatic
        fun canShowPreview(
            contractRecord: Record?,
            pnlSessionActive: Boolean,
            pnlSessionFailed: Boolean,
            tif: TimeInForce?,
            orderStatePair: BaseOrderFragment.OrderStatePair?
        ) =
            !AppType.hsbc() && !pnlSessionActive && !pnlSessionFailed &&
                    isDefaultFor(contractRecord?.getSecurityType(), contractRecord?.isCombo()) &&
                    contractRecord?.contract()?.let { !it.isOvernight() && !TimeInForce.isOvernight(tif) } ?: false &&
                    (orderStatePair == null || !CommonUtils2.booleanOrDefault(orderStatePair.getBooleanValue(), false)) &&
                    !(contractRecord?.isCombo() == true)
    }
}
