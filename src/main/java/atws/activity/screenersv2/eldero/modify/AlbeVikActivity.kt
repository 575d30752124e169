/*
 * Hosts AlbeVikFragment in a coordinator-layout screen with a save button, and wires that button
 * to a ToolbarViewModel shared through the activity. Clicks go to the view model's
 * onActionButtonClicked. The button's visibility follows the view model's state while the activity
 * is at least started. Callers open the screen through start, which puts AlbeVikParams into the
 * intent extras that createMainFragment hands to the fragment.
 */
package atws.activity.screenersv2.eldero.modify

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.app.R
import kotlinx.coroutines.launch
import albevik.AlbeVikParams
import app.reserved.ToolbarViewModel

class AlbeVikActivity : FragmentHostActivity() {

    private lateinit var toolbarSharedViewModel: ToolbarViewModel

    public override fun getSubscriptionName() = "AlbeVikActivity"

    override fun isImpactApp() = false

    override fun isSplitLayoutEnabled(): Boolean = false

    public override fun onCreateContent(savedInstanceState: Bundle?) {
        containerType = BaseActivity.ContainerType.COORDINATOR_LAYOUT
        super.onCreateContent(savedInstanceState)

        // Scoped to this activity, so any fragment that gets ToolbarViewModel from the activity
        // shares this same instance.
        toolbarSharedViewModel = ViewModelProvider(this)[ToolbarViewModel::class.java]

        // requireViewById throws at once if the root view lacks btnSave.
        val actionButton = rootView().requireViewById<View>(R.id.btnSave)

        val hiddenFocusRequester = rootView().findViewById<View>(R.id.hiddenFocusRequester)

        // The action fires only once the hidden view holds the focus
        actionButton.setOnClickListener {
            if (hiddenFocusRequester.hasFocus()) {
                toolbarSharedViewModel.onActionButtonClicked()
            } else {
                // Otherwise the click is deferred: a one-shot listener clears itself on the first
                // focus change and then fires the action, so one click yields one action call.
                hiddenFocusRequester.onFocusChangeListener =
                    View.OnFocusChangeListener { _, _ ->
                        hiddenFocusRequester.onFocusChangeListener = null
                        toolbarSharedViewModel.onActionButtonClicked()
                    }
                hiddenFocusRequester.requestFocus()
            }
        }

        lifecycleScope.launch {
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                // repeatOnLifecycle cancels this collection when the activity falls below STARTED
                // and restarts it on return, so visibility updates only while started.
                toolbarSharedViewModel.state.collect { state ->
                    actionButton.visibility =
                        if (state.isActionButtonVisible) View.VISIBLE
                        else View.GONE
                }
            }
        }
    }

    override fun onNavMenuClick(view: View?) {
        // The navigation icon acts the same as the back button.
        onBackPressed()
    }

    public override fun createMainFragment(): AlbeVikFragment =
        AlbeVikFragment.newInstance(intent.extras)

    override fun isThemeable() = true

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_modify_screener

    override fun supportsTooltips() = true

    override fun isMaxWidthDisabled() = true

    override fun hasAdjustResizeMode() = true

    companion object {
        fun start(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            albeVikParams: AlbeVikParams
        ) {
            // The extras go unchanged to AlbeVikFragment.newInstance, so the params arrive
            // under "PARAMS".
            Intent(context, AlbeVikActivity::class.java)
                .apply { putExtra("PARAMS", albeVikParams) }
                .let { launcher.launch(it) }
        }
    }
}
