/*
 * Hosts the screener container fragment in a full-screen activity and drives a custom toolbar
 * header from a ToolbarViewModel. onCreateContent sets the container type, calls super, binds the
 * header views, sends their clicks to the view model and redraws them from its state while the
 * activity is started. The companion builds an intent that carries the container params as an
 * extra, and createMainFragment passes those extras to the container fragment. A new intent sent
 * to a running instance finishes it and starts the activity again with that intent.
 */
package atws.activity.screenersv2

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.reserved.ToolbarViewModel
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.activity.screenersv2.container.ScreenerContainerFragment
import atws.app.R
import fragment.tabs.ContainerViewModel
import kotlinx.coroutines.launch

class ScreenerActivity : FragmentHostActivity() {

    override fun getSnackbarContainer(): ViewGroup {
        // Snackbars go into the current fragment's view with id content when there is one, and
        // otherwise into the base activity's container.
        return currentFragment?.view?.findViewById<ViewGroup>(R.id.content) ?: super.getSnackbarContainer()
    }

    override fun isMaxWidthDisabled(): Boolean = true

    override fun isSplitLayoutEnabled(): Boolean = false

    override fun isImpactApp(): Boolean = false

    override fun isThemeable(): Boolean = true

    override fun getSubscriptionName(): String {
        return "ScreenerActivity"
    }

    override fun onNewIntentHook(intent: Intent) {
        // createMainFragment reads the extras of the activity's own intent, so finishing and
        // restarting is how new params get a fresh container fragment.
        finish()
        startActivity(intent)
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateContent(savedInstanceState)

        // Toolbar header views

        toolbarViewModel = ViewModelProvider(this)[ToolbarViewModel::class.java]

        // requireViewById throws if an id is missing, so the header layout from getHeaderLayoutRes
        // must contain all three views.
        titleView = rootView.requireViewById<TextView>(R.id.tvTitle)
        actionButton = rootView.requireViewById<Button>(R.id.btnAction)
        actionButton.setOnClickListener { toolbarViewModel.onActionButtonClicked() }
        actionIcon = rootView.requireViewById<ImageView>(R.id.ivAction)
        actionIcon.setOnClickListener { toolbarViewModel.onActionIconClicked() }

        lifecycleScope.launch {
            // Collection runs only while the activity is at least STARTED. It is cancelled on stop
            // and starts again on the next start, so the views are redrawn from the flow after
            // each restart.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                toolbarViewModel.state.collect { state ->
                    titleView.text = state.titleText
                    // GONE rather than INVISIBLE, so a hidden button takes no space in the header.
                    actionButton.visibility = if (state.isActionButtonVisible) View.VISIBLE else View.GONE
                    actionButton.text = state.actionButtonText
                    actionIcon.setImageResource(state.actionIconResId)
                    actionIcon.visibility = if (state.isActionIconVisible) View.VISIBLE else View.GONE
                }
            }
        }
    }

    override fun getHeaderLayoutRes(): Int = R.layout.window_title_screener

    override fun onNavMenuClick(v: View) {
        // The navigation icon acts as a back press.
        onBackPressed()
    }

    override fun createMainFragment(): ScreenerContainerFragment {
        return ScreenerContainerFragment.newInstance(intent.extras)
    }

    /**
     * These are assigned in onCreateContent, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var titleView: TextView
    private lateinit var actionButton: Button
    private lateinit var actionIcon: ImageView
    private lateinit var toolbarViewModel: ToolbarViewModel

    companion object {
        @JvmStatic
        fun createIntent(context: Context, params: ContainerViewModel.ScreenerContainerParams): Intent {
            return Intent(
                context,
                ScreenerActivity::class.java
            ).apply {
                putExtra("SCREENER_CONTAINER_FRAGMENT_PARAMS", params)
                // If a ScreenerActivity is already in the task, the activities above it are
                // removed.
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            }
        }

        fun start(context: Context, params: ContainerViewModel.ScreenerContainerParams) {
            context.startActivity(createIntent(context, params))
        }
    }
}
