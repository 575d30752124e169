/*
 * Hosts ImpactOptionExpirationListFragment, choosing container type, toolbar behavior and header
 * layout from allocationHolder.isImpact(). One Oe2AccountSection is built per toolbar in
 * onResumeSetup and unregistered in onPause and onBeforeDestroy, so these controllers live only
 * while the activity is resumed. Each toolbar's navigation view calls onBackPressed.
 */
package atws.impact.options

import android.os.Bundle
import android.view.View
import atws.app.R
import atws.activity.base.BaseActivity
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.FragmentHostActivity
import atws.shared.account.oe2.Oe2AccountSection
import atws.shared.ui.component.LoginTypeWatermarkView
import control.Control

class ImpactOptionExpirationActivity : FragmentHostActivity() {

    /**
     * Filled in onResumeSetup and emptied by releaseControllers.
     */
    private val toolbarControllers = ArrayList<Oe2AccountSection>()
    override fun onCreateContent(savedInstanceState: Bundle?) {
        if (Control.getInstance().allocationHolder.isImpact()) {
            // Set before super.onCreateContent so the container type is in place when the base
            // class builds the content.
            setContainerType(BaseActivity.ContainerType.IMPACT)
        }

        super.onCreateContent(savedInstanceState)

        getToolbars().forEach {
            // Toolbars without a navigation view are skipped by the safe call.
            it.navigationView?.setOnClickListener {
                onBackPressed()
            }
        }

        if (Control.getInstance().allocationHolder.isImpact()) {
            setToolbarBehavior(BaseFragmentActivity.ToolbarBehavior.SHRINK, false)
        } else {
            setToolbarBehavior(BaseFragmentActivity.ToolbarBehavior.NONE, false)
        }
        // The watermark panel is hidden when the layout has one; a missing view is ignored.
        findViewById<LoginTypeWatermarkView>(R.id.watermark_sub_panel)?.visibility = View.GONE
    }

    override fun onBeforeDestroy() {
        super.onBeforeDestroy()
        releaseControllers()
    }

    override fun onResumeSetup() {
        super.onResumeSetup()

        // The list is rebuilt from the current toolbars on every resume.
        toolbarControllers.clear()
        getToolbars().forEach {
            toolbarControllers.add(Oe2AccountSection(this, it))
        }
    }

    override fun onPause() {
        super.onPause()
        releaseControllers()
    }

    private fun releaseControllers() {
        // Listeners are unregistered before the list is cleared; a second call, as on pause
        // followed by destroy, finds an empty list and does nothing.
        toolbarControllers.forEach { it.unregisterListener() }
        toolbarControllers.clear()
    }

    override fun getHeaderLayoutRes(): Int {
        // The impact mode picks one title layout and other modes the other.
        return if (Control.getInstance().allocationHolder.isImpact()) R.layout.window_title_impact_option_list else R.layout.window_title_impact_option_list_ac
    }

    override fun createMainFragment(): ImpactOptionExpirationListFragment {
        return ImpactOptionExpirationListFragment()
    }

    override fun getSubscriptionName(): String {
        return "ImpactOptionExpirationActivity"
    }

    override fun isThemeable(): Boolean = true

    override fun isImpactApp(): Boolean = false
    override fun isSplitLayoutEnabled(): Boolean = false
}
