/*
 * Hosts a WatchlistEditorFragment as the single main fragment of a themeable activity with no
 * split layout. start packs the caller's Params into the intent under PARAMS, and
 * createMainFragment reads them back, throwing IllegalArgumentException when they are absent, so
 * the activity must be launched with them. The navigation-menu button behaves as back.
 */
package atws.activity.quotes.edit2

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View

import atws.activity.base.BaseActivity
import atws.activity.base.FragmentHostActivity

internal class WatchlistEditorActivity : FragmentHostActivity() {

    companion object {

        @JvmStatic
        fun start(activity: Activity, params: WatchlistEditorFragment.Params) {
            activity.startActivity(Intent(activity, WatchlistEditorActivity::class.java).apply {
                putExtra("PARAMS", params)
            })
        }
    }

    override fun getSubscriptionName(): String =
        "WatchlistEditorActivity"

    override fun isImpactApp(): Boolean =
        false

    override fun isThemeable(): Boolean =
        true

    override fun isSplitLayoutEnabled(): Boolean =
        false

    override fun onNavMenuClick(v: View?) {
        onBackPressed()
    }

    override fun createMainFragment(): WatchlistEditorFragment {
        val params = intent.extras?.getParcelable<WatchlistEditorFragment.Params?>("PARAMS")
        return if (params != null) {
            WatchlistEditorFragment.newInstance(params)
        } else {
            throw IllegalArgumentException("Params must be provided")
        }
    }

    override fun isMaxWidthDisabled(): Boolean =
        true

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // The container type is set before the base content is created, so that content is built
        // in a coordinator layout.
        setContainerType(BaseActivity.ContainerType.COORDINATOR_LAYOUT)
        super.onCreateContent(savedInstanceState)
    }
}
