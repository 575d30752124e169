/*
 * Adapts the order conditions list for this screen. Header and footer rows get their own layouts,
 * and instrument-traded cells are created with an extra true flag. Header rows are skipped when
 * binding, while every other row, footer included, binds through the base adapter.
 */
package app.raldevia

import android.content.Context
import android.view.ViewGroup
import atws.activity.orders.orderconditions.IConditionItem
import atws.activity.orders.orderconditions.OrderConditionsAdapter
import atws.activity.orders.orderconditions.OrderConditionsAdapter.BaseConditionViewHolder
import atws.activity.orders.orderconditions.OrderConditionsAdapter.ConditionsListener
import atws.activity.orders.orderconditions.OrderConditionsAdapter.InstrumentTradedViewHolder
import atws.app.R

class RaldeViaAdapter(context: Context, listener: ConditionsListener) : OrderConditionsAdapter(context, listener) {

    override fun onBindViewHolder(viewHolder: BaseConditionViewHolder, position: Int, payloads: MutableList<Any>) {
        // Header rows have nothing to bind
        when (viewHolder.viewType) {
            IConditionItem.ConditionItemType.HEADER.id -> {}

            else -> super.onBindViewHolder(viewHolder, position, payloads)
        }
    }

    /**
     * Types are matched in order: header, instrument-traded, footer. Anything else falls back to
     * the base adapter, and each holder here gets viewType as its third argument.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseConditionViewHolder {
        return if (viewType == IConditionItem.ConditionItemType.HEADER.id) HeaderViewHolder(parent, viewType)
        else if (viewType == IConditionItem.ConditionItemType.CONDITION_CELL_INSTRUMENT_TRADED.id) InstrumentTradedViewHolder(parent, viewType, true)
        else if (viewType == IConditionItem.ConditionItemType.FOOTER.id) FooterViewHolder(parent, viewType)
        else super.onCreateViewHolder(parent, viewType)
    }

    /**
     * Being inner, each holder keeps a reference to this adapter instance.
     */
    inner class HeaderViewHolder(parent: ViewGroup, positionInAdapter: Int) : BaseConditionViewHolder(parent, R.layout.alert_condition_header_item, positionInAdapter)
    inner class FooterViewHolder(parent: ViewGroup, positionInAdapter: Int) : BaseConditionViewHolder(parent, R.layout.alert_condition_footer_item, positionInAdapter)
}
