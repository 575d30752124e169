package atws.activity.melneno.restapiwebapp.markets

import app.logging.StringUtils
import resources.StringResources
import android.os.Bundle
import android.view.View
import app.melneno.markets.MarketsWebAppSubscription
import atws.activity.melneno.WebappConfigureMenuState
import atws.activity.melneno.ConfigureMenuController
import atws.activity.melneno.restapiwebapp.RestWebAppFragment
import atws.activity.melneno.restapiwebapp.common.BaseContainerForWebAppWithAccountSelector
import atws.activity.melneno.restapiwebapp.common.ContainerForWebAppWithAccountSelector
import atws.app.R
import atws.shared.activity.base.BaseSubscription
import atws.shared.activity.configmenu.PageConfigContext
import atws.shared.ui.TwsToolbar
import atws.shared.web.WebAppParams
import atws.util.UiUtil
import org.json.JSONException
import melneno.WebAppType

class MarketsWebAppFragment : RestWebAppFragment<MarketsWebAppSubscription>() {

    override fun loggerName() = "MarketsWebappFragment"

    override fun webAppType() = WebAppType.IServer_AccountSupport_SSO_JSI

    @Throws(JSONException::class)
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // Keeps this fragment object across activity recreation, so its fields survive a
        // configuration change.
        retainInstance = true
    }

    override fun supportsPullToRefresh() = true

    override fun isSearchVisible() = false

    override fun onConfigMenuChanged(configMenuModel: ConfigureMenuController) {
        val open = configMenuModel.isOpen()
        ((parentFragment as ContainerForWebAppWithAccountSelector<*>?)?.subscription as BaseContainerForWebAppWithAccountSelector.ContainerSubscription?)?.updateFlag(!open)
        toolbarHelper()?.apply {
            setHeader(this@MarketsWebAppFragment.title, headerSubtitle())
            // An open menu shows a close icon. Otherwise a navigation root gets the default
            // drawable and a nested screen gets a back arrow.
            val navDrawable = if (open) {
                TwsToolbar.NavDefaultDrawable.CLOSE
            } else if (isNavigationRoot()) {
                TwsToolbar.defaultNavDrawable()
            } else {
                TwsToolbar.NavDefaultDrawable.BACK
            }
            setNavDrawable(navDrawable)
            onSearchReset()
        }
        super.onConfigMenuChanged(configMenuModel)
    }

    override fun supportsConfigMenu() = true

    override fun getTitle(): String {
        // The pending message replaces the title only while the config menu is open and the
        // message is non-empty. Otherwise the Markets string is used.
        return (webappSubscription() as MarketsWebAppSubscription).pendingMessage.takeIf { (webappSubscription() as MarketsWebAppSubscription).configMenuModel().isOpen() && StringUtils.isNotEmpty(it) }
            ?: StringResources.getString(R.string.MARKETS)
    }

    override fun getMenuItems(): MutableList<PageConfigContext> {
        return mutableListOf<PageConfigContext>().apply {
            // The customize item is offered only while the menu is closed. The privacy item is
            // always added.
            if (!(webappSubscription() as MarketsWebAppSubscription).configMenuModel().isOpen()) {
                add(
                    PageConfigContext(
                        R.string.CUSTOMIZE_MARKETS,
                        PageConfigContext.PageConfigType.ACTION,
                        { resetMenuState(this@MarketsWebAppFragment) },
                        null,
                        "MarketsSettings",
                        R.drawable.ic_settings
                    )
                )
            }
            UiUtil.addPrivacyModeItem({ baseActivity }, this, log)
        }
    }

    /**
     * Resuming with the menu open closes it and forces a refresh instead of using the base
     * decision.
     */
    override fun shouldRefreshOnResume() =
        if ((webappSubscription() as MarketsWebAppSubscription).configMenuModel().isOpen()) {
            (webappSubscription() as MarketsWebAppSubscription).configMenuModel().close()
            true
        } else {
            super.shouldRefreshOnResume()
        }

    /**
     * Returns null when the click only closed the menu, false on a navigation root, and the base
     * result otherwise.
     */
    override fun onNavMenuClick(view: View?) =
        if ((webappSubscription() as MarketsWebAppSubscription).configMenuModel().isOpen()) {
            (webappSubscription() as MarketsWebAppSubscription).configMenuModel().close()
            null
        } else if (isNavigationRoot()) {
            false
        } else {
            super.onNavMenuClick(view)
        }

    override fun scrollToTop() {
        (webappSubscription() as MarketsWebAppSubscription).sendWebAppCommand("scroll_to_top")
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, subscrParams: WebAppParams?): MarketsWebAppSubscription {
        return MarketsWebAppSubscription(key, subscrParams)
    }

    companion object {
        private fun resetMenuState(webappFragment: MarketsWebAppFragment) {
            // The menu opens only if the fragment has a host and is active. The toolbar is
            // refreshed either way.
            if (webappFragment.hostActivity() != null && webappFragment.isActiveFragment()) {
                (webappFragment.webappSubscription() as MarketsWebAppSubscription).configMenuModel().open(WebappConfigureMenuState.MARKETS_GENERAL)
            }
            webappFragment.refreshToolbar()
        }
    }
}
