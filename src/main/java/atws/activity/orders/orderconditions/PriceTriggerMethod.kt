/*
 * Lists the price trigger methods, each with a wire id and a display name localized once when the
 * enum class initializes. fromId maps an id back to its constant and falls back to LAST for null
 * or unknown ids. fromIds filters in declaration order, so the ids MIDPOINT, LAST and an unknown
 * one give LAST, MIDPOINT.
 */
package atws.activity.orders.orderconditions

import l10n.L10N
import app.resources.StringIds

enum class PriceTriggerMethod(val id: String, val displayName: String) {
    DEFAULT("DEFAULT", L10N.getString(StringIds.price_trigger_method_default)),
    LAST("LAST", L10N.getString(StringIds.price_trigger_method_last)),
    DOUBLE_LAST("DOUBLE_LAST", L10N.getString(StringIds.price_trigger_method_double_last)),
    BID_ASK("BID_ASK", L10N.getString(StringIds.price_trigger_method_bid_ask)),
    DOUBLE_BIDASK("DOUBLE_BIDASK", L10N.getString(StringIds.price_trigger_method_double_bid_ask)),
    LAST_OR_BIDASK("LAST_OR_BIDASK", L10N.getString(StringIds.price_trigger_method_last_or_bid_ask)),
    MIDPOINT("MIDPOINT", L10N.getString(StringIds.price_trigger_method_midpoint));

    companion object {
        fun fromId(id: String?): PriceTriggerMethod =
                PriceTriggerMethod.values().firstOrNull { it.id == id } ?: LAST

        fun fromIds(ids: List<String>): List<PriceTriggerMethod> = ArrayList<PriceTriggerMethod>().apply {
            values().forEach {
                if (ids.contains(it.id)) {
                    add(it)
                }
            }
        }
    }
}
