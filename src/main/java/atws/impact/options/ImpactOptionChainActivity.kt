/*
 * Hosts ImpactOptionChainFragment as the main fragment and hands toolbar and back handling to it.
 * createMainFragment passes the launching intent's extras as the fragment's arguments, so startup
 * parameters stored by createIntent reach it. The launch intent uses CLEAR_TOP with SINGLE_TOP, so
 * an existing instance is brought forward, with activities above it cleared, instead of a new one
 * being stacked.
 */
package atws.impact.options

import app.telemetry.AnalyticsReporter
import android.content.Context
import android.content.Intent
import android.os.Bundle
import atws.activity.base.FragmentHostActivity
import atws.shared.options.OptionsUtils
import atws.shared.ui.TwsToolbar

class ImpactOptionChainActivity : FragmentHostActivity() {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Runs before super.onCreateContent, which sets up the content.
        disableHeader()
        super.onCreateContent(savedInstanceState)

        AnalyticsReporter.reportOptionsOpened()
    }
    override fun createMainFragment(): ImpactOptionChainFragment {
        val fragment = ImpactOptionChainFragment()
        fragment.arguments = intent.extras
        return fragment
    }

    override fun getToolbarTitle(): String {
        return "Impact Option Chain"
    }

    override fun getSubscriptionName(): String {
        return "ImpactOptionChainActivity"
    }

    override fun getToolbar(): TwsToolbar? {
        // Null when there is no current fragment; a current fragment of another type makes the
        // cast throw ClassCastException.
        return (getCurrentFragment() as ImpactOptionChainFragment?)?.getToolbarView()
    }

    override fun getToolbars(): MutableList<TwsToolbar> {
        // The list is empty when there is no main fragment or it has no toolbar.
        return mutableListOf<TwsToolbar>().apply {
            (mainFragment as ImpactOptionChainFragment?)?.getToolbar()?.let { add(it) }
        }
    }

    override fun onBackPressed() {
        (mainFragment as ImpactOptionChainFragment?)?.let { fragment ->
            if (fragment.handleBackPressed()) {
                return
            }
        }
        super.onBackPressed()
    }

    override fun isThemeable(): Boolean {
        return true
    }

    override fun isImpactApp(): Boolean = false
    override fun isSplitLayoutEnabled(): Boolean = false

    companion object {
        @JvmStatic
        fun createIntent(context: Context, startupParam: OptionsUtils.ChainParams): Intent =
            Intent(context, ImpactOptionChainActivity::class.java).setFlags(
            Intent.FLAG_ACTIVITY_CLEAR_TOP or
                Intent.FLAG_ACTIVITY_SINGLE_TOP
        )
            .putExtras(
                ImpactOptionChainFragment.addStartupParam(
                    Bundle(),
                    startupParam
                )
            )
    }
}
