package app.orders.ui

import android.widget.TextView
import atws.shared.activity.orders.OrderEntryDataSource
import atws.shared.activity.orders.OrderPriceLabels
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
        profitLabel = provider.findViewById(ViewIds.profitLabel)
        // The title view is optional; when the layout lacks it, no text is set and nothing fails.
        val view: TextView? = provider.findViewById(ViewIds.profitTitle)
        if (view != null) {
            view.text = ResourceUtils.getString(StringIds.profitTitle)
        }
    }
}
