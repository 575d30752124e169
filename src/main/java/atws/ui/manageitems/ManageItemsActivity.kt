/*
 * Hosts a single ManageItemsFragment, which it builds from a storage key. Callers pass that key
 * through start, which puts it in the intent under STORAGE_KEY_ARGUMENT. The screen uses a
 * back-style header, and the header's nav button acts as Back.
 */
package atws.ui.manageitems

import android.app.Activity
import android.content.Intent
import android.view.View

import atws.activity.base.FragmentHostActivity
import atws.app.R

class ManageItemsActivity : FragmentHostActivity() {

    override fun isThemeable(): Boolean = true

    override fun isMaxWidthDisabled(): Boolean = true

    override fun isSplitLayoutEnabled(): Boolean = false

    override fun createMainFragment(): ManageItemsFragment {
        // Throws IllegalArgumentException when the intent has no extras or no string under
        // STORAGE_KEY_ARGUMENT.
        return intent.extras?.getString(STORAGE_KEY_ARGUMENT)?.let {
            ManageItemsFragment.newInstance(it)
        } ?: throw IllegalArgumentException("ManageItemsActivity needs a storage key.")
    }

    override fun isImpactApp(): Boolean = false

    override fun getHeaderLayoutRes(): Int {
        return R.layout.window_title_nofyi_back
    }

    override fun onNavMenuClick(view: View) {
        // The header's nav button behaves like the system Back button.
        onBackPressed()
    }

    override fun getSubscriptionName(): String {
        return "ManageItemsActivity"
    }

    companion object {
        const val STORAGE_KEY_ARGUMENT = "STORAGE_KEY_ARGUMENT"

        @JvmStatic
        fun start(activity: Activity, storageKey: String, isMultiWindowEnv: Boolean) {
            Intent(activity, ManageItemsActivity::class.java).also {
                // The transparent-activity extra is added only in a multi-window environment.
                // Otherwise it is left out entirely rather than set to false.
                if (isMultiWindowEnv) {
                    it.putExtra("atws.activity.transparent", true)
                }

                it.putExtra(STORAGE_KEY_ARGUMENT, storageKey)

                activity.startActivity(it)
            }
        }
    }
}
