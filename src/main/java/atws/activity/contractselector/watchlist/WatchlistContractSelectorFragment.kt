/*
 * Shows a contract selector and, once the subscription yields a result, opens an add-to-watchlists
 * bottom sheet. It then returns that sheet's result to the calling activity and finishes it. The
 * subscription is built from the parcelled params in the fragment arguments.
 * ContractSelectorFragmentLogic is bound to the view in onViewReady and cleared in onDestroyView.
 * Results are only collected while the view is at least started.
 */
package atws.activity.contractselector.watchlist

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.app.R
import atws.activity.base.BaseFragment
import atws.activity.contractselector.ContractSelectorFragmentLogic
import atws.fragment.addtowatchlists.AddToWatchlistsBottomSheetDialogFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.util.ActivityRequestCodes
import app.watchlist.contractselector.WatchlistContractSelectorParams
import app.watchlist.contractselector.WatchlistContractSelectorSubscription
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.launch
import resources.StringResources

class WatchlistContractSelectorFragment : BaseFragment<WatchlistContractSelectorSubscription>() {

    /**
     * Created along with the fragment, but only tied to a view between onViewReady and
     * onDestroyView.
     */
    private var selector = ContractSelectorFragmentLogic(this, TextProvider())

    companion object Factory {

        fun newInstance(args: Bundle?) = WatchlistContractSelectorFragment().apply { arguments = args }

        internal fun onResultReceived(
            fragment: WatchlistContractSelectorFragment,
            requestKey: String,
            bundle: Bundle
        ) {
            val activity: Activity = fragment.requireActivity()
            // Copies every entry of the bottom sheet's result bundle into the result intent, with
            // ADD_TO_WATCHLISTS_RESULT as the result code.
            activity.setResult(ActivityRequestCodes.ADD_TO_WATCHLISTS_RESULT, Intent().apply { putExtras(bundle) })
            activity.finish()
        }
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.contract_selector_screen_view_holder, container, false)

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)

        val activity: FragmentActivity = requireActivity()
        // Binding is per view, so a recreated view is bound again here after the previous binding
        // was cleared.
        selector.bind(view, activity, subscription.contractSelector)

        viewLifecycleOwner.lifecycleScope.launch {
            // Collection is cancelled when the view drops below STARTED and restarts when it
            // returns, so a result only opens the sheet while the screen is visible.
            viewLifecycleOwner.repeatOnLifecycle(Lifecycle.State.STARTED) {
                subscription.resultLiveData.collectLatest { res ->
                    res?.also {
                        // Clearing before showing the sheet means each result opens the sheet
                        // once; a null value is skipped by the res?.also guard.
                        subscription.clearResult()
                        AddToWatchlistsBottomSheetDialogFragment.showQuotesWithOptions(
                            quotes = it.quotePersistentItems,
                            fragmentManager = childFragmentManager,
                            showPriceAlertCTA = true,
                            selectNewWatchlistByDefault = false,
                            defaultNewWatchlistName = it.nameSuggestion
                        )
                    }
                }
            }
        }

        // Once the bottom sheet reports its result, hand it back to the calling activity
        childFragmentManager.setFragmentResultListener(
            "ADD_TO_WATCHLISTS_BOTTOM_SHEET_DIALOG_FRAGMENT",
            this
        ) { requestKey, result -> onResultReceived(this, requestKey, result) }
    }

    /**
     * Throws "Params must be provided" when the argument is missing or is not
     * WatchlistContractSelectorParams, since the as? cast turns a wrong type into null.
     */
    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any) =
        WatchlistContractSelectorSubscription(
            key,
            requireNotNull(
                (requireArguments().getParcelable<Parcelable>("PARAMS") as? WatchlistContractSelectorParams)
            ) { "Params must be provided" }
        )

    override fun onDestroyView() {
        super.onDestroyView()
        // Runs after super, so the selector drops its reference to the destroyed view last.
        selector.clearBinding()
    }

    override fun getSubscriptionName(): String = "WatchlistContractSelectorFragment"

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
    }

    internal class TextProvider : ContractSelectorFragmentLogic.ContractSelectorTextProvider {

        /**
         * Both strings are looked up once, when the provider is created by the fragment's field
         * initializer.
         */
        private val topText = StringResources.getString(R.string.WATCHLIST_SELECTOR_PROMPT)

        private val actionText = StringResources.getString(R.string.ADD_TO_WATCH_LIST)

        override fun getTopText() = topText

        override fun getActionText() = actionText

    }
}
