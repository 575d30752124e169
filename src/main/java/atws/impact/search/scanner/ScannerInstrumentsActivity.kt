/*
 * Hosts ScannerInstrumentsFragment in a screen whose settings all come from intent extras: the
 * scanner type ordinal, a flag that allows reopening the filters, and the fragment's argument
 * bundle. The title and header layout are built from these extras, and a later intent swaps in new
 * fragment arguments. When a contract is chosen, the activity returns it as its result and
 * finishes, and getResultContract reads it back on the caller's side. The companion builds launch
 * intents, either from options passed in directly or from the text that the filters fragment
 * stored in settings.
 */
package atws.impact.search.scanner

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.activity.scanners.ScannerFiltersActivity
import atws.app.R
import atws.impact.quotes.ImpactQuotesPredefinedFragment
import atws.shared.persistent.UserPersistentStorage
import app.contract.selection.ContractSelectedParcelable
import org.json.JSONObject
import atws.shared.util.AppLogger

class ScannerInstrumentsActivity : FragmentHostActivity(),
        ImpactQuotesPredefinedFragment.IQueryContractActivity {

    override fun isSplitLayoutEnabled() = false

    override fun isThemeable() = true

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateContent(savedInstanceState)
        updateTitle()
        setupNavigation()

        // The click handler is set only under the same flag that makes getHeaderLayoutRes choose
        // the layout with the filters view. The safe call skips the handler if that view is
        // absent.
        if (intent.getBooleanExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY", false)) {
            findViewById<View>(R.id.filters)?.apply {
                setOnClickListener {
                    startActivity(Intent(this@ScannerInstrumentsActivity, ScannerFiltersActivity::class.java).apply {
                        // If ScannerFiltersActivity is already in the task, the activities above
                        // it are cleared and the existing instance receives this intent. The type
                        // ordinal is passed on, or -1 if it was missing.
                        flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                                Intent.FLAG_ACTIVITY_SINGLE_TOP
                        putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY",
                                intent.getIntExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", -1))
                    })
                }
            }
        }
    }

    /**
     * The arguments are the bundle built by ScannerInstrumentsFragment.createArguments in one of
     * the companion factories.
     */
    override fun createMainFragment(): ScannerInstrumentsFragment {
        return ScannerInstrumentsFragment().apply {
            arguments = intent.getBundleExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY")
        }
    }

    /**
     * Replaces the arguments of the existing fragment. If there is no main fragment nothing
     * happens, and a main fragment of another type throws ClassCastException.
     */
    override fun onNewIntentHook(intent: Intent) {
        super.onNewIntentHook(intent)
        (getMainFragment() as ScannerInstrumentsFragment?)?.apply {
            arguments = intent.getBundleExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY")
        }
    }

    override fun isMaxWidthDisabled(): Boolean {
        return true
    }

    /**
     * A missing type (-1) falls back to STOCKS, and an ordinal out of range throws
     * ArrayIndexOutOfBoundsException.
     */
    fun updateTitle() {
        val typeOrdinal = intent.getIntExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", -1)
        val type = if (typeOrdinal == -1) {
            AppLogger.logError("No Type is provided in ScannerResultsActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.", null)
            ScannerType.STOCKS
        } else {
            ScannerType.values()[typeOrdinal]
        }
        setTitle(type.m_actionStringId)
    }

    /**
     * The contract goes back to the caller under the result key, where getResultContract reads it.
     */
    override fun onQueryContractSelected(contractSelectedParcelable: ContractSelectedParcelable) {
        setResult(RESULT_OK, createResultIntent(contractSelectedParcelable))
        finish()
    }

    private fun setupNavigation() {
        toolbar?.navigationView?.setOnClickListener { onBackPressed() }
    }

    override fun getHeaderLayoutRes(): Int {
        return if (intent.getBooleanExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY", false)) {
            R.layout.window_title_scanner_instrument
        } else {
            R.layout.window_title_nofyi_back
        }
    }

    override fun isImpactApp() = false

    override fun getSubscriptionName(): String {
        return "ScannerInstrumentsActivity"
    }

    companion object {

        private fun createResultIntent(result: ContractSelectedParcelable) = Intent().apply {
            putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.RESULT_KEY", result)
        }

        fun createIntentFromStorage(context: Context, type: ScannerType, resultExpected: Boolean, canOpenFilters: Boolean): Intent {
            val selectedOptions = arrayListOf<ScannerFiltersSubscription.ScannerFilterOption>()
            UserPersistentStorage.getSettings()?.let { settings ->
                settings.getStoredString(type.m_name)!!
                        .split("\uFFFC")
                        .forEach { jsonString ->
                            if (jsonString.isNotEmpty()) {
                                selectedOptions.add(ScannerFiltersSubscription.ScannerFilterOption(JSONObject(jsonString)))
                            }
                        }
            }
            return Intent(context, ScannerInstrumentsActivity::class.java).apply {
                putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", type.ordinal)
                putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY", canOpenFilters)
                putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY",
                        ScannerInstrumentsFragment.createArguments(type, selectedOptions, resultExpected))
                flags = Intent.FLAG_ACTIVITY_CLEAR_TOP or
                        Intent.FLAG_ACTIVITY_SINGLE_TOP
            }
        }

        /**
         * Unlike createIntentFromStorage, this takes the options from the caller, does not read
         * storage and sets no intent flags.
         */
        @JvmStatic
        fun createLaunchIntent(context: Context, type: ScannerType, options: ArrayList<ScannerFiltersSubscription.ScannerFilterOption>, resultExpected: Boolean, canOpenFilters: Boolean): Intent {
            return Intent(context, ScannerInstrumentsActivity::class.java).apply {
                putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY", type.ordinal)
                putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.CAN_OPEN_FILTERS_KEY", canOpenFilters)
                putExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.ARGUMENTS_KEY",
                        ScannerInstrumentsFragment.createArguments(type, options, resultExpected))
            }
        }

        /**
         * Returns null when the intent has no result extra.
         */
        fun getResultContract(data: Intent): ContractSelectedParcelable? {
            return data.getParcelableExtra("atws.impact.search.scanner.ScannerInstrumentsActivity.RESULT_KEY")
        }
    }
}
