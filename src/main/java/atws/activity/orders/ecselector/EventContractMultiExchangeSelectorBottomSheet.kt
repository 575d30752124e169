/*
 * Shows a bottom sheet whose list rows come from an ExchangeSelectorSubscription that also serves
 * as its view model. createSubscription takes the selector record manager from the parent
 * order-edit fragment and the Params from the arguments, so the sheet only works under such a
 * parent. onViewCreated sets up the column headers from the current state and wires an
 * ExchangeSelectorAdapter into the list. While the view is started, it collects the subscription's
 * state, pushing each list to the adapter and closing the sheet when a dismiss event appears.
 */
package atws.activity.orders.ecselector

import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import androidx.core.os.bundleOf
import androidx.fragment.app.FragmentManager
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.orders.BaseOrderEditFragment
import atws.shared.activity.orders.BaseOrderFragment
import atws.shared.util.RecordUiUtils
import atws.ui.TwsBottomSheetDialogFragmentWithSubscription
import app.decor.DividerDecoration
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import kotlinx.parcelize.Parcelize
import resources.StringResources

class EventContractMultiExchangeSelectorBottomSheet : TwsBottomSheetDialogFragmentWithSubscription<ExchangeSelectorSubscription>() {

    override fun createSubscription(key: BaseSubscription.SubscriptionKey): ExchangeSelectorSubscription {
        // A parent of another type and a null ecSelector both end in the same exception.
        val fragment = parentFragment as? BaseOrderEditFragment<*, *, *>
        val recordManager = fragment?.subscription?.ecSelector
            ?: throw IllegalArgumentException("Record manager not found in parent fragment.")
        val params = arguments?.getParcelable<Params>(PARAMS)
            ?: throw IllegalArgumentException("Event contract multi-exchange bottom sheet params must be provided")

        return ExchangeSelectorSubscription(key, params, recordManager)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // This is read once, when the view is built, so later state changes update the rows but
        // not the header layout.
        val showPositionColumn = viewModel.state.value.showPositionColumn

        view.requireViewById<TextView>(R.id.tvPriceAndSizeColumnHeader).also {
            it.text = StringResources.getString(R.string.BUY_EC_SIDE_NOW_PER_SIZE, viewModel.sideDisplayName)

            it.layoutParams = (it.layoutParams as LinearLayout.LayoutParams).apply {
                // With the position column hidden, this header takes weight 2 instead of 1.
                weight = if (showPositionColumn) 1f else 2f
            }
        }

        view.requireViewById<View>(R.id.tvPositionColumnHeader).apply {
            visibility = if (showPositionColumn) View.VISIBLE else View.GONE
        }

        view.requireViewById<TextView>(R.id.tvDisclosure).also {
            RecordUiUtils.bindDisclosuresLink(it)
        }

        val contractSide = viewModel.side
        val adapter = ExchangeSelectorAdapter(showPositionColumn, contractSide, requireSubscription(), view.context)
        view.requireViewById<RecyclerView>(R.id.rvList).apply {
            this.adapter = adapter
            layoutManager = LinearLayoutManager(context)
            (itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
            addItemDecoration(DividerDecoration(DividerRules(adapter), context))
        }

        viewLifecycleOwner.lifecycleScope.launch {
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                // collectLatest cancels unfinished handling of an older state as soon as a newer
                // one arrives.
                viewModel.state.collectLatest {
                    adapter.submitList(it.list)

                    if (it.dismissEvent != null) {
                        // The event is cleared before dismissing so that the same state is not
                        // acted on again when collection restarts after a stop and start.
                        viewModel.clearDismissEvent()
                        dismiss()
                    }
                }
            }
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.bottom_sheet_ec_multi_exchange_selector, container, false)
    }

    override fun getSubscriptionName(): String = SUBSCRIPTION_NAME

    /**
     * The subscription is not cached; each access goes through requireSubscription.
     */
    private val viewModel: ExchangeSelectorSubscription get() = requireSubscription()

    /**
     * Carries only the event side code name, which reaches the subscription through the fragment
     * arguments.
     */
    @Parcelize
    data class Params(val eventSideCodeName: String) : Parcelable

    // Divider under every row except the last one
    private class DividerRules(private val adapter: ExchangeSelectorAdapter) : DividerDecoration.DividerProvider {
        override fun getStartInset(position: Int): Int = 0
        /**
         * itemCount is read on each call, so the row without a divider follows whichever list was
         * last submitted.
         */
        override fun hasDividerAt(position: Int): Boolean = position != adapter.itemCount - 1
        override fun getEndInset(position: Int): Int = 0
    }

    companion object launcher {
        private const val SUBSCRIPTION_NAME = "EventContractMultiExchangeSelectorBottomSheet"
        private const val PARAMS = "PARAMS"

        fun show(fragmentManager: FragmentManager, params: Params) {
            // A sheet already registered under this tag blocks a second one from being added.
            if (fragmentManager.findFragmentByTag(SUBSCRIPTION_NAME) == null) {
                EventContractMultiExchangeSelectorBottomSheet().apply {
                    arguments = bundleOf(PARAMS to params)
                }.show(fragmentManager, SUBSCRIPTION_NAME)
            }
        }
    }
}
