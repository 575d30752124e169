/*
 * Shows the dividend history screen as one fragment. It reads the contract parameters from the
 * intent extras, puts the contract's currency in every toolbar title, and passes the same extras
 * on to DividendsFragment. The toolbar's expanded state is saved and restored under the
 * "toolbar_expanded" key, so that key must match in onCreateContent and onSaveStateHook.
 */
package atws.impact.dividends

import resources.StringResources
import android.os.Bundle
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.FragmentHostActivity
import atws.activity.contractdetails.ContractDetailsViewModel
import atws.app.R

class DividendsActivity : FragmentHostActivity() {
    override fun isSplitLayoutEnabled(): Boolean {
        return false
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContainerType(BaseActivity.ContainerType.IMPACT)
        super.onCreateContent(savedInstanceState)
        // The extras are required, and without them creation throws. ContractDetailsViewModel is
        // used here only to read the currency for the title.
        val modelPriceParams = ContractDetailsViewModel(intent.extras ?: throw IllegalArgumentException("Activity has no extras in bundle"), false)
        toolbars.forEach { toolbar ->
            toolbar.navigationView?.setOnClickListener { onBackPressed() }
            toolbar.setTitleText(StringResources.getFormattedString(R.string.DIVIDEND_HISTORY_TITLE, modelPriceParams.currency))
        }
        // On a first launch savedInstanceState is null, so null is passed. After recreation the
        // stored flag is passed, and it falls back to true if missing.
        applyToolbarBehavior(BaseFragmentActivity.ToolbarBehavior.SHRINK, true, savedInstanceState?.getBoolean("toolbar_expanded", true))
    }

    override fun createMainFragment(): DividendsFragment = DividendsFragment.factory.newInstance(intent.extras!!)
    override fun isThemeable(): Boolean = true

    override fun onSaveStateHook(outState: Bundle?) {
        super.onSaveStateHook(outState)
        // Nothing is saved when there is no collapsing layout, so the next launch sees the default
        // of expanded.
        collapsingLayout?.let {
            outState?.putBoolean("toolbar_expanded", it.isExpanded())
        }
    }

    override fun getSubscriptionName(): String = "DividendsActivity"
    override fun getHeaderLayoutRes(): Int = R.layout.window_title_impact_dividend_collapsible
    override fun isImpactApp(): Boolean = false
}
