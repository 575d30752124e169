/*
 * Hosts EldeRoEditFragment full-screen and connects the header's Done button to a ToolbarViewModel
 * scoped to this activity. A tap on Done is passed to that model through onActionButtonClicked.
 * The model's state stream decides whether Done is visible. The navigation button acts as a back
 * press.
 */
package atws.activity.screenersv2.eldero.edit

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.reserved.ToolbarViewModel
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.app.R
import kotlinx.coroutines.launch

class EldeRoEditActivity : FragmentHostActivity() {
    companion object {
        fun start(activity: Activity) {
            val intent = Intent(activity, EldeRoEditActivity::class.java)
            activity.startActivity(intent)
        }
    }

    override fun getSubscriptionName(): String = "EldeRoEditActivity"

    override fun isImpactApp(): Boolean = false

    override fun createMainFragment(): EldeRoEditFragment = EldeRoEditFragment.create()

    override fun isThemeable(): Boolean = true

    override fun supportsTooltips(): Boolean = true

    override fun isMaxWidthDisabled(): Boolean = true

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_saved_screener_edit

    /**
     * Set only in onCreateContent, so reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var toolbarSharedViewModel: ToolbarViewModel

    override fun onCreateContent(savedInstanceState: Bundle?) {
        containerType = BaseActivity.ContainerType.COORDINATOR_LAYOUT
        super.onCreateContent(savedInstanceState)
        // Scoped to this activity, so any caller that uses the activity as the owner gets this
        // same instance.
        toolbarSharedViewModel = ViewModelProvider(this)[ToolbarViewModel::class.java]
        // Throws IllegalArgumentException if the header layout has no btnDone view.
        val btnDone = rootView2.requireViewById<View>(R.id.btnDone)
        btnDone.setOnClickListener {
            toolbarSharedViewModel.onActionButtonClicked()
        }
        // Show or hide the done button while the screen is at least started
        lifecycleScope.launch {
            // Collection is cancelled when the activity stops and is relaunched on each start.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                toolbarSharedViewModel.state.collect { viewState ->
                    btnDone.visibility = if (viewState.isActionButtonVisible) View.VISIBLE else View.GONE
                }
            }
        }
    }

    /**
     * The navigation button does the same as a back press.
     */
    override fun onNavMenuClick(view: View) {
        onBackPressed()
    }

    override fun isSplitLayoutEnabled(): Boolean = false
}
