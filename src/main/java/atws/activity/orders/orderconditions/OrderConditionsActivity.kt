/*
 * Hosts OrderConditionsFragment in a coordinator-layout container and forwards menu questions to
 * it. Callers open the screen through start, which serializes OrderConditionsFragmentParams to
 * JSON in the intent extras. The fragment is then built from those same extras, and the outcome
 * goes back through the caller's ActivityResultLauncher.
 */
package atws.activity.orders.orderconditions

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.activity.result.ActivityResultLauncher
import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity
import atws.shared.activity.configmenu.PageConfigContext
import com.google.gson.GsonBuilder

class OrderConditionsActivity : FragmentHostActivity() {

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Assigned before super.onCreateContent runs, so the value is already set during the base
        // class setup.
        containerType = BaseActivity.ContainerType.COORDINATOR_LAYOUT
        super.onCreateContent(savedInstanceState)
    }

    override fun createMainFragment() = OrderConditionsFragment.newInstance<OrderConditionsSubscription>(intent.extras)

    override fun getSubscriptionName(): String = "OrderConditionsActivity"

    override fun isThemeable() = true

    override fun isMaxWidthDisabled() = true

    override fun isSplitLayoutEnabled(): Boolean {
        return false
    }

    override fun onNavMenuClick(view: View?) = onBackPressed()

    override fun isImpactApp(): Boolean = false

    override fun getHeaderLayoutRes(): Int = atws.app.R.layout.window_title_nofyi_back

    /**
     * Before the main fragment exists, the nullable cast yields null, so no menu is shown and
     * getMenuItems returns an empty list.
     */
    override fun shouldShowMenu(): Boolean = (mainFragment as OrderConditionsFragment<*>?)?.shouldShowMenu() ?: false

    override fun getMenuItems(): List<PageConfigContext> = (mainFragment as OrderConditionsFragment<*>?)?.getMenuItems() ?: emptyList()

    override fun hasAdjustResizeMode() = true

    companion object {
        @JvmStatic
        fun start(
            context: Context,
            launcher: ActivityResultLauncher<Intent>,
            params: OrderConditionsFragmentParams,
            isTransparent: Boolean
        ) {
            val intent = Intent(context, OrderConditionsActivity::class.java)
            if (isTransparent) {
                // The transparent flag is only added when requested, so a plain launch carries no
                // such extra.
                intent.putExtra("atws.activity.transparent", true)
            }
            // The params travel as a Gson JSON string rather than a Parcelable, so the reading
            // side must decode them with matching field names.
            intent.putExtra(
                "ORDER_CONDITIONS_PARAMS",
                GsonBuilder().create().toJson(params)
            )
            launcher.launch(intent)
        }
    }
}
