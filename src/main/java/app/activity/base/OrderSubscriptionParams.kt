/*
 * An immutable carrier for the values an order edit subscription is built from: key, fragment,
 * contract record, side character, close flags, initial order type and price, origin, OCA flag,
 * and optional account and event-contract data.
 */
package app.activity.base

import app.marker.EventContractMultiExchangeParams
import atws.activity.orders.OrderEditFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.OrderValueKey
import control.Record
import orders.OrderTypeToken

data class OrderSubscriptionParams(
    val key: BaseSubscription.SubscriptionKey,
    val fragment: OrderEditFragment,
    val record: Record,
    val side: Char,
    val isClosePosition: Boolean,
    val isCloseSide: Boolean,
    val comboConidEx: String?,
    val initialOrderType: OrderTypeToken?,
    val initialDominantPrice: Double?,
    val orderOrigin: String?,
    val isOCAOrder: Boolean,
    val predefinedAccountData: OrderValueKey?,
    val eventContractMultiExchangeParams: EventContractMultiExchangeParams?,
)
