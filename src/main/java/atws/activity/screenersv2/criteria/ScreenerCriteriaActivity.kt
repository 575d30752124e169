/*
 * Hosts the screener criteria fragment in a full-width activity. It builds a saved-state view
 * model from the launch extras and saves that model whenever the activity saves its state. The
 * Done button applies the selection through the view model's presenter, but only once a hidden
 * view holds focus, so the apply runs after focus has left the view that had it. The companion's
 * launch builds the intent with the params and an optional transparency flag and starts it through
 * a result launcher, so the caller receives the result.
 */
package atws.activity.screenersv2.criteria

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.activity.result.ActivityResultLauncher
import androidx.lifecycle.SavedStateViewModelFactory
import androidx.lifecycle.ViewModelProvider
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.app.R
import app.screener.criteria.ScreenerCriteriaFragmentParams

class ScreenerCriteriaActivity : FragmentHostActivity() {

    override fun isSplitLayoutEnabled() = false

    override fun onCreateContent(savedInstanceState: Bundle?) {
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateContent(savedInstanceState)
        // The factory seeds the view model's saved state with the same extras that
        // createMainFragment hands to the fragment.
        viewModel = ViewModelProvider(
            this,
            SavedStateViewModelFactory(application, this, intent.extras)
        )[ScreenerCriteriaViewModel::class.java]
        val hiddenFocusRequester = getRootView().findViewById<View>(R.id.hiddenFocusRequester)
        getRootView().findViewById<Button>(R.id.btnDone).setOnClickListener { view ->
            // Apply only once the hidden view holds the focus
            if (hiddenFocusRequester.hasFocus()) {
                viewModel.presenter.applyScreenerSelection()
            } else {
                // The listener removes itself on the first focus change, so later focus changes do
                // not apply the selection again.
                hiddenFocusRequester.setOnFocusChangeListener { _, _ ->
                    hiddenFocusRequester.setOnFocusChangeListener(null)
                    viewModel.presenter.applyScreenerSelection()
                }
                hiddenFocusRequester.requestFocus()
            }
        }
    }

    override fun createMainFragment(): ScreenerCriteriaFragment {
        return ScreenerCriteriaFragment.newInstance(intent.extras)
    }

    override fun isThemeable() = true

    override fun supportsTooltips() = true

    override fun isMaxWidthDisabled() = true

    override fun onSaveStateHook(outstate: Bundle?) {
        super.onSaveStateHook(outstate)
        // Runs after the base class's own save, on every save-state callback.
        viewModel.saveState()
    }

    override fun getHeaderLayoutRes() = R.layout.window_title_screener_criteria

    override fun hasAdjustResizeMode() = true

    override fun isImpactApp() = false

    override fun onNavMenuClick(view: View) {
        onBackPressed()
    }

    override fun getSubscriptionName() = "ScreenerCriteriaActivity"

    /**
     * Assigned in onCreateContent. Reading it earlier throws UninitializedPropertyAccessException.
     */
    lateinit var viewModel: ScreenerCriteriaViewModel

    companion object {
        fun launch(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            params: ScreenerCriteriaFragmentParams,
            transparent: Boolean
        ) {
            launcher.launch(
                Intent(context, ScreenerCriteriaActivity::class.java)
                    .apply {
                        if (transparent) {
                            putExtra("atws.activity.transparent", true)
                        }
                        // The params travel under this key inside the extras bundle that the view
                        // model and the fragment both receive.
                        putExtra("SCREENER_CRITERIA_SELECTOR_PARAMS", params)
                    }
            )
        }
    }
}
