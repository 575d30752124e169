package app.orders.ui

import android.view.View
import android.widget.TextView
import atws.shared.activity.orders.OrderEntryDataSource
import atws.shared.activity.orders.OrderPriceLabels
import atws.shared.util.BaseUIUtil
import app.resources.StringIds
import app.resources.ViewIds
import resources.ResourceUtils

class OrderFieldsBinder(orderParam: OrderPriceLabels.PriceLimitValidator, orderCtxProvider: OrderEntryDataSource) : OrderPriceLabels(orderParam, orderCtxProvider) {
    init {
        // Views are looked up during construction, so the provider must already hold the inflated
        // layout.
        initViews()
    }

    fun initViews() {
        val provider = contextProvider
        setProfitLabel(provider.findViewById(ViewIds.profitLabel))
        // The title view is optional; when the layout lacks it, no text is set and nothing fails.
        val view: TextView? = provider.findViewById(ViewIds.profitTitle)
        if (view != null) {
            view.text = ResourceUtils.getString(StringIds.profitTitle)
        }
    }

    /** Hides the projected profit, loss and break-even values (the details row). */
    fun hideLabels() {
        BaseUIUtil.setVisibleOrGone(contextProvider.findViewById<View>(ViewIds.details_row), false)
    }

    /** A valid price hides the range hint; an invalid one shows it. */
    fun updateHint(valid: Boolean) {
        toggleHintVisibility(valid)
    }
}
