package app.impact

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import androidx.fragment.app.Fragment
import app.contracts.SecurityType
import app.nav.AppFacade
import atws.app.R
import atws.shared.activity.orders.OrderPriceCalculator
import atws.shared.activity.orders.OrderUtils
import control.FractionalPrice
import control.Record
import messages.InvalidDataException
import orders.OrderItem
import orders.OrderRulesResponse
import orders.OrderTypeSpec

/**
 * Builds the orders of the impact order screens and opens the screens that follow an order:
 * the order screen again, and the post-trade screen once an order is sent.
 */
object OrderFactory {

    /** Shown for a price that has no value yet. */
    const val EMPTY_TEXT: String = Logger.EMPTY_VALUE

    /** Shown for an estimate that can't be worked out. */
    const val placeholder: String = Logger.EMPTY_VALUE

    /** Starts each item of a list of order problems. */
    const val ITEM_PREFIX: String = "\u2022"

    const val ORDER_ID_KEY = "atws.act.order.orderId"
    const val ORDER_SIDE_KEY = "atws.act.contractdetails.orderSide"
    const val CONID_EX_KEY = "atws.activity.conidExchange"

    @JvmField
    val instance: OrderFactory = this

    /**
     * The order of the focused order screen for the contract: its type, side and, for priced
     * types, the limit price.
     */
    @Throws(InvalidDataException::class)
    fun createOrder(conidEx: String?, orderType: OrderTypeSpec?, limitPrice: FractionalPrice?, side: Char): OrderItem {
        if (conidEx.isNullOrEmpty()) {
            throw InvalidDataException("Can't create order: no contract")
        }
        if (orderType == null || OrderTypeSpec.isNoneType(orderType)) {
            throw InvalidDataException("Can't create order: no order type")
        }
        val token = orderType.orderType
        val price = limitPrice?.value ?: Double.MAX_VALUE
        if (OrderItem.isBuyToken(token) && price == Double.MAX_VALUE) {
            throw InvalidDataException("Can't create order: no limit price for " + token.code)
        }
        return OrderItem.createOrder(
            null, conidEx, null, null, null, null, token, side, price, Double.MAX_VALUE,
            System.currentTimeMillis().toString(), null, null, null, null, null, null, false, null
        )
    }

    /**
     * The size of the order as shown under the quantity field: the number of shares that a cash
     * amount buys, or the amount that the shares cost. defaultText when it can't be worked out.
     */
    fun formatQuantity(
        orderType: OrderTypeSpec?,
        secType: SecurityType?,
        record: Record?,
        rules: OrderRulesResponse?,
        isCashQuantity: Boolean,
        canPlace: Boolean,
        quantity: Double?,
        order: OrderItem?,
        approximate: Boolean,
        defaultText: String
    ): String {
        if (rules == null || !canPlace) {
            return defaultText
        }
        val price = OrderPriceCalculator.getPriceForOrder(record, order, rules)
        val fractional = orderType?.hasFractionalQuantity() ?: false
        return OrderUtils.formatQuantityWithRules(rules, price, defaultText, isCashQuantity, fractional, quantity, approximate, false, secType)
    }

    /**
     * Opens the order screen again, with the extras of the current one and the given order state
     * on top, and closes the current one.
     */
    fun restartOrderEntry(fragment: Fragment, orderInfo: Bundle?) {
        val activity = fragment.activity ?: return
        val intent = Intent(activity.intent)
        if (orderInfo != null) {
            intent.putExtras(orderInfo)
        }
        activity.finish()
        activity.startActivity(intent)
    }

    /**
     * The order was sent: the post-trade screen follows, for the order and the contract of the
     * order screen, which closes.
     */
    fun openOrderDialog(activity: Activity?, fragment: Fragment, orderId: Long?, side: Char, recordKey: String?) {
        val extras = postTradeExtras(fragment, orderId, side)
        if (recordKey != null) {
            extras.putString(CONID_EX_KEY, recordKey)
        }
        openPostTrade(activity ?: fragment.activity, extras)
    }

    fun showOrderSubmitted(activity: Activity, fragment: Fragment, orderId: Long, side: Char, conidEx: String?) {
        val extras = postTradeExtras(fragment, orderId, side)
        if (conidEx != null) {
            extras.putString(CONID_EX_KEY, conidEx)
        }
        openPostTrade(activity, extras)
    }

    /**
     * Shows the status of the order on the screen's status line; hidden without a status.
     */
    fun showStatusInfo(fragment: Fragment, statusInfo: CharSequence?) {
        val statusView = fragment.view?.findViewById<TextView>(R.id.status_text) ?: return
        statusView.text = statusInfo
        statusView.visibility = if (statusInfo.isNullOrEmpty()) View.GONE else View.VISIBLE
    }

    private fun postTradeExtras(fragment: Fragment, orderId: Long?, side: Char): Bundle {
        val extras = Bundle(fragment.arguments ?: Bundle())
        if (orderId != null) {
            extras.putLong(ORDER_ID_KEY, orderId)
        }
        extras.putChar(ORDER_SIDE_KEY, side)
        return extras
    }

    private fun openPostTrade(activity: Activity?, extras: Bundle) {
        if (activity == null || activity.isFinishing) {
            return
        }
        val intent = Intent(activity, AppFacade.getInstance().classProvider.postTradeExperienceActivityClass)
        intent.putExtras(extras)
        activity.startActivity(intent)
        activity.finish()
    }
}
