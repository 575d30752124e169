/*
 * Builds the ordered item list for the drawer navigation menu from the keyed items of
 * DefaultNavMenu. createMenuItems adds a header, then basic items by key in a fixed order, then
 * expandable sections, then feedback and ads, and finally a footer. Several entries depend on
 * whether the observer registry is ready, on feature flags, on paper mode and on link permissions.
 * The discover, transfer/pay, debit card and two-factor items are kept in fields. The subscription
 * and refresh callbacks scroll to those fields, and unregisterListeners collapses the discover
 * item.
 */
package atws.activity.navmenu;

import android.app.Activity;
import android.view.View;

import app.attrs.Client;
import app.discover.DiscoverContainers;
import app.discover.ExpandableMenuItem;
import app.http2.CqeManager;
import atws.activity.base.BaseActivity;
import atws.app.R;
import atws.ui.scanner.AScannerType;

import control.AllowedFeatures;
import control.Control;

import links.LinkInfo;
import links.LinkType;

import permissions.PermissionChecker;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import utils.FeaturesHelper;

public class NavMenuBuilder extends BaseNavMenu {
    /**
     * Reused across refreshes while discover stays allowed; cleared by releaseDiscoverItem.
     */
    public ExpandableMenuItem discoverItem;
    /**
     * Assigned only when transfer/pay is allowed during createMenuItems; unsubscribeUpdates
     * scrolls to it.
     */
    public NavMenuItem transferPayItem;
    public ExpandableCardMenuItem debitCardItem;
    public ExpandableTwoFactorItem twoFactorItem;

    public NavMenuBuilder(final View drawerListView, final BaseActivity activity) {
        super(drawerListView, activity);
    }

    @Override
    public void unregisterListeners() {
        releaseDiscoverItem();
        super.unregisterListeners();
    }

    /**
     * Collapses the item before dropping it, so the next build creates a fresh item.
     */
    public final void releaseDiscoverItem() {
        if (discoverItem != null) {
            discoverItem.collapse();
            discoverItem = null;
        }
    }

    /**
     * A TRANSFER_PAY link list that is empty, or whose first link is hidden, disables the item. A
     * null list skips that check. The item then also needs a non-CN build and either a live login
     * or the DefaultNavMenu feature flag.
     */
    public final boolean isTransferPayAllowed() {
        List<LinkInfo> transferLinks = PermissionChecker.INSTANCE.getLinksOfType(LinkType.TRANSFER_PAY);
        if (transferLinks != null && (transferLinks.isEmpty() || transferLinks.get(0).isHidden())) {
            return false;
        }

        return !AllowedFeatures.isCnBuild() && (Client.getInstance2().isLoggedInLive() || DefaultNavMenu.INSTANCE.isFeatureEnabled());
    }

    /**
     * With discover enabled, an unknown (null) container list still shows the item and a non-empty
     * list shows it, but an empty list hides and releases it.
     */
    public final void addDiscoverItem(final List<NavMenuItem> items) {
        boolean hasValidConditions = false;
        if (FeaturesHelper.getFeatures().isDiscoverEnabled()) {
            boolean permissiveMode = true;
            List<?> containers = DiscoverContainers.INSTANCE.getContainers();
            if (containers != null) {
                permissiveMode = !containers.isEmpty();
            }
            hasValidConditions = permissiveMode;
        }
        if (hasValidConditions) {
            if (discoverItem == null) {
                discoverItem = new ExpandableMenuItem(activity, this, R.string.NAVMENU_DISCOVER);
            }
            items.add(discoverItem);
        } else {
            releaseDiscoverItem();
        }
    }

    @Override
    public void subscribeUpdates() {
        scrollToItem(debitCardItem);
    }

    @Override
    public void unsubscribeUpdates() {
        scrollToItem(transferPayItem);
    }

    @Override
    public void onMenuRefresh() {
        scrollToItem(twoFactorItem);
    }

    @Override
    public List<NavMenuItem> createMenuItems(final Activity activity, final boolean forceRefresh) {
        Map<String, NavMenuItem2> menuItems = DefaultNavMenu.INSTANCE.getMenuItems(activity, forceRefresh);

        List<NavMenuItem> result = new ArrayList<NavMenuItem>();

        result.add(new NavMenuGroupItem(NavMenuItem.Type.HEADER, null));

        // Until the observer registry is ready, IB_BOT sits among the top actions; once ready, it
        // moves into the basic item list below.
        if (!Control.getInstance().getObserverRegistry().isReady()) {
            addTopActions(menuItems, result, new String[]{"NOTIFICATIONS", "ALERTS", "IB_BOT", "GENERAL_FEEDBACK"});
        }

        // Each addBasicTwsItem call adds the item stored under that key, so the call order sets
        // the menu order.
        addBasicTwsItem(menuItems, result, "HOMEPAGE");
        addBasicTwsItem(menuItems, result, "POTFOLIO_POSITIONS");

        if (Control.getInstance().getObserverRegistry().isReady()) {
            addBasicTwsItem(menuItems, result, "IB_BOT");
        }

        addBasicTwsItem(menuItems, result, "ACCOUNT");
        addBasicTwsItem(menuItems, result, "QUOTES");
        addBasicTwsItem(menuItems, result, "ORDER_TICKET");
        addBasicTwsItem(menuItems, result, "TRANSFERS");
        addBasicTwsItem(menuItems, result, "TRANSACTION_HISTORY");
        addBasicTwsItem(menuItems, result, "OPTION_EXERCISE");
        addBasicTwsItem(menuItems, result, "EVENT_TRADER");
        addBasicTwsItem(menuItems, result, "FIN_LENS");
        addBasicTwsItem(menuItems, result, "IMPACT_LENS");
        // The scanner entry is added only when an allowed scanner type exists and provides a menu
        // key.
        AScannerType allowedScanner = AScannerType.allowedScanner();
        String customScannerId = allowedScanner == null ? null : allowedScanner.menuItemConstant();
        if (customScannerId != null) {
            addBasicTwsItem(menuItems, result, customScannerId);
        }
        addBasicTwsItem(menuItems, result, "MTA");
        addBasicTwsItem(menuItems, result, "MANAGE_MY_ACCOUNT");
        addBasicTwsItem(menuItems, result, "VIDEO");
        // The return value shows whether NEWS_VIDEO was added; PORTFOLIO_NEWS is used only when it
        // was not.
        if (!addBasicTwsItem(menuItems, result, "NEWS_VIDEO")) {
            addBasicTwsItem(menuItems, result, "PORTFOLIO_NEWS");
        }
        addBasicTwsItem(menuItems, result, "SEARCHABLE_NEWS");
        addBasicTwsItem(menuItems, result, "TRADE_WORLDWIDE");
        addBasicTwsItem(menuItems, result, "CALENDAR");
        addBasicTwsItem(menuItems, result, "CONFIG");

        // The pending portal tasks entry depends on the CQE manager being available.
        if (CqeManager.getCqeManager().getState().isAvailable()) {
            addPendingTasksItem(menuItems, result, "PENDING_PORTAL_TASKS");
        }

        addBasicTwsItem(menuItems, result, "DEBUG");

        result.add(new NavMenuGroupItem(NavMenuItem.Type.SPACING, null));

        addExpandableSection(result, R.string.TRADE_NOUN, NavMenuItem.Type.EXPANDED_TRADE);

        addDiscoverItem(result);

        // The section is stored so that later scroll requests can target it.
        if (isTransferPayAllowed()) {
            transferPayItem = addExpandableSection(result, R.string.NAVMENU_TRANSFER_PAY, NavMenuItem.Type.EXPANDED_TRANSFERS);
        }

        if (!Control.getInstance().getObserverRegistry().isReady()) {
            addExpandableSection(result, R.string.ACCOUNT_MANAGEMENT, NavMenuItem.Type.EXPANDED_ACCOUNT);
        }

        if (!Control.isPaperMode() && Control.getInstance().getAuthStore().isResearchEnabled()) {
            addExpandableSection(result, R.string.NAVMENU_RESEARCH_EDUCATION, NavMenuItem.Type.EXPANDED_RESEARCH);
        }

        // The cast assumes the value under this key is a two-factor holder; the item is built only
        // when the key is present.
        MenuItemTwoFactorHolder twoFactor = (MenuItemTwoFactorHolder) menuItems.get("LORVAVIA_TWO_FACTOR");
        if (twoFactor != null) {
            twoFactorItem = new ExpandableTwoFactorItem(twoFactor, activity);
            result.add(twoFactorItem);
        }
        // Same rule for the debit card holder; a missing key leaves debitCardItem untouched.
        CardsNavMenuItem cardsHolder = (CardsNavMenuItem) menuItems.get("LORVAVIA_DEBIT_CARDS");
        if (cardsHolder != null) {
            debitCardItem = new ExpandableCardMenuItem(cardsHolder);
            result.add(debitCardItem);
        }
        addExpandableSection(result, R.string.HELP, NavMenuItem.Type.EXPANDED_HELP);
        addFeedbackItems(menuItems, result);
        addAdsItems(result);

        result.add(new NavMenuGroupItem(NavMenuItem.Type.FOOTER, null));
        return result;
    }

    @Override
    public int getLayoutId() {
        return R.layout.drawer_layout;
    }
}
