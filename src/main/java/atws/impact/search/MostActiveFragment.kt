/*
 * Shows a list of most active contracts fed by a MostActiveOptionsSubscription, switching a
 * ViewFlipper between a loading page, an empty page and a child quotes fragment. Lists from the
 * subscription arrive through updateContracts, which defers them through postToUi to
 * applyContractsUpdate. That method converts them to ContractSelectedParcelable, picks the flipper
 * page, and rebuilds the child quotes fragment only when the sequence of conid-exchanges has
 * changed. The previously shown contracts are read back from the current child fragment's
 * arguments. A local broadcast receiver, registered in onViewReady and unregistered in
 * clearRootView, turns add-to-watchlist results into snackbars.
 */
package atws.impact.search

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentLogic
import atws.activity.quotes.QuotesPredefinedFragment
import atws.activity.quotes.SimpleQuotesFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.shared.activity.base.BaseSubscription
import com.google.android.material.snackbar.Snackbar
import app.contracts.ComboContract
import control.AppType
import app.quote.QuotePersistentItem
import app.contract.selection.ContractSelectedParcelable

class MostActiveFragment : BaseFragment<MostActiveOptionsSubscription>() {

    private var quotesFragment: SimpleQuotesFragment<*>? = null
    private var resultMode: Boolean = false
    private var contentFlipper: ViewFlipper? = null

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // Reads the same "result" key that newInstance writes through RESULT_MODE_ARG, and falls
        // back to false when the fragment has no arguments.
        resultMode = (arguments ?: Bundle()).getBoolean("result", false)
        getSubscription()
        if (savedInstanceState != null) {
            // After recreation the child fragment manager restores the quotes fragment, so it is
            // found again by the tag used in showQuotesFragment. Without this,
            // removeQuotesFragment and the contract comparison would not see it.
            quotesFragment = childFragmentManager.findFragmentByTag("most_active_quotes") as SimpleQuotesFragment<*>?
        }
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val rootView = inflater.inflate(if (AppType.impact()) R.layout.impact_most_active_options_fragment else R.layout.most_active_fragment, parent, false)
        contentFlipper = rootView.findViewById(R.id.contentViewFlipper)
        return rootView
    }

    override fun clearRootView() {
        // Unregistering here pairs with the register call in onViewReady, so no snackbar is
        // attempted after the root view is cleared.
        broadcastReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        contentFlipper = null
        super.clearRootView()
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Starts on the empty page (child 1) until the first update arrives.
        setDisplayedPage(null, false)
        broadcastReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    /**
     * Pages are 0 for loading, 1 for no contracts and 2 for the list, and loading takes
     * precedence. A non-null but empty array still selects page 2.
     */
    fun setDisplayedPage(contracts: Array<out ContractSelectedParcelable>?, dataLoading: Boolean) {
        when {
            dataLoading -> contentFlipper?.displayedChild = 0
            contracts == null -> contentFlipper?.displayedChild = 1
            else -> contentFlipper?.displayedChild = 2
        }
    }

    fun updateContractsFragment2(newContracts: Array<ContractSelectedParcelable>?, dataLoading: Boolean) {

        if (getHostActivity() == null) {
            log.err(".updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }

        // The old child is always removed first. A loading or null update therefore leaves the
        // container empty.
        removeQuotesFragment()
        if (!dataLoading && newContracts != null) showQuotesFragment(newContracts)
    }

    fun removeQuotesFragment() {
        quotesFragment?.let {
            childFragmentManager.beginTransaction().remove(it).commit()
        }
        quotesFragment = null
    }

    fun showQuotesFragment(newContracts: Array<out ContractSelectedParcelable>?) {
        val fragment: SimpleQuotesFragment<*> = if (AppType.impact()) ImpactQuotesPredefinedFragment() else QuotesPredefinedFragment()
        fragment.arguments = Bundle().apply {
            putParcelableArray("atws.quotes.contracts", newContracts)
            putString("atws.layout_id", if (AppType.impact()) "MOST_ACTIVE_OPTIONS" else "RECENT_CONTRACTS")
            putString("atws.quotes.pageName", "MostActiveOptionsList")
            putBoolean("atws.show_logos", true)
            putBoolean("atws.quotes.KEEP_ACTIVITY", true)
            // The result mode from the arguments is passed on as the redirect flag of the quotes
            // fragment.
            putBoolean("atws.selectcontract.redirect", resultMode)
        }
        // Replacing under a fixed tag lets onCreateGuarded2 find this fragment again after
        // recreation.
        childFragmentManager.beginTransaction().replace(R.id.quotesFragmentContainer, fragment, "most_active_quotes").commit()
        quotesFragment = fragment
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg args: Any): MostActiveOptionsSubscription {
        // The option mode is set by newInstance and is false when absent.
        return MostActiveOptionsSubscription(key, arguments?.getBoolean(OPTION_MODE_ARG, false) ?: false)
    }

    override fun createFragmentHelper() = object : BaseFragmentLogic(this, getModel2()) {
        // Reports that the subscription is kept.
        override fun keepsSubscription() = true
    }

    private fun showSnackbar(message: String) {
        view?.let { Snackbar.make(it, message, Snackbar.LENGTH_SHORT).show() }
    }

    /**
     * Compares the two arrays in order by conidExchange only. The same reference or two nulls give
     * true, and a single null gives false. For example, [A, B] against [B, A] gives false, which
     * forces a rebuild.
     */
    fun contractsEqual(oldContracts: Array<out ContractSelectedParcelable>?,
                       newContracts: Array<out ContractSelectedParcelable>?): Boolean {
        if (oldContracts === newContracts) return true
        if (oldContracts == null || newContracts == null) return false
        val count = oldContracts.size
        if (newContracts.size != count) return false
        for (i in 0 until count) {
            if (oldContracts[i].conidExchange() != newContracts[i].conidExchange()) {
                return false
            }
        }
        return true
    }

    fun toContracts(instrumentsInfo: ArrayList<MostActiveOptionsSubscription.InstrumentInfo>?): Array<ContractSelectedParcelable>? {
        return instrumentsInfo?.let { list ->
            val size = list.size
            // Each InstrumentInfo becomes a ComboContract carrying its description as the symbol
            // and its sec type. A null list yields null, which selects the empty page, while an
            // empty list yields an empty array.
            Array<ContractSelectedParcelable>(size) {
                ContractSelectedParcelable(QuotePersistentItem(ComboContract(list[it].getConidEx())).apply {
                    symbol = list[it].getDescription()
                    secType = list[it].getSecType()
                })
            }
        }
    }

    fun updateContracts(instrumentsInfo: ArrayList<MostActiveOptionsSubscription.InstrumentInfo>?, dataLoading: Boolean) {
        postToUi { applyContractsUpdate(dataLoading, this, instrumentsInfo) }
    }

    private val broadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun handleMessage(message: String) {
            this@MostActiveFragment.showSnackbar(message)
        }
    }

    companion object {

        private const val RESULT_MODE_ARG = "result"
        private const val OPTION_MODE_ARG = "option_mode"

        @Suppress("UNCHECKED_CAST")
        private fun applyContractsUpdate(dataLoading: Boolean, fragment: MostActiveFragment, instrumentsInfo: ArrayList<MostActiveOptionsSubscription.InstrumentInfo>?) {
            when {
                dataLoading -> {
                    fragment.setDisplayedPage(null, dataLoading)
                    fragment.updateContractsFragment2(null, dataLoading)
                }
                else -> {
                    // A null result here means no quotes fragment is shown yet, or it has no
                    // contracts argument.
                    val parcelables = fragment.quotesFragment?.arguments?.getParcelableArray("atws.quotes.contracts")
                    val oldContracts = try {
                        parcelables as Array<ContractSelectedParcelable>?
                    } catch (cce: ClassCastException) {
                        // Stored array may be a plain Parcelable[]: copy it into a typed array
                        (ContractSelectedParcelable.CREATOR.newArray(parcelables!!.size) as Array<ContractSelectedParcelable>).also {
                            System.arraycopy(parcelables, 0, it, 0, it.size)
                        }
                    }
                    val newContracts = fragment.toContracts(instrumentsInfo)
                    fragment.setDisplayedPage(newContracts, dataLoading)
                    // When the same contracts are refreshed, only the page is set and the existing
                    // quotes fragment is kept. When they differ, the fragment is rebuilt.
                    if (!fragment.contractsEqual(oldContracts, newContracts)) fragment.updateContractsFragment2(newContracts, dataLoading)
                }
            }
        }

        @JvmStatic
        fun newInstance(args: Bundle?, selectContractMode: Boolean, optionMode: Boolean): MostActiveFragment {
            return MostActiveFragment().apply {
                // Both flags are written into the caller's bundle when one is given, or into a new
                // bundle otherwise.
                arguments = (args ?: Bundle()).apply {
                    putBoolean(RESULT_MODE_ARG, selectContractMode)
                    putBoolean(OPTION_MODE_ARG, optionMode)
                }
            }
        }

    }
}
