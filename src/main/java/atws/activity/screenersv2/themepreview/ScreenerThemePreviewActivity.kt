/*
 * Hosts the theme preview fragment at full width without split layout, built from
 * ScreenerThemeArgs passed in the launch intent. A header save button forwards clicks to an
 * activity-scoped ToolbarViewModel and shows or hides itself from that view model's state. Menu
 * visibility and menu items are delegated to the main fragment.
 */
package atws.activity.screenersv2.themepreview

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.repeatOnLifecycle
import app.reserved.ToolbarViewModel
import app.branovo.ScreenerThemeArgs
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.app.R
import kotlinx.coroutines.launch

class ScreenerThemePreviewActivity : FragmentHostActivity() {

    private lateinit var toolbarSharedViewModel: ToolbarViewModel

    override fun isSplitLayoutEnabled() = false

    override fun onCreateContent(bundle: Bundle?) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateContent(bundle)
        // Scoped to this activity, so anything that requests ToolbarViewModel from it gets this
        // same instance.
        toolbarSharedViewModel = ViewModelProvider(this)[ToolbarViewModel::class.java]

        // requireViewById throws if the content root lacks btnSave, so the header layout must
        // provide it.
        val btnSave = getContentRoot().requireViewById<View>(R.id.btnSave).apply {
            setOnClickListener { toolbarSharedViewModel.onActionButtonClicked() }
        }

        lifecycleScope.launch {
            // Collection runs only while the activity is at least started and restarts on each
            // return to started, so visibility follows the latest state after coming back.
            repeatOnLifecycle(Lifecycle.State.STARTED) {
                toolbarSharedViewModel.state.collect { viewState ->
                    btnSave.isVisible = viewState.isActionButtonVisible
                }
            }
        }
    }

    override fun createMainFragment(): ScreenerThemePreviewFragment {
        // Fails fast when started without the extra; the key must match the one written in start.
        val params = intent.extras?.getParcelable<ScreenerThemeArgs>("PARAMS") ?: throw IllegalArgumentException("Params must be provided")
        return ScreenerThemePreviewFragment.createInstance(params)
    }

    override fun isThemeable() = true

    override fun isMaxWidthDisabled(): Boolean = true

    override fun getSubscriptionName(): String = "ScreenerThemePreviewActivity"

    /**
     * A missing main fragment yields no menu, and getMenuItems likewise falls back to an empty
     * list.
     */
    override fun shouldShowMenu() = (getMainFragment() as ScreenerThemePreviewFragment?)?.shouldShowMenu() == true

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_screener_theme_preview
    }

    override fun getMenuItems(): List<Any> {
        return (getMainFragment() as ScreenerThemePreviewFragment?)?.getMenuItems() ?: emptyList()
    }

    override fun isImpactApp(): Boolean = false

    override fun onNavMenuClick(item: View) {
        // The navigation icon behaves exactly like the back action.
        onBackPressed()
    }

    override fun getSnackbarContainer(): ViewGroup {
        // Snackbars attach to the current fragment's content view when it has one, otherwise to
        // the base container.
        return getCurrentFragment()?.view?.findViewById<ViewGroup>(R.id.content) ?: super.getSnackbarContainer()
    }

    companion object {
        @JvmStatic
        fun start(activity: Activity, params: ScreenerThemeArgs) {
            activity.startActivity(Intent(activity, ScreenerThemePreviewActivity::class.java).apply {
                putExtra("PARAMS", params)
            })
        }
    }
}
