/*
 * Opens the discover web-app screen. createIntent packs a titled WebAppParams, a no-collapse flag
 * and a fragment argument bundle into the intent. createMainFragment later reads that bundle back
 * under the same key, so the two keys must stay equal.
 */
package atws.activity.melneno.restapiwebapp.discover

import android.content.Context
import android.content.Intent
import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity
import atws.app.R
import atws.shared.web.WebAppParams

class DiscoverActivity : RestWebAppToolbarActivity() {

    override fun getSubscriptionName(): String = "DiscoverActivity"

    override fun createMainFragment(): DiscoverFragment = DiscoverFragment().apply {
        // The arguments are null if the intent was not built by createIntent.
        arguments = intent.getBundleExtra("DiscoverActivity.fragmentArgs")
    }

    companion object {
        @JvmStatic
        fun createIntent(context: Context, containerId: String?): Intent =
            Intent(context, DiscoverActivity::class.java)
                .putExtra("no_collapse", "true")
                .putExtra(
                    "atws.activity.webapp.url.data",
                    WebAppParams().setTitle(context.getString(R.string.NAVMENU_DISCOVER))
                )
                .putExtra("DiscoverActivity.fragmentArgs", DiscoverFragment.createArguments(containerId))
    }
}
