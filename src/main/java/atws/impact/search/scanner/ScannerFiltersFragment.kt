/*
 * Shows the filter groups for one scanner type in a list and, when the search button is pressed,
 * stores the chosen options in user settings and opens ScannerInstrumentsActivity with an intent
 * rebuilt from that stored text. The scanner type comes from the fragment arguments in onAttach,
 * before anything else runs, because the subscription, its key, the button label and the saved
 * settings entry all depend on it. The subscription delivers data through setOptions, which
 * refreshes the adapter and then updateButtonState, which picks the flipper page and enables or
 * disables the button. When a result is expected, the chosen contract comes back through
 * onActivityResult and is passed to the host activity.
 */
package atws.impact.search.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ViewFlipper
import androidx.recyclerview.widget.RecyclerView
import atws.activity.base.BaseFragment
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.ConfigMenuSupport
import atws.shared.persistent.UserPersistentStorage
import atws.shared.util.ActivityRequestCodes
import app.contract.selection.ContractSelectedParcelable
import control.AppType
import atws.shared.util.AppLogger

class ScannerFiltersFragment : BaseFragment<ScannerFiltersSubscription>(), ConfigMenuSupport {

    /**
     * Holds the filter rows; its optionList is what gets logged and serialized when the button is
     * pressed.
     */
    val adapter = ScannerFiltersAdapter()

    var filterRecyclerView: RecyclerView? = null
    var contentFlipper: ViewFlipper? = null
    var searchButton: Button? = null
    /**
     * Decides whether the instruments screen is started for a result; taken from the "result"
     * argument.
     */
    var resultExpected = false
    /**
     * When true, the host activity is finished right after the instruments screen is launched.
     */
    var inDedicatedActivity = false
    /**
     * Last groups passed to setOptions; null selects the "no options" flipper page.
     */
    var options: Array<ScannerFiltersSubscription.FilterGroup>? = null
    var loading = false
        /**
         * The setter is exposed to Java callers as assignLoading.
         */
        @JvmName("assignLoading") set
    /**
     * Set in onAttach; createSubscription, getSubscriptionKey and createContentView all read it,
     * so reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var m_type: ScannerType

    /**
     * Nothing happens if settings are unavailable. The options must be stored first because
     * createIntentFromStorage reads them back from the same entry. Filters can be reopened from
     * the results screen only outside the impact app.
     */
    fun onActionClicked() {
        UserPersistentStorage.getSettings()?.apply {
            AppLogger.logInfo("${ScannerFiltersFragment::class.java.simpleName}.onActionClicked() - selectedOptions: ${adapter.optionList}")
            putScannerOptions(m_type.m_name, serializeSelectedOptions())
            val intent = ScannerInstrumentsActivity.createIntentFromStorage(requireContext(), m_type, resultExpected, !AppType.impact())
            if (resultExpected) {
                startActivityForResult(intent, ActivityRequestCodes.REQUEST_SCANNER_INSTRUMENT)
            } else {
                startActivity(intent)
            }
            // Finishing here keeps the filter screen from staying behind the results screen.
            if (inDedicatedActivity) {
                activity?.finish()
            }
        }
    }

    fun serializeSelectedOptions(): String {
        return StringBuilder().apply {
            for (option in adapter.optionList) {
                append(option.toJson().toString())
                append("\uFFFC")
            }
        }.toString()
    }

    /**
     * The subscription is found or created first. A missing "result" or
     * "in_dedicated_activity" flag reads as false.
     */
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        // ensure the subscription is created
        getOrCreateSubscription()
        // Without arguments, resultExpected keeps its default of false.
        arguments?.let {
            resultExpected = it.getBoolean("result")
        }
        inDedicatedActivity = arguments?.getBoolean("in_dedicated_activity") ?: false
    }

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = inflater.inflate(R.layout.scanner_filters_fragment, container, false)
        contentFlipper = view.findViewById(R.id.contentViewFlipper)
        filterRecyclerView = view.findViewById<RecyclerView>(R.id.filterRecyclerView).apply {
            adapter = this@ScannerFiltersFragment.adapter
        }
        searchButton = view.findViewById<Button>(R.id.searchButton).apply {
            setText(m_type.m_actionStringId)
            setOnClickListener { onActionClicked() }
        }
        // Applies any loading or options state that arrived before the views existed.
        updateButtonState()
        return view
    }

    override fun shouldShowMenu() = isDeviceAllowed()

    /**
     * Dropping the view references is safe for updateButtonState, which reaches the views only
     * through safe calls.
     */
    override fun clearRootView() {
        super.clearRootView()
        contentFlipper = null
        filterRecyclerView = null
        searchButton = null
    }

    override fun getSubscriptionName(): String {
        return "ScannerFiltersFragment"
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, vararg extraData: Any?): ScannerFiltersSubscription {
        return ScannerFiltersSubscription(key, m_type)
    }

    /**
     * Adding m_filtersFixId to the key keeps subscriptions apart for types with different filter
     * IDs.
     */
    override fun getSubscriptionKey(className: String, key: BaseSubscription.SubscriptionKey?, hashCode: Int): BaseSubscription.SubscriptionKey {
        return super.getSubscriptionKey("$className-${m_type.m_filtersFixId}", key, hashCode)
    }

    fun getSelectedOptions() = adapter.getSelectedOptions()

    /**
     * Array != compares references, so a new array with the same content still refreshes the
     * adapter, while a change only in selectedOptions is ignored.
     */
    fun setOptions(options: Array<ScannerFiltersSubscription.FilterGroup>?, selectedOptions: List<ScannerFiltersSubscription.ScannerFilterOption>?, loading: Boolean) {
        if (options != this.options || loading != this.loading) {
            this.options = options
            adapter.setFilters(options ?: emptyArray(), selectedOptions)
            this.loading = loading
            updateButtonState()
        }
    }

    /**
     * Loading is checked first, so while loading the spinner page (0) shows even if options exist;
     * page 1 means no options and page 2 means ready.
     */
    fun updateButtonState() {
        when {
            loading -> {
                contentFlipper?.displayedChild = 0
                searchButton?.isEnabled = false
            }
            options == null -> {
                contentFlipper?.displayedChild = 1
                searchButton?.isEnabled = false
            }
            else -> {
                contentFlipper?.displayedChild = 2
                searchButton?.isEnabled = true
            }
        }
    }

    /**
     * Only REQUEST_SCANNER_INSTRUMENT is handled here; a contract is forwarded to the host
     * activity only if it implements IQueryContractActivity, and otherwise an error is logged.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        if (requestCode == ActivityRequestCodes.REQUEST_SCANNER_INSTRUMENT) {
            val contract: ContractSelectedParcelable? = data?.let {
                ScannerInstrumentsActivity.getResultContract(it)
            }
            if (contract != null) {
                (activity as? ImpactQuotesPredefinedFragment.IQueryContractActivity)?.onQueryContractSelected(contract)
                        ?: AppLogger.logError("Activity result arrived, but host Activity doesn't implement IQueryContractActivity.", null)
            } else {
                AppLogger.logError("Activity result arrived for REQUEST_SCANNER_INSTRUMENT without selected Instrument. This should not happen.", null)
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * The type must be set before super.onAttach. A missing value (-1) falls back to STOCKS, and
     * an ordinal out of range throws ArrayIndexOutOfBoundsException.
     */
    override fun onAttach(context: Context) {
        val typeFromArguments = arguments?.getInt("type", -1) ?: -1
        if (typeFromArguments == -1) {
            AppLogger.logError("No Type is provided in ScannerFiltersFragment's arguments. That is wrong. It must have this value. Fall back to Type.STOCKS.", null)
            m_type = ScannerType.STOCKS
        } else {
            m_type = ScannerType.values()[typeFromArguments]
        }
        super.onAttach(context)
    }

    companion object {

        /**
         * The type is passed as its ordinal and turned back into a ScannerType in onAttach.
         */
        fun createFragment(type: ScannerType, resultExpected: Boolean, inDedicatedActivity: Boolean): ScannerFiltersFragment {
            return ScannerFiltersFragment().apply {
                arguments = Bundle().apply {
                    putInt("type", type.ordinal)
                    putBoolean("result", resultExpected)
                    putBoolean("in_dedicated_activity", inDedicatedActivity)
                }
            }
        }
    }
}
