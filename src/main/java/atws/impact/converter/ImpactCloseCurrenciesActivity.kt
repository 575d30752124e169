/*
 * Hosts the close-currencies screen: an order-submit activity that picks its container, header and
 * content layouts by whether the allocation holder reports a single account, and embeds an
 * ImpactCloseCurrenciesFragment built from the launching intent's extras. Dialog handling goes to
 * an ImpactConverterDialogController, which gets the saved state on create, attaches default
 * dialogs on resume and is told about pause and destroy. The toolbar's expanded state is saved
 * under "toolbar_expanded" and read back when the activity is recreated.
 */
package atws.impact.converter

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewStub
import app.currency.OrderSubmitActivity
import app.logging.Logger
import atws.activity.base.ActivityCollapser
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.app.R
import atws.shared.activity.base.RoRwSwitchLogic
import atws.shared.util.AccountTypeUtils
import atws.shared.util.ActivityRequestCodes
import atws.shared.util.LinksUtils2
import control.Control

class ImpactCloseCurrenciesActivity : OrderSubmitActivity(), ImpactConverterDialogController.Host {
    /**
     * Created with the activity itself as Host, so it already exists when onCreateContent passes
     * it the saved state.
     */
    private val lifecycleHelper = ImpactConverterDialogController(this)

    override fun isSplitLayoutEnabled(): Boolean = false

    override fun getActivity(): Activity = getActivity2()

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Assigned before the super call so the IMPACT container is already set while the base
        // content is created; with several accounts the default container stays.
        if (Control.getInstance().allocationHolder.isSingleAccount) {
            containerType = BaseActivity.ContainerType.IMPACT
        }
        super.onCreateContent(savedInstanceState)
        lifecycleHelper.updateFreshStart(savedInstanceState)
        // The navigation icon of every toolbar acts as a back press.
        toolbars.forEach {
            it.navigationView?.setOnClickListener { onBackPressed() }
        }

        // Only single-account mode gets a shrinking toolbar. On a fresh start the saved state is
        // null, which passes null; a saved state without the key gives true.
        applyToolbarBehavior(
            if (Control.getInstance().allocationHolder.isSingleAccount) BaseFragmentActivity.ToolbarBehavior.SHRINK
            else BaseFragmentActivity.ToolbarBehavior.NONE,
            true,
            savedInstanceState?.getBoolean("toolbar_expanded", true)
        )

        findViewById<ViewStub>(R.id.extraBottomView).apply {
            layoutResource = R.layout.impact_close_currencies_extra_button
            inflate()
        }

        val faq = findViewById<View>(R.id.convert_currency_faq_source)
        // The FAQ link is shown only for live accounts.
        faq.visibility = if (AccountTypeUtils.isLiveAccount()) View.VISIBLE else View.GONE
        faq.setOnClickListener { LinksUtils2.openFaqByTag("all_close_nominal_fx", R.string.CLOSE_CURRENCIES_FAQ_HEADER) }

    }

    override fun onBeforeDestroy() {
        lifecycleHelper.onDestroy()
        super.onBeforeDestroy()
    }

    override fun getActivity2(): ImpactCloseCurrenciesActivity = this

    override fun getHostActivity(): ImpactCloseCurrenciesActivity = this

    override fun onResumeSetup() {
        super.onResumeSetup()
        lifecycleHelper.attachDefaultDialogs()
    }

    override fun onSaveStateHook(outState: Bundle?) {
        super.onSaveStateHook(outState)
        // With no collapsing layout nothing is saved, so the restore path falls back to expanded.
        collapsingLayout?.apply {
            val expanded = isExpanded()
            outState?.putBoolean("toolbar_expanded", expanded)
        }
    }

    override fun getHeaderLayoutRes(): Int =
            if (Control.getInstance().allocationHolder.isSingleAccount) R.layout.window_title_impact_close_currencies
            else R.layout.window_title_impact_close_currencies_multi_acc

    override fun isImpactApp(): Boolean = false

    /**
     * Single-account mode keeps the base content layout, and multi-account mode uses its own.
     */
    override fun getContentLayoutResId(): Int = if (Control.getInstance().allocationHolder.isSingleAccount) {
        super.getContentLayoutResId()
    } else {
        R.layout.close_currencies_multi_acc
    }

    /**
     * The intent extras, including the order origin, become the fragment's arguments; the fragment
     * reads the origin when it opens the bottom sheet.
     */
    override fun createMainFragment(): ImpactCloseCurrenciesFragment = ImpactCloseCurrenciesFragment().apply { arguments = intent.extras }

    override fun getSubscriptionName(): String = "ImpactCloseCurrenciesActivity"

    override fun logger(): Logger = super.logger()

    override fun isMaxWidthDisabled() = true

    override fun onPause() {
        super.onPause()
        lifecycleHelper.onPause()
    }

    companion object {
        fun start(activity: BaseActivity?, orderOrigin: String?) {
            // Nothing is launched when the current activity is already this screen, so a second
            // copy is not stacked on top.
            if (ActivityCollapser.isSameActivity(activity, ImpactCloseCurrenciesActivity::class.java)) return
            val start = Intent(activity, ImpactCloseCurrenciesActivity::class.java).apply {
                putExtra("atws.act.contractdetails.orderOrigin", orderOrigin)
            }
            RoRwSwitchLogic.startActivityForIntent(activity!!, start, ActivityRequestCodes.REQUEST_CODE)
        }
    }
}
