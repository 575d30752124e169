/*
 * Shows the order's pending OCA group as a list fed by a subscription. onCreateGuarded2 reads the
 * parcelled params from the arguments and only then creates the subscription, because
 * createSubscription builds it from those params. createContentView inflates the list together
 * with a progress bar and a message view. onViewReady then collects the subscription's viewState
 * while the view is at least STARTED, and render passes each state to the adapter and shows or
 * hides the progress bar and the message. The adapter picks a layout from each item's ItemType id,
 * and the view holder fills in text according to the item's class.
 */
package atws.activity.orders.pendingOcaOrderList

import amc.table.ListState
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.os.BundleCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.ListAdapter
import androidx.recyclerview.widget.RecyclerView
import app.dialog.PendingOcaOrderListFragmentParams
import app.dialog.PendingOcaOrderListSubscription
import app.dialog.PendingOcaOrderListViewState
import atws.activity.base.BaseFragment
import atws.activity.orders.pendingOcaOrderList.IPendingOcaOrderItem.ItemType
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import kotlinx.coroutines.launch
import resources.StringResources

/**
 * The other pending orders of the order's OCA group, shown inside the order screen: a header, the
 * orders, and a footer that tells what a fill does to the others.
 */
internal class PendingOcaOrderListFragment : BaseFragment<PendingOcaOrderListSubscription>() {

    /**
     * Set in onCreateGuarded2 and read by createSubscription; reading it before it is assigned
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var params: PendingOcaOrderListFragmentParams
    /**
     * Created once per fragment instance, so each new view's list gets the same adapter and its
     * current list.
     */
    private val adapter = ItemsAdapter()
    /**
     * Nullable because createContentView sets these and clearRootView clears them, so render
     * writes to them only through safe calls.
     */
    private var progress: ProgressBar? = null
    private var message: TextView? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // requireArguments throws when there is no arguments bundle, and requireNotNull throws
        // IllegalStateException when the bundle holds no params under PARAMS; newInstance is what
        // puts them there.
        params = requireNotNull(BundleCompat.getParcelable(requireArguments(), PARAMS, PendingOcaOrderListFragmentParams::class.java)) {
            "PendingOcaOrderListFragment needs its params"
        }
        // Must follow the params assignment, since the subscription is built from params.
        getOrCreateSubscription()
    }

    override fun createSubscription(subscriptionKey: BaseSubscription.SubscriptionKey, vararg extraKeyOrdering: Any?): BaseSubscription =
        PendingOcaOrderListSubscription(subscriptionKey, params)

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.pending_oca_order_list_fragment, container, false)
        val list = view.findViewById<RecyclerView>(R.id.pending_oca_order_list)
        list.layoutManager = LinearLayoutManager(inflater.context)
        list.adapter = adapter
        progress = view.findViewById(R.id.pending_oca_order_list_progress)
        message = view.findViewById(R.id.pending_oca_order_list_message)
        return view
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Without a subscription nothing is collected, so render never runs for this view.
        val subscription = getSubscription() ?: return
        viewLifecycleOwner.lifecycleScope.launch {
            // Collection stops when the view drops below STARTED and restarts when it returns,
            // which keeps render from touching a stopped view.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.viewState.collect { render(it) }
            }
        }
    }

    private fun render(state: PendingOcaOrderListViewState) {
        // ListAdapter diffs the new list against the old one with DIFF before updating rows.
        adapter.submitList(state.itemList)
        progress?.visibility = if (state.listState == ListState.LOADING) View.VISIBLE else View.GONE
        // For example, EMPTY shows NO_ORDERS and ERROR shows ERROR, while LOADING or any other
        // state gives null and so hides the message.
        val text = when (state.listState) {
            ListState.EMPTY -> StringResources.getString(R.string.NO_ORDERS)
            ListState.ERROR -> StringResources.getString(R.string.ERROR)
            else -> null
        }
        message?.apply {
            this.text = text
            visibility = if (text != null) View.VISIBLE else View.GONE
        }
    }

    /**
     * Drops the view references so the fragment does not keep a destroyed view; the adapter stays
     * and is reattached by the next createContentView.
     */
    override fun clearRootView() {
        progress = null
        message = null
        super.clearRootView()
    }

    override fun getSubscriptionName(): String = "PendingOcaOrderListFragment"

    private class ItemsAdapter : ListAdapter<IPendingOcaOrderItem, ItemViewHolder>(DIFF) {
        /**
         * The view type is the ItemType id (OCA_ORDER 0, HEADER 1, FOOTER 2), which
         * onCreateViewHolder maps back with fromId.
         */
        override fun getItemViewType(position: Int): Int = getItem(position).getItemType().id

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ItemViewHolder {
            // fromId throws NoSuchElementException for an id that matches no ItemType. Order rows
            // get the two-line layout (text1 and text2), and header and footer rows get the
            // one-line layout.
            val layout = if (ItemType.fromId(viewType) == ItemType.OCA_ORDER) android.R.layout.simple_list_item_2 else android.R.layout.simple_list_item_1
            return ItemViewHolder(LayoutInflater.from(parent.context).inflate(layout, parent, false))
        }

        override fun onBindViewHolder(holder: ItemViewHolder, position: Int) = holder.bind(getItem(position))
    }

    private class ItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        private val title: TextView = view.findViewById(android.R.id.text1)
        /**
         * Null for header and footer rows, because the one-line layout has no text2.
         */
        private val subtitle: TextView? = view.findViewById(android.R.id.text2)

        fun bind(item: IPendingOcaOrderItem) {
            // The footer's text depends on the group type: isCancelOnFill picks
            // CANCEL_OTHER_ORDERS, otherwise REDUCE_OTHER_ORDERS.
            when (item) {
                is PendingOcaOrderListHeaderItem -> title.text = StringResources.getString(R.string.ONE_CANCELS_ANOTHER)
                is PendingOcaOrderListFooterItem -> title.text = StringResources.getString(
                    if (item.groupType.isCancelOnFill) R.string.CANCEL_OTHER_ORDERS else R.string.REDUCE_OTHER_ORDERS
                )
                is PendingOcaOrderListOrderItem -> {
                    title.text = item.getTitle()
                    // A null status clears the subtitle, so a recycled row does not keep the
                    // previous order's status.
                    subtitle?.text = item.getStatus()
                }
            }
        }
    }

    companion object {
        /**
         * Argument key that newInstance writes and onCreateGuarded2 reads.
         */
        private const val PARAMS = "atws.pending.oca.order.list.params"

        private val DIFF = object : DiffUtil.ItemCallback<IPendingOcaOrderItem>() {
            // Comparing the item type as well means a header and an order that share an id count
            // as different rows.
            override fun areItemsTheSame(oldItem: IPendingOcaOrderItem, newItem: IPendingOcaOrderItem) =
                oldItem.getItemType() == newItem.getItemType() && oldItem.id == newItem.id

            // Rows are rebound only when equals reports a change; data-class items compare all
            // their constructor fields.
            override fun areContentsTheSame(oldItem: IPendingOcaOrderItem, newItem: IPendingOcaOrderItem) = oldItem == newItem
        }

        /**
         * Lets Java callers write PendingOcaOrderListFragment.newInstance(params).
         */
        @JvmStatic
        fun newInstance(params: PendingOcaOrderListFragmentParams): PendingOcaOrderListFragment =
            PendingOcaOrderListFragment().apply {
                arguments = Bundle().apply { putParcelable(PARAMS, params) }
            }
    }
}
