/*
 * Shows the markets web app in a retained fragment whose MarketsWebAppSubscription owns a
 * configure-menu controller. Whether that controller is open decides the title, the menu items,
 * back and nav-button handling, and the toolbar nav icon. onConfigureMenuStateChanged reacts to
 * each open or close by updating the parent container's subscription flag and redrawing the header
 * before the base handler runs. The customize item opens the controller through resetMenuState,
 * and refreshToolbar then rebuilds the toolbar from the new state.
 */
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

    override fun getSubscriptionName() = "MarketsWebappFragment"

    override fun getWebAppType() = WebAppType.IServer_AccountSupport_SSO_JSI

    @Throws(JSONException::class)
    override fun onCreateGuarded2(savedInstanceState: Bundle?) {
        super.onCreateGuarded2(savedInstanceState)
        // Retaining the instance keeps this fragment object and its fields across configuration
        // changes.
        retainInstance = true
    }

    fun supportsPullToRefresh() = true

    override fun isSearchVisible() = false

    override fun onConfigureMenuStateChanged(configMenuModel: ConfigureMenuController) {
        val open = configMenuModel.isOpen
        (parentFragment as ContainerForWebAppWithAccountSelector<*>?)?.subscription?.updateFlag(!open)
        parentListener?.apply {
            setHeader(this@MarketsWebAppFragment.title, getTitleLayoutRes())
            // CLOSE wins while the menu is open. Otherwise the root page gets the toolbar default,
            // and any deeper page gets BACK.
            val navDrawable = if (open) {
                TwsToolbar.NavDefaultDrawable.CLOSE
            } else if (isRootPage()) {
                TwsToolbar.defaultNavDrawable()
            } else {
                TwsToolbar.NavDefaultDrawable.BACK
            }
            setNavDrawable(navDrawable)
            onSearchReset()
        }
        super.onConfigureMenuStateChanged(configMenuModel)
    }

    override fun supportsConfigMenu() = true

    override fun getTitle(): String {
        // The pending message becomes the title only while the menu is open and the message is
        // non-empty. With a closed menu or an empty message, the title falls back to the MARKETS
        // string.
        return (subscription as MarketsWebAppSubscription).pendingMessage.takeIf { (subscription as MarketsWebAppSubscription).getConfigureMenuController().isOpen && StringUtils.isNotEmpty(it) }
            ?: StringResources.getString(R.string.MARKETS)
    }

    override fun getMenuItems(): MutableList<PageConfigContext> {
        return mutableListOf<PageConfigContext>().apply {
            // The customize item is offered only while the menu is closed, since tapping it opens
            // the menu. The privacy-mode item is added in both states.
            if (!(subscription as MarketsWebAppSubscription).getConfigureMenuController().isOpen) {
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
     * An open menu is closed and the press is reported as consumed with true. Only when the menu
     * is closed does default back handling apply.
     */
    override fun handleBackPress() =
        if ((subscription as MarketsWebAppSubscription).getConfigureMenuController().isOpen) {
            (subscription as MarketsWebAppSubscription).getConfigureMenuController().close()
            true
        } else {
            super.handleBackPress()
        }

    /**
     * There are three outcomes: null after closing an open menu, false on the root page, and
     * otherwise the superclass result.
     */
    override fun onNavMenuClick(view: View?) =
        if ((subscription as MarketsWebAppSubscription).getConfigureMenuController().isOpen) {
            (subscription as MarketsWebAppSubscription).getConfigureMenuController().close()
            null
        } else if (isRootPage()) {
            false
        } else {
            super.onNavMenuClick(view)
        }

    fun scrollToTop() {
        (subscription as MarketsWebAppSubscription).sendWebAppCommand("scroll_to_top")
    }

    override fun createSubscription(key: BaseSubscription.SubscriptionKey, subscrParams: WebAppParams?): MarketsWebAppSubscription {
        return MarketsWebAppSubscription(key, subscrParams)
    }

    companion object {
        private fun resetMenuState(webappFragment: MarketsWebAppFragment) {
            // The menu is opened only when the fragment has a host activity and is resumed. The
            // toolbar is refreshed in either case, so the title and items match the controller
            // state.
            if (webappFragment.hostActivity != null && webappFragment.isResumed) {
                (webappFragment.subscription as MarketsWebAppSubscription).getConfigureMenuController().open(WebappConfigureMenuState.MARKETS_GENERAL)
            }
            webappFragment.refreshToolbar()
        }
    }
}
