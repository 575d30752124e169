/*
 * Lets the user pick one of their holdings as a swap candidate and returns it to the caller as an
 * activity result. onCreateContent sets the title from the account count, binds the loading,
 * no-results and list views, and starts in the loading state. Results then arrive through
 * handleTopContracts or showTopMoversError. A non-empty list becomes parcelables for an
 * ImpactQuotesPredefinedFragment. A selection comes back through onQueryContractSelected, which
 * packs the contract and its extras into the result intent and finishes the activity.
 */
package atws.activity.selectcontract

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.TextView
import atws.activity.base.BaseActivity
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.ui.TwsToolbar
import atws.shared.util.BaseUIUtil
import com.google.android.material.snackbar.Snackbar
import app.contracts.SecurityType
import app.contractsearch.SwapHoldingsSubscription
import control.AppType
import control.Control
import control.Record
import app.quote.QuotePersistentItem
import app.contract.selection.ContractSelectedParcelable
import resources.StringResources
import utils.CommonUtils2

class SwapHoldingsActivity : BaseActivity(), ImpactQuotesPredefinedFragment.IQueryContractActivity {
    /**
     * Cached by getSubscription4 after its first call.
     */
    private var subscription: SwapHoldingsSubscription? = null

    /**
     * These lateinit views are assigned in onCreateContent, and showLoadingState and the result
     * handlers rely on that having run.
     */
    private lateinit var contractListFragmentContainer: View

    private lateinit var listLoading: View

    private lateinit var noResultsView: View

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // A single account gets the swap-holdings title; more than one account gets the
        // multi-account portfolio title.
        setTitle(if (Control.getInstance().allocationHolder.isSingleAccount())
            R.string.IMPACT_SWAP_HOLDINGS
        else R.string.IMPACT_PORTFOLIO_LISTTITLE_MULTIACCOUNT)

        setContentView(R.layout.swap_holdings)
        setM_contractListFragmentContainer(findViewById(R.id.contract_list_view))
        setM_listLoading(findViewById(R.id.list_loading))
        setM_noResultsView(findViewById(R.id.no_results))
        val message = findViewById<TextView>(R.id.no_result_message)
        val details = findViewById<TextView>(R.id.no_result_details)
        message.text = StringResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_)
        details.text = StringResources.getString(R.string.IMPACT_NO_POSITIONS_TO_SWAP_DESCRIPTION_)
        val toolbar: TwsToolbar? = toolbar
        if (toolbar != null) {
            val navigationView = toolbar.getNavigationView()
            if (navigationView != null) {
                navigationView.setOnClickListener { onNavigationClick(this, it) }
            }
        }
        // Must come after the setters above, because it reads the lateinit views.
        showLoadingState()
    }

    override fun isThemeable(): Boolean {
        return true
    }

    override fun isSplitLayoutEnabled(): Boolean {
        return false
    }

    override fun isMaxWidthDisabled(): Boolean {
        return true
    }

    override fun onQueryContractSelected(contractSelected: ContractSelectedParcelable) {
        val resultIntent = Intent()
        // The cast picks the Parcelable overload of putExtra.
        resultIntent.putExtra("atws.contractdetails.data", contractSelected as android.os.Parcelable)
        putContractExtras(resultIntent, contractSelected)
        // Hands the caller's mirror data back unchanged; it is null when the launching intent has
        // none.
        resultIntent.putExtra("atws.form.selectcontract.mirror_data", intent.extras?.getString("atws.form.selectcontract.mirror_data"))
        setResult(Activity.RESULT_OK, resultIntent)
        finish()
    }

    fun showTopMoversError() {
        // Unlike the fragment version, the no-results panel is left as it was and the error
        // appears only as a snackbar.
        CommonUtils2.logError("ImpactQueryContractActivity - Could not load top movers.")
        getListLoading().visibility = View.GONE
        showSnackbar(StringResources.getString(R.string.IMPACT_COULD_NOT_LOAD_CONTRACTS))
    }

    fun handleTopContracts(topContract: List<*>) {
        // The loader is hidden in both branches; an empty list shows the no-positions panel.
        getListLoading().visibility = View.GONE
        if (topContract.isEmpty()) {
            getNoResultsView().visibility = View.VISIBLE
        } else {
            showContractList(topContract)
        }
    }

    fun showContractList(list: List<*>) {
        // No list is built once the activity is finishing.
        if (isFinishing) {
            return
        }
        val predefinedQuotesFragment = ImpactQuotesPredefinedFragment()
        val bundle = Bundle()
        val contracts = arrayOfNulls<ContractSelectedParcelable>(list.size)
        var i = 0
        val length = list.size
        while (i < length) {
            val record = list[i] as Record?
            val quoteCollectionItem = QuotePersistentItem(record?.contract())
            quoteCollectionItem.updateFrom(record)
            contracts[i] = ContractSelectedParcelable(quoteCollectionItem)
            i++
        }
        bundle.putParcelableArray("atws.quotes.contracts", contracts)
        bundle.putString("atws.quotes.pageName", "")
        bundle.putString("atws.layout_id",
                if (AppType.globalTrader()) "GLOBAL_SWAP_HOLDINGS_CONTRACTS" else "IMPACT_SWAP_HOLDINGS_CONTRACTS")
        // Redirect is always set here, whatever the launching intent contains.
        bundle.putBoolean("atws.selectcontract.redirect", true)
        predefinedQuotesFragment.arguments = bundle
        val transaction = supportFragmentManager.beginTransaction()
        transaction.replace(R.id.contract_list_fragment_frame, predefinedQuotesFragment)
        transaction.commitNow()
    }

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_nofyi_noom_back
    }

    override fun getSubscriptionName(): String {
        return "SwapHoldingsActivity"
    }

    fun getListLoading() = listLoading

    fun getNoResultsView() = noResultsView

    override fun getSubscription4(): SwapHoldingsSubscription {
        if (subscription == null) {
            // Reuses the subscription already registered for this activity and builds a new one
            // with a fresh key only when none exists.
            val currentSubscription = getCurrentSubscription() as SwapHoldingsSubscription?
            subscription = if (currentSubscription != null) {
                currentSubscription
            } else {
                val subscriptionKey = createSubscriptionKey()
                SwapHoldingsSubscription(subscriptionKey)
            }
        }
        return subscription!!
    }

    fun setM_contractListFragmentContainer(view: View) {
        contractListFragmentContainer = view
    }

    fun setM_listLoading(listLoading: View) {
        this.listLoading = listLoading
    }

    fun setM_noResultsView(noResultsView: View) {
        this.noResultsView = noResultsView
    }

    fun showSnackbar(errorMessage: String?) {
        val snackbar = Snackbar.make(findViewById<View>(R.id.contract_list_view), errorMessage!!, Snackbar.LENGTH_SHORT)
        snackbar.show()
    }

    fun putContractExtras(intent: Intent, contract: ContractSelectedParcelable) {
        val contractDetails = contract.getDetails()
        val secTypeCode = contractDetails.getSecType()
        // The raw code goes into the intent, while its parsed SecurityType feeds the description
        // text.
        val secTypeValue = SecurityType.fromCode(secTypeCode)
        val description = BaseUIUtil.buildDescription(
                contract.getSymbolName(),
                secTypeValue,
                contractDetails.getSymbol(),
                contractDetails.getDetailLine(),
                contractDetails.getDetailLine2(),
                contractDetails.getDetailLine3(),
                contractDetails.isEventTrader()
        )
        // The symbol name is stored under the conidExchange key, and the built description under
        // the symbol key.
        intent.putExtra("atws.activity.conidExchange", contract.getSymbolName())
        intent.putExtra("atws.activity.secType", secTypeCode)
        intent.putExtra("atws.activity.symbol", description)
        intent.putExtra("atws.activity.exchange", contract.getQuoteItem().getExchange())
    }

    fun showLoadingState() {
        getListLoading().visibility = View.VISIBLE
        getNoResultsView().visibility = View.GONE
    }

    companion object {
        /**
         * The toolbar's navigation view behaves like the back button.
         */
        fun onNavigationClick(activity: SwapHoldingsActivity, view: View) {
            activity.onBackPressed()
        }
    }
}
