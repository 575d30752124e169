/*
 * Shows the instruments a market scanner returns for a set of filter options, with each option
 * drawn as a removable chip above a flipper. The flipper switches between a no-result panel, child
 * 1 and a child quotes fragment. Type, options and the redirect flag come from the arguments built
 * by createArguments. The options live in optionMap, and their symbols are pushed to the
 * subscription. Removing a chip or receiving changed filters rewrites optionMap, the stored
 * options string and the OPTIONS argument together, so loadOptions on resume rebuilds the same
 * state. updateResults picks the visible child and replaces the quotes fragment only when the
 * contract list differs.
 */
package atws.impact.search.scanner

import android.app.Activity
import android.app.Dialog
import android.os.Bundle
import android.util.SparseArray
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ViewFlipper
import androidx.core.util.valueIterator
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import atws.activity.base.BaseFragment
import atws.activity.base.BaseFragmentLogic
import atws.activity.quotes.SimpleQuotesFragment
import atws.activity.scanners.ScannerInstrumentQuotesFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.impact.quotes.ImpactQuotesUtils
import atws.impact.search.scanner.ScannerFiltersSubscription.FilterGroup
import atws.impact.search.scanner.ScannerFiltersSubscription.ScannerFilterOption
import atws.impact.search.scanner.ScannerInstrumentsSubscription.ScannerFailure
import atws.impact.search.scanner.ScannerInstrumentsSubscription.ScannerInstrument
import atws.impact.search.scanner.ScannerOptions.OptionItem
import atws.shared.activity.base.BaseSubscription.SubscriptionKey
import atws.shared.persistent.UserPersistentStorage
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.snackbar.Snackbar
import app.contracts.ComboContract
import control.AppType
import org.json.JSONException
import org.json.JSONObject
import app.quote.QuotePersistentItem
import app.contract.selection.ContractSelectedParcelable
import app.logging.StringUtils
import utils.CommonUtils2

class ScannerInstrumentsFragment : BaseFragment<ScannerInstrumentsSubscription>() {
    companion object {
        private const val TYPE = "type"
        private const val OPTIONS = "options"
        private const val RESULT = "result"

        /**
         * Reads the stored STOCKS options, parses each non-empty piece as JSON and sets the id of
         * the first piece to "BROKEN_ID", then writes all pieces back. For example, "A␣B␣" splits
         * into A, B and an empty tail: A gets the new id, B is kept and the tail is dropped.
         * Returns true only when the first piece was non-empty. An unparsable piece throws
         * JSONException before anything is written.
         */
        @JvmStatic
        @Throws(JSONException::class)
        fun repairStoredStockOptions(): Boolean {
            var hasStocks = false
            val store = UserPersistentStorage.instance()
            if (store != null) {
                val options = java.util.ArrayList<ScannerFilterOption>()
                val optionsString = store.getScannerOptions(ScannerType.STOCKS.m_name)!!
                // Writers append the separator after every option, so the split always ends with
                // an empty piece, which the isNotEmpty check skips.
                val optionStrings = optionsString.split("\uFFFC")
                for ((i, optionString) in optionStrings.withIndex()) {
                    if (optionString.isNotEmpty()) {
                        val optionJson = JSONObject(optionString)
                        // Only the first stored option gets its id overwritten
                        if (i == 0) {
                            hasStocks = true
                            optionJson.put("id", "BROKEN_ID")
                        }
                        options.add(ScannerFilterOption(optionJson))
                    }
                }
                val sb = StringBuilder()
                for (filterOption in options) {
                    sb.append(filterOption.toJson().toString())
                    sb.append("\uFFFC")
                }
                store.putScannerOptions(ScannerType.STOCKS.m_name, sb.toString())
            }
            return hasStocks
        }

        /**
         * The type is stored as its ordinal, which loadTypeFromArguments turns back through
         * ScannerType.values(), so both sides rely on the same enum order.
         */
        fun createArguments(type: ScannerType, options: java.util.ArrayList<ScannerFilterOption>, redirectToResult: Boolean): Bundle {
            val args = Bundle()
            args.putInt(TYPE, type.ordinal)
            args.putParcelableArrayList(OPTIONS, options)
            args.putBoolean(RESULT, redirectToResult)
            return args
        }
    }

    /**
     * Set in onCreateGuarded2 before getOrCreateSubscription, because createSubscription reads it.
     */
    private lateinit var m_type: ScannerType
    private var redirectToResult: Boolean = false
    private var optionChipGroup: ChipGroup? = null
    private var contentFlipper: ViewFlipper? = null
    private var noResultPanel: NoResultPanel? = null
    private var quotesFragment: SimpleQuotesFragment<*>? = null

    /**
     * Keyed by OptionItem id, which bindChips also assigns as each chip's view id, so a clicked
     * chip finds its option by id. SparseArray iterates in ascending key order, which fixes the
     * order of options, optionSymbols and chips.
     */
    private val optionMap: SparseArray<OptionItem> = SparseArray()

    /**
     * Drops the clicked chip and its option, then pushes the remaining symbols to the
     * subscription. It also rewrites the stored options for this type and the OPTIONS argument, so
     * a later resume does not bring the option back.
     */
    private val chipClickListener: View.OnClickListener = View.OnClickListener {
        optionChipGroup?.removeView(it)
                ?: CommonUtils2.logError("An Option Chip is clicked at ScannerInstruments screen, but ChipGroup of Options is null. This should not happen.")

        val index = optionMap.indexOfKey(it.id)
        if (index >= 0) {
            optionMap.removeAt(index)
            subscription?.setSymbols(optionSymbols)
        } else {
            CommonUtils2.logError("An Option Chip is clicked at ScannerInstruments screen, but it hasn't been found in underlying Option map. Click event is skipped. This should not happen.")
        }

        val persistentStore = UserPersistentStorage.instance()
        if (persistentStore != null) {
            val sb = StringBuilder()
            for (option in optionMap.valueIterator()) {
                sb.append(option.option.toJson().toString())
                sb.append("\uFFFC")
            }
            persistentStore.putScannerOptions(m_type.m_name, sb.toString())
        }

        // options here is the property rebuilt from optionMap, not the companion key.
        arguments?.putParcelableArrayList(OPTIONS, options)
    }

    /**
     * Registered in onViewReady and unregistered in clearRootView; each result text is shown
     * through showMessage.
     */
    private val addToWatchlistReceiver: ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver = object : ImpactQuotesUtils.SimpleAddToWatchlistResultBroadcastReceiver() {
        override fun handleMessage(text: String) = showMessage(text)
    }

    private fun showMessage(msg: String) {
        // Does nothing once the fragment has no view.
        view?.let { Snackbar.make(it, msg, Snackbar.LENGTH_SHORT).show() }
    }

    private fun removeQuotesFragment() {
        // The removal is committed asynchronously, but the field is cleared at once, so
        // oldContracts reports null until a new fragment is added.
        quotesFragment?.let { childFragmentManager.beginTransaction().remove(it).commit() }
        quotesFragment = null
    }

    private fun showQuotesFragment(contracts: Array<ContractSelectedParcelable>) {
        // Both branches put the contracts under the key oldContracts reads back, and both pass
        // redirectToResult on. Only the Impact branch also uses it to choose the layout id.
        if (AppType.impact()) {
            quotesFragment = ImpactQuotesPredefinedFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("atws.quotes.contracts", contracts)
                    putString("atws.layout_id", if (redirectToResult) "IMPACT_SCANNER_INSTRUMENTS_NO_ADD" else "IMPACT_LIST_QUOTES")
                    putString("atws.quotes.pageName", "ScannerInstrumentList")
                    putBoolean("atws.show_logos", true)
                    putBoolean("atws.quotes.KEEP_ACTIVITY", true)
                    putBoolean("atws.selectcontract.redirect", redirectToResult)
                }
            }
            childFragmentManager.beginTransaction().add(R.id.quotesFragmentContainer, quotesFragment!!, "quotes").commit()
        } else {
            quotesFragment = ScannerInstrumentQuotesFragment().apply {
                arguments = Bundle().apply {
                    putParcelableArray("atws.quotes.contracts", contracts)
                    putString("atws.layout_id", "SCANNER_INSTRUMENTS")
                    putString("atws.quotes.pageName", "ScannerInstrumentList")
                    putBoolean("atws.show_logos", false)
                    putBoolean("atws.quoes.showHeader", true)
                    putBoolean("atws.quotes.KEEP_ACTIVITY", true)
                    putBoolean("atws.selectcontract.redirect", redirectToResult)
                }
            }
            childFragmentManager.beginTransaction().add(R.id.quotesFragmentContainer, quotesFragment!!, "quotes").commit()
        }
    }

    /**
     * Reads back the contracts given to the current quotes fragment. A Bundle may return them as a
     * plain Parcelable array, which the typed cast rejects with ClassCastException, so the catch
     * copies the elements into an array made by the CREATOR.
     */
    private val oldContracts: Array<ContractSelectedParcelable>?
        get() {
            val contracts = if (quotesFragment != null) quotesFragment!!.arguments?.getParcelableArray("atws.quotes.contracts") else null
            try {
                @Suppress("UNCHECKED_CAST")
                return contracts as Array<ContractSelectedParcelable>?
            } catch (ex: ClassCastException) {
                val newArray = ContractSelectedParcelable.CREATOR.newArray(contracts!!.size)
                System.arraycopy(contracts, 0, newArray, 0, newArray.size)
                @Suppress("UNCHECKED_CAST")
                return newArray as Array<ContractSelectedParcelable>
            }
        }

    /**
     * Compares position by position on conidExchange. Two fresh arrays both holding conids 1 and 2
     * on the same exchanges count as equal, so no new quotes fragment is built; the same contracts
     * in another order do not.
     */
    private fun sameContracts(oldContracts: Array<ContractSelectedParcelable>?, newContracts: Array<ContractSelectedParcelable>?) = when {
        oldContracts === newContracts -> true
        oldContracts == null || newContracts == null || oldContracts.size != newContracts.size -> false
        else -> (0 until oldContracts.size).none { oldContracts[it].conidExchange() != newContracts[it].conidExchange() }
    }

    private fun loadTypeFromArguments(savedInstanceState: Bundle) {
        // -1 marks a missing type and falls back to STOCKS.
        m_type = savedInstanceState.getInt(TYPE, -1).let {
            if (it != -1)
                ScannerType.values()[it]
            else {
                CommonUtils2.logError("No Type is provided in ScannerResultsFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.")
                ScannerType.STOCKS
            }
        }
    }

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // The type must be loaded before getOrCreateSubscription, since createSubscription needs
        // it. After recreation, the existing quotes fragment is found again by its tag instead of
        // adding another.
        val arguments = arguments ?: Bundle()
        loadTypeFromArguments(arguments)
        redirectToResult = arguments.getBoolean(RESULT)
        val subscription: ScannerInstrumentsSubscription = getOrCreateSubscription()
        if (savedInstanceState != null) {
            quotesFragment = childFragmentManager.findFragmentByTag("quotes") as SimpleQuotesFragment<*>?
        } else {
            subscription.markFiltersPending()
        }
    }

    override fun createContentView(inflater: LayoutInflater, parent: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.scanner_instruments_fragment, parent, false)
        optionChipGroup = view.findViewById(R.id.optionChipGroup)
        // The no-result panel is built from views inside the flipper. These references are
        // released in clearRootView.
        contentFlipper = view.findViewById<ViewFlipper>(R.id.contentViewFlipper).also {
            noResultPanel = NoResultPanel(it.findViewById(R.id.noResultPanel), R.id.no_result_message, R.id.no_result_details, R.id.no_result_image)
        }
        return view
    }

    override fun clearRootView() {
        addToWatchlistReceiver.unregister(LocalBroadcastManager.getInstance(requireActivity()))
        noResultPanel = null
        contentFlipper = null
        optionChipGroup = null
        super.clearRootView()
    }

    override fun onResumeGuarded() {
        // Options are rebuilt from the arguments on every resume, which is why chip removal and
        // filter changes also update the OPTIONS argument.
        super.onResumeGuarded()
        setSubscription(null)
        loadOptions(arguments ?: Bundle())
    }

    override fun onViewReady(view: View, savedInstanceState: Bundle?) {
        super.onViewReady(view, savedInstanceState)
        // Starts with neither contracts nor a failure, which shows flipper child 1 until results
        // arrive.
        updateEmptyState(null, null)
        addToWatchlistReceiver.register(LocalBroadcastManager.getInstance(requireActivity()))
    }

    /**
     * Dialogs go to the quotes fragment; with none present, no dialog is made and actions report
     * false.
     */
    override fun createDialog(id: Int, globalArgs: Bundle?, activity: Activity) = quotesFragment?.createDialog(id, globalArgs, activity)

    override fun onDialogAction(resultCode: Int, dialog: Dialog?, globalArgs: Bundle?) =
            quotesFragment?.onDialogAction(resultCode, dialog, globalArgs) ?: false

    override fun createFragmentHelper(): BaseFragmentLogic = object : BaseFragmentLogic(this@ScannerInstrumentsFragment, getModel2()) {
        override fun keepsSubscription() = true
    }

    override fun getSubscriptionName() = "ScannerInstrumentsFragment"

    /**
     * A fresh list in optionMap order, used to refill the OPTIONS argument.
     */
    private val options: java.util.ArrayList<ScannerFilterOption>
        get() = ArrayList<ScannerFilterOption>(optionMap.size()).apply {
            for (i in 0 until optionMap.size()) {
                add(optionMap.valueAt(i).option)
            }
        }

    private val optionSymbols: Array<String>
        get() {
            return Array(optionMap.size()) { i -> optionMap.valueAt(i).symbol }
        }

    //region Update Options

    internal fun onFiltersChanged(filters: Array<FilterGroup>) {
        // Keeps each incoming option whose code matches a current option's code, and flags a
        // change in value or displayValue. With current codes A and B and incoming A (new value)
        // and C, only A is kept. Both flags are set, the stored options and the arguments become
        // just A, the chips reload to one and the subscription data is reset. If only values
        // change, the count stays and resetData is skipped.
        val filterOptions = java.util.ArrayList<ScannerFilterOption>()
        var valuesChanged = false
        for (filterGroup in filters) {
            for (filterOption in filterGroup.options) {
                val userSelectedCodeTemp = filterOption.code
                for (myOptionItem in optionMap.valueIterator()) {
                    val myOption = myOptionItem.option
                    if (StringUtils.areEqual(userSelectedCodeTemp, myOption.code)) {
                        if (StringUtils.notEqual(myOption.value, filterOption.value) || StringUtils.notEqual(myOption.displayValue, filterOption.displayValue)) {
                            valuesChanged = true
                        }
                        filterOptions.add(filterOption)
                    }
                }
            }
        }

        val countChanged = optionMap.size() != filterOptions.size
        if (valuesChanged || countChanged) {
            val persistentStore = UserPersistentStorage.instance()
            if (persistentStore != null) {
                val sb = StringBuilder()
                for (filterOption in filterOptions) {
                    sb.append(filterOption.toJson())
                    sb.append("\uFFFC")
                }
                persistentStore.putScannerOptions(m_type.m_name, sb.toString())
            }

            arguments?.putParcelableArrayList(OPTIONS, filterOptions)
            loadOptions(arguments ?: Bundle())
        }

        if (countChanged) {
            subscription?.resetData()
        }
    }

    private fun loadOptions(savedInstanceState: Bundle) {
        // Clearing first keeps removed options from lingering. A missing list is logged and leaves
        // the map empty.
        optionMap.clear()
        val options: ArrayList<ScannerFilterOption>? = savedInstanceState.getParcelableArrayList(OPTIONS)
        if (options != null) {
            for (option in options) {
                val item = OptionItem(option)
                optionMap.put(item.id, item)
            }
        } else {
            CommonUtils2.logError("No Options list is provided in ScannerResultsFragment's argument. That is wrong. It must have a value. Fall back to empty list.")
        }

        // getOrCreateSubscription is used here because onResumeGuarded has just set the
        // subscription to null.
        getOrCreateSubscription().setSymbols(optionSymbols)

        optionChipGroup?.let { chipGroup ->
            val layoutInflater = layoutInflater
            val optionMapSize = optionMap.size()
            // Reuses existing chips and only adds or drops the difference. With 5 chips and 3
            // options, 2 chips are removed starting at index 3; with 1 chip and 3 options, 2 are
            // inflated and attached to the group.
            var difference = chipGroup.childCount - optionMapSize
            if (difference > 0) {
                chipGroup.removeViews(optionMapSize, difference)
            } else if (difference < 0) {
                while (difference < 0) {
                    layoutInflater.inflate(R.layout.scanner_instruments_option, chipGroup, true)
                    difference++
                }
            }

            bindChips(chipGroup)
        }
    }

    /**
     * Relies on loadOptions having made the chip count equal to the map size. Each chip gets its
     * listener, id and text again, because a reused chip may have shown a different option.
     */
    private fun bindChips(chipGroup: ChipGroup) {
        for (i in 0 until optionMap.size()) {
            val item: OptionItem = optionMap.valueAt(i)
            val chip = chipGroup.getChildAt(i) as Chip
            chip.setOnClickListener(chipClickListener)
            chip.id = item.id
            chip.text = item.text
        }
    }

    //endregion

    //region Update Results

    internal fun updateResults(instruments: Array<ScannerInstrument>?, failure: ScannerFailure?) {
        // A failure shows the panel with its reason and removes any quotes fragment.
        if (failure != null) {
            updateEmptyState(null, failure)
            updateContractsFragment3(null, failure)
        } else {
            val oldContracts = oldContracts
            val contracts = instruments.toContractArray()
            updateEmptyState(contracts, failure)
            // Rebuilding is skipped when only the array object changed, which avoids replacing a
            // quotes fragment showing the same contracts.
            if (!sameContracts(oldContracts, contracts)) {
                updateContractsFragment3(contracts, failure)
            }
        }
    }

    private fun Array<ScannerInstrument>?.toContractArray(): Array<ContractSelectedParcelable>? {
        // A null list stays null, which updateEmptyState shows as flipper child 1.
        return if (this == null) {
            null
        } else {
            Array(this.size) { ContractSelectedParcelable(QuotePersistentItem(ComboContract(this[it].conid, null))) }
        }
    }

    private fun updateContractsFragment3(contracts: Array<ContractSelectedParcelable>?, failure: ScannerFailure?) {
        // Fragment transactions are not attempted while the activity is finishing.
        if (requireActivity().isFinishing) {
            CommonUtils2.logError("${ScannerInstrumentsFragment::class.java.simpleName}.updateContractsFragment(...) is called while Activity is finishing. This should not happen.")
            return
        }

        removeQuotesFragment()

        // An empty but non-null array still gets a quotes fragment, while updateEmptyState shows
        // the empty message for it.
        if (failure != null || contracts == null) {
            return
        }

        showQuotesFragment(contracts)
    }

    /**
     * Child 0 is shown, with the panel filled, for a failure or an empty list. Child 1 is shown
     * when contracts are null without a failure, and child 2 when contracts are present.
     */
    private fun updateEmptyState(contracts: Array<ContractSelectedParcelable>?, failure: ScannerFailure?) {
        if (failure != null) {
            //display "no result"
            contentFlipper?.displayedChild = 0
            noResultPanel?.also {
                it.setMessage(null, failure.reason)
                it.setImageFromAttribute(R.attr.no_results)
            }
        } else if (contracts == null) {
            contentFlipper?.displayedChild = 1
        } else if (contracts.isEmpty()) {
            //display "empty"
            contentFlipper?.displayedChild = 0
            noResultPanel?.also {
                it.setMessage(getString(R.string.SCANNER_RESULT_IS_EMPTY), getString(R.string.SEARCH_SCANNER_EMPTY_RESULT_CONTENT))
                it.setImageFromAttribute(R.attr.no_results)
            }
        } else {
            contentFlipper?.displayedChild = 2
        }
    }

    //endregion

    override fun createSubscription(key: SubscriptionKey, vararg extraData: Any?): ScannerInstrumentsSubscription = ScannerInstrumentsSubscription(key, m_type).apply {
        // When first created from onCreateGuarded2, optionMap is still empty, so loadOptions on
        // resume sets the symbols again.
        setSymbols(this@ScannerInstrumentsFragment.optionSymbols)
    }
}
