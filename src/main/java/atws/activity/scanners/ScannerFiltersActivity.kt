/*
 * Hosts the scanner filters fragment in a full-width screen without split layout. The scanner type
 * comes from an int extra holding a ScannerType ordinal; when the extra is absent, an error is
 * logged and STOCKS is used. IntentFactory builds the launch intent from stored stocks filters: if
 * any stored entry is non-empty it opens the instruments screen directly, otherwise it targets
 * this activity and sets the type extra itself. The subscription is taken from the main fragment,
 * so that fragment must exist before getSubscription4 runs.
 */
package atws.activity.scanners

import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.base.FragmentHostActivity
import atws.app.R
import atws.impact.search.scanner.ScannerFiltersFragment
import atws.impact.search.scanner.ScannerInstrumentsActivity
import atws.impact.search.scanner.ScannerType
import atws.shared.activity.base.BaseSubscription
import atws.shared.persistent.UserPersistentStorage
import utils.CommonUtils2

class ScannerFiltersActivity : FragmentHostActivity() {

    override fun isSplitLayoutEnabled(): Boolean {
        return false
    }

    override fun isMaxWidthDisabled(): Boolean {
        return true
    }

    override fun isThemeable() = true
    override fun getHeaderLayoutRes() = R.layout.window_title_nofyi_back
    override fun onCreateContent(savedInstanceState: Bundle?) {
        super.onCreateContent(savedInstanceState)
        // The toolbar back arrow just finishes the activity; the safe calls mean no listener is
        // set when there is no toolbar or navigation view.
        toolbar?.navigationView?.setOnClickListener { onNavigationClick() }
    }

    override fun createMainFragment() = ScannerFiltersFragment.createFragment(
        scannerTypeIntent ?: ScannerType.STOCKS,
        false,
        true
    )

    /**
     * The non-null assertion throws if this runs before the main fragment exists, and the cast
     * throws if the main fragment is of another type.
     */
    override fun getSubscription4(): BaseSubscription = mainFragment!!.let {
        it as ScannerFiltersFragment
    }.getOrCreateSubscription()

    override fun getSubscriptionName() = "ScannerFiltersActivity"

    /**
     * This is re-evaluated on every access, with -1 meaning absent. For example, extra 0 gives
     * ScannerType.values()[0], and no extra gives -1, then null, then the error log; an
     * out-of-range ordinal throws.
     */
    private val scannerTypeIntent: ScannerType?
        get() = intent.getIntExtra(INSTRUMENT_TYPE, -1)
            .takeIf { it != -1 }
            ?.let { ScannerType.values()[it] }
            .also {
                if (null == it) {
                    CommonUtils2.logError("No Type is provided in ScannerFiltersActivity's Intent. That is wrong. It must have this value. Fall back to Type.STOCKS.")
                }
            }

    private fun onNavigationClick() {
        finish()
    }

    companion object {
        /**
         * The same key is written by IntentFactory and read by scannerTypeIntent, so both sides
         * stay in step.
         */
        private const val INSTRUMENT_TYPE = "atws.impact.search.scanner.ScannerInstrumentsActivity.TYPE_KEY"

        @JvmField
        val FACTORY = IntentFactory()

        @JvmStatic
        fun Context.createIntent(): Intent {
            return FACTORY.create(this)
        }
    }

    class IntentFactory {
        // Goes straight to the instruments screen when non-empty stocks filters are stored,
        // otherwise opens the filters screen for stocks.
        fun create(context: Context): Intent {
            // Null storage or no stored value gives null, so hasActiveFilters is false. A stored
            // empty string splits to one empty entry and also counts as no filters, while a value
            // with one non-empty piece between separators counts as active.
            val activeFiltersString = UserPersistentStorage.instance()?.scannerFilters(ScannerType.STOCKS.getM_name())?.split("\ufffc")
            val hasActiveFilters = activeFiltersString?.any { it.isNotEmpty() } ?: false
            return when {
                hasActiveFilters -> ScannerInstrumentsActivity.createIntentFromStorage(
                    context,
                    ScannerType.STOCKS,
                    resultExpected = false,
                    canOpenFilters = true
                )

                else -> Intent(
                    context,
                    ScannerFiltersActivity::class.java
                ).also {
                    // Explicitly update the mandatory ScannerType data for the Intent target
                    it.putExtra(INSTRUMENT_TYPE, ScannerType.STOCKS.ordinal)
                }
            }
        }
    }
}
