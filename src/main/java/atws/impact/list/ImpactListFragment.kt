/*
 * Shows a list of contracts as quotes beneath a collapsing title bar. createContentView inflates
 * the layout, wires the header holder and the scroll listener, and starts in the loading state.
 * Callers then report results through showTopContracts, showLoadError or submitDataModel. A
 * non-empty list is rendered by an embedded ImpactQuotesPredefinedFragment, and an empty one
 * reveals the no-results panel. A local broadcast receiver, live between onViewReady and
 * clearRootView, turns add-to-watchlist results into snackbars.
 */
package atws.impact.list

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.shared.activity.base.BaseSubscription
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.snackbar.Snackbar
import app.contract.selection.ContractSelectedParcelable
import control.Record
import app.impact4.ImpactListDataModel as ImpactListData
import app.impact4.ImpactListHolder
import app.impact4.ImpactListSubscription
import kotlin.math.abs
import org.json.JSONException
import app.quote.QuotePersistentItem
import resources.StringResources
import utils.CommonUtils2

class ImpactListFragment : BaseFragment<ImpactListSubscription>(), AppBarLayout.OnOffsetChangedListener {
    /**
     * Relays the text of each add-to-watchlist result to showMessage.
     */
    private val broadcastReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver =
        object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
            override fun handleMessage(text: String) {
                showMessage(text)
            }
        }
    /**
     * These views are assigned in createContentView, and reading them before that throws because
     * they are lateinit.
     */
    lateinit var contractListFragmentContainer: View
    lateinit var listLoading: View
    lateinit var noResultsView: View
    lateinit var titleView: View
    lateinit var titleViewModel: ImpactListHolder

    private fun showLoadingState() {
        listLoading.visibility = View.VISIBLE
        noResultsView.visibility = View.GONE
    }

    /**
     * Builds a fresh quotes fragment on each call, so a later list replaces the earlier one in the
     * same frame.
     */
    private fun populateQuotes(contracts: List<Record?>) {
        // Skips the fragment transaction once the host activity is finishing.
        if (requireActivity().isFinishing) {
            return
        }

        val frag = ImpactQuotesPredefinedFragment()
        val args = Bundle()
        // Each record becomes a QuotePersistentItem keyed by its contract key and filled from the
        // record; a null record gives a null key.
        args.putParcelableArray(
            "atws.quotes.contracts", contracts
                .map { contract -> ContractSelectedParcelable(QuotePersistentItem(contract?.contractKey()).apply { updateFrom(contract) }) }
                .toTypedArray()
        )
        args.putString("atws.quotes.pageName", "")
        args.putString("atws.layout_id", "IMPACT_LIST_QUOTES")
        args.putBoolean("atws.show_logos", true)
        args.putBoolean("atws.quotes.KEEP_ACTIVITY", true)
        frag.arguments = args
        val transaction = childFragmentManager.beginTransaction()
        transaction.replace(R.id.contract_list_fragment_frame, frag)
        // commitNow applies the replacement synchronously instead of queueing it.
        transaction.commitNow()
    }

    fun submitDataModel(dataModel: ImpactListData) {
        titleViewModel.bindData(dataModel)
    }

    override fun onCreateGuarded2(bundle: Bundle?) {
        // The value is discarded; the read is there only for whatever the property getter does.
        subscription
    }

    override fun createContentView(inflater: LayoutInflater, viewGroup: ViewGroup?, bundle: Bundle?): View {
        val inflate = layoutInflater.inflate(R.layout.impact_list_quotes, viewGroup, false)
        contractListFragmentContainer = inflate.findViewById(R.id.contract_list_view)
        listLoading = inflate.findViewById(R.id.list_loading)
        noResultsView = inflate.findViewById(R.id.no_results)
        titleView = inflate.findViewById(R.id.toolbarPanel)
        titleViewModel = ImpactListHolder(titleView)
        titleViewModel.setNavigationClickListener(View.OnClickListener { navigateBack(this@ImpactListFragment, it) })
        // Vertical offset changes feed onOffsetChanged, which toggles the title target.
        inflate.findViewById<AppBarLayout>(R.id.appBarLayout).addOnOffsetChangedListener(this)
        val noResultMessageView: TextView = inflate.findViewById(R.id.no_result_message)
        val noResultDetailsView: TextView = inflate.findViewById(R.id.no_result_details)
        noResultMessageView.text = StringResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        noResultDetailsView.text = StringResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)

        // Every new view starts with the spinner until one of the result methods is called.
        showLoadingState()
        return inflate
    }

    override fun clearRootView() {
        // Unregistering before super.clearRootView pairs with the register call in onViewReady.
        broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        super.clearRootView()
    }

    @Throws(JSONException::class)
    override fun onViewReady(view: View, bundle: Bundle?) {
        super.onViewReady(view, bundle)
        broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    /**
     * Hides the spinner but leaves the no-results panel hidden, and reports the failure as a
     * snackbar.
     */
    fun showLoadError() {
        CommonUtils2.logError("ImpactQueryContractActivity - Could not load top movers.")
        listLoading.visibility = View.GONE
        showMessage(StringResources.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    /**
     * Hides the spinner either way; an empty list shows the no-results panel, and otherwise the
     * quotes are embedded.
     */
    fun showTopContracts(topContracts: List<Record?>) {
        listLoading.visibility = View.GONE
        if (topContracts.isEmpty()) {
            noResultsView.visibility = View.VISIBLE
        } else {
            populateQuotes(topContracts)
        }
    }

    /**
     * The offset is zero when the bar is fully expanded and the negative total scroll range when
     * it is fully collapsed. For example, with a range of 200, only i = -200 gives abs 200 and
     * shows the target.
     */
    override fun onOffsetChanged(appBarLayout: AppBarLayout?, i: Int) {
        val target = titleView.findViewById<View>(R.id.target)
        val abs = abs(i)
        val totalScrollRange = appBarLayout!!.totalScrollRange
        if (abs == totalScrollRange) {
            target.visibility = View.VISIBLE
        } else {
            target.visibility = View.GONE
        }
    }

    override fun getSubscriptionName(): String {
        return "ImpactListFragment"
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any): ImpactListSubscription {
        return ImpactListSubscription(key)
    }

    fun showMessage(text: String) {
        Snackbar.make(contractListFragmentContainer, text, Snackbar.LENGTH_SHORT).show()
    }

    companion object {
        /**
         * The clicked view is unused; the back press goes to the host activity and does nothing if
         * the fragment is detached.
         */
        private fun navigateBack(frag: ImpactListFragment, v: View) {
            frag.activity?.onBackPressed()
        }
    }
}
