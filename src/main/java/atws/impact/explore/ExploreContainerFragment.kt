/*
 * Wraps an ExploreWebAppFragment child and switches into explore mode when the relUrl of the web
 * app URL data in its arguments is exactly "explore". In that mode it uses its own layout and
 * container id, a shrinking toolbar and a search tap that opens contract selection. Otherwise
 * those choices come from the superclass. The explore flag is set in onCreateGuarded2, so the
 * overrides that read it rely on that running before createContentView. The toolbar's expanded
 * state is saved under "toolbar_expanded" and returned by getStatusOverride.
 */
package atws.impact.explore

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import app.logging.StringUtils
import atws.activity.base.BaseFragmentActivity
import atws.activity.base.BaseFragmentLogic
import atws.activity.main.RootContainerActivity
import atws.app.R
import atws.impact.lens.ImpactContainerForWebAppWithAccountSelector
import atws.shared.util.SelectContractIntents
import atws.shared.util.WebHtmlUtil

class ExploreContainerFragment : ImpactContainerForWebAppWithAccountSelector<ExploreWebAppFragment>(), RootContainerActivity.RootContainerFragment {
    /**
     * False until onCreateGuarded2 sets it. After that, the layout, container id and toolbar
     * overrides read it.
     */
    private var explore: Boolean = false

    override fun createChildFragment(): ExploreWebAppFragment {
        return ExploreWebAppFragment.factory.newInstance(arguments)
    }

    override fun getFeedbackTitle() = "Explore Main"

    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        explore = factory.isExplore(arguments)
    }

    /**
     * Starts out expanded. It changes only when restoring saved state in explore mode, and
     * getStatusOverride returns it.
     */
    private var toolbarExpanded: Boolean = true

    override fun createContentView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val view = super.createContentView(inflater, container, savedInstanceState)
        if (explore) {
            view.findViewById<View>(R.id.search_symbols_click)?.setOnClickListener {
                startActivity(SelectContractIntents.createBaseIntent(requireActivity()))
            }
            // On a first creation there is no saved state, so the default of true stays.
            if (savedInstanceState != null) {
                toolbarExpanded = savedInstanceState.getBoolean("toolbar_expanded", true)
            }
        }
        return view
    }

    override fun saveState(savedInstanceState: Bundle) {
        super.saveState(savedInstanceState)
        // Saved in both modes but read back only in explore mode. Nothing is written when the
        // activity has no collapsing layout.
        baseActivity?.collapsingLayout?.let {
            savedInstanceState.putBoolean("toolbar_expanded", it.isExpanded())
        }
    }

    override fun getToolbarBehavior(): BaseFragmentActivity.ToolbarBehavior? {
        return if (explore) BaseFragmentActivity.ToolbarBehavior.SHRINK else super<ImpactContainerForWebAppWithAccountSelector>.getToolbarBehavior()
    }

    override fun getContainerId(): Int {
        return if (explore) R.id.explore_webapp_container else super.getContainerId()
    }

    override fun getLayoutId2(): Int {
        return if (explore) R.layout.impact_explore_container_fragment else super.getLayoutId2()
    }

    /**
     * Reads the arguments directly instead of the explore field, so the answer does not depend on
     * onCreateGuarded2 having run.
     */
    override fun isFeedbackHidden(): Boolean = factory.isExplore(arguments)

    override fun createFragmentHelper(): BaseFragmentLogic =
        this.ImmediateAccountChoicerCallback(this, model2)

    override fun getSubscriptionName(): String = "ExploreContainerFragment"

    override fun getStatusOverride(): Boolean {
        return toolbarExpanded
    }

    companion object {
        val factory = Factory()

        class Factory {
            fun getUrl(arguments: Bundle?): String? {
                return WebHtmlUtil.getWebAppUrlData(arguments)?.relUrl
            }

            fun isExplore(arguments: Bundle?): Boolean {
                // Needs an exact match, so "explore/energy" does not turn on explore mode.
                return StringUtils.areEqual("explore", getUrl(arguments))
            }

            // The title depends on the path prefix. For example, "explore/energy" gives "Explore
            // Industry - energy", "impact_goal/water" gives "Explore Impact - water", and plain
            // "explore" or any other path gives null. substringAfter cuts at the first slash, so
            // "explore/a/b" gives "Explore Industry - a/b".
            fun getExploreTitle(arguments: Bundle?): String? {
                return getUrl(arguments)?.let { path ->
                    when {
                        path.startsWith("explore/") -> "Explore Industry - ${path.substringAfter("/")}"
                        path.startsWith("impact_goal/") -> "Explore Impact - ${path.substringAfter("/")}"
                        else -> null
                    }
                }
            }
        }
    }
}
