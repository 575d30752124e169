/*
 * Shows a fixed list of order status definitions. Once the view is ready, the RecyclerView in the
 * inflated layout gets an OrderStatusColorAdapter and a vertical divider built from a custom
 * drawable. No live data is needed, so the subscription is the shared null one and guarded
 * creation does nothing.
 */
package atws.impact.orders.orderstatus

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.content.res.AppCompatResources
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.orders.status.OrderStatusColorAdapter
import atws.activity.base.BaseFragment
import atws.app.R
import atws.shared.activity.base.BaseSubscription

class ImpactOrderStatusDescriptionFragment : BaseFragment<BaseSubscription>() {

    override fun createContentView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.impact_order_status_description_fragment, container, false)
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        val recyclerView: RecyclerView = view.findViewById(R.id.order_status_definitions)
        recyclerView.adapter = OrderStatusColorAdapter()

        // Dividers go between rows stacked vertically, and the default line is replaced by the
        // drawable set below.
        val divider = DividerItemDecoration(view.context, LinearLayoutManager.VERTICAL)
        // getDrawable returns null when the resource can't be loaded, and the !! turns that into
        // an exception here instead of a divider with no drawable.
        divider.setDrawable(
            AppCompatResources.getDrawable(
                view.context,
                R.drawable.impact_preference_list_divider
            )!!
        )

        recyclerView.addItemDecoration(divider)
    }

    override fun onCreateGuarded2(bundle: Bundle?) {
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): BaseSubscription {
        return BaseSubscription.NULL_SUBSCRIPTION
    }

    override fun getSubscriptionName(): String {
        return "ImpactOrderStatusDescriptionFragment"
    }
}
