/*
 * Hosts ExploreContainerFragment, passing the intent extras in as its arguments. Whenever the
 * fragments change, it rebuilds the header and toolbar from that fragment. Account changes are
 * listened for only while resumed: the listener is added in onResumeSetup, removed in onPause, and
 * each change reruns onFragmentsChanged. The explore check on the extras decides both the
 * container type and whether the toolbar height is raised to the default action bar height.
 */
package atws.impact.explore

import resources.StringResources
import account.AccountListener
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import atws.activity.base.BaseActivity
import atws.activity.melneno.restapiwebapp.RestWebAppActivity
import atws.app.R
import atws.shared.ui.TwsToolbar
import atws.shared.web.WebAppParams
import control.Control

class ExploreWebAppActivity : RestWebAppActivity() {
    /**
     * Each account change redraws the header, toolbar behaviour and navigation icon for the
     * current main fragment.
     */
    private val refreshListener = object : AccountListener() {
        override fun onAccountChanged() {
            onFragmentsChanged()
        }
    }

    override fun onCreateContent(savedInstanceState: Bundle?) {
        // Only non-explore URLs get the IMPACT container type. It has to be set before
        // super.onCreateContent builds the content.
        if (!ExploreContainerFragment.factory.isExplore(intent.extras)) {
            setContainerType(BaseActivity.ContainerType.IMPACT)
        }
        super.onCreateContent(savedInstanceState)
    }

    override fun onFragmentsChanged() {
        (mainFragment as ExploreContainerFragment?)?.let {
            setHeader(it.title, it.titleLayoutRes)
            setToolbarBehavior(it.toolbarBehavior, true)
        }
        toolbar?.apply {
            // Shows the default navigation drawable while hasPendingWork() is true, and a back
            // arrow otherwise.
            setNavigationType(
                if (hasPendingWork()) TwsToolbar.defaultNavDrawable() else TwsToolbar.NavDefaultDrawable.BACK)
            if (!ExploreContainerFragment.factory.isExplore(intent.extras)) {
                val layoutParams = layoutParams
                val defaultHeight: Int = StringResources.getDimension(R.dimen.abc_action_bar_default_height_material)
                // Only raises the height, never lowers it. WRAP_CONTENT (-2) or 0 becomes the
                // default action bar height, and a taller toolbar keeps its height.
                if (layoutParams != null && layoutParams.height <= defaultHeight) {
                    layoutParams.height = defaultHeight
                }
            }
        }
        onMenuChanged(View.GONE)
    }

    override fun createMainFragment(): ExploreContainerFragment {
        return ExploreContainerFragment().apply {
            arguments = intent.extras // passing params to fragment
        }
    }

    override fun getHeaderLayoutRes(): Int = R.layout.impact_window_title_impact_dashboard

    override fun getToolbarTitle(): String? {
        return ExploreContainerFragment.factory.getExploreTitle(intent.extras)
    }

    override fun onResumeSetup() {
        super.onResumeSetup()
        Control.getInstance().addAccountListener(refreshListener)
    }

    override fun onPause() {
        // Pairs with the add in onResumeSetup, so the listener is registered only between resume
        // and pause.
        Control.getInstance().removeAccountListener(refreshListener)
        super.onPause()
    }

    override fun getSubscriptionName() = "ExploreWebAppActivity"

    companion object {
        val factory = Factory()

        @JvmStatic
        fun createIntent(context: Context, logoutUrl: String?, lastPageReplaceUrl: String?): Intent {
            return factory.buildIntent(context, logoutUrl, lastPageReplaceUrl)
        }

        class Factory {
            /**
             * logoutUrl becomes the web app's relative URL and lastPageReplaceUrl its formatted
             * extra params, and either may be null. The activity is also flagged as transparent.
             */
            fun buildIntent(context: Context, logoutUrl: String?, lastPageReplaceUrl: String?): Intent {
                return Intent(context, ExploreWebAppActivity::class.java).apply {
                    putExtra(
                        "atws.activity.webapp.url.data",
                        WebAppParams().apply {
                            relUrl = logoutUrl
                            extraParamsFormatted = lastPageReplaceUrl
                        }
                    )
                    putExtra("atws.activity.transparent", true)
                }
            }
        }
    }
}
