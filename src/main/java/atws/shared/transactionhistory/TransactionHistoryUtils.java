package atws.shared.transactionhistory;

import app.logging.StringUtils;

import app.nav.AppFacade;

import app.resources.StringIds;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import androidx.core.util.Pair;

import atws.activity.base.MessageHost;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.AppFuncEntryPoints;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;

import control.AllowedFeatures;
import control.Control;

import java.util.function.BiConsumer;

import navigation2.NavigationHandler;

import utils.UrlSchemeChecks;

/**
 * Provides all the checks required for Transaction History feature, for navigation it delegates all such cases to {@link TransactionHistoryIntentBuilder}
 */
public abstract class TransactionHistoryUtils {
    /**
     * Resolves a deep link to an entry point. A TWS-scheme URI with host "tds" is resolved by
     * AppFuncEntryPoints. Any other URI matches only on the exact path "/ibkr/transactions/tds".
     * Null or unmatched URIs give null.
     */
    public static AppFuncEntryPoints entryPointFromUri(Uri deepLinkUri) {
        if (deepLinkUri != null) {
            if (UrlSchemeChecks.isTwsUrl(deepLinkUri.getScheme()) && "tds".equals(deepLinkUri.getHost())) {
                return AppFuncEntryPoints.getEntryPoint(deepLinkUri);
            } else if ("/ibkr/transactions/tds".equals(deepLinkUri.getPath())) {
                return AppFuncEntryPoints.DEEP_LINK;
            }
        }

        return null;
    }

    /**
     * True only when the extras exist and the symbol string is non-empty. The two checks below
     * follow the same rule for their own keys.
     */
    public static boolean hasSymbol(Bundle origExtras) {
        return origExtras != null && StringUtils.isNotEmpty(origExtras.getString("atws.activity.symbol"));
    }

    public static boolean hasConidExchange(Bundle origExtras) {
        return origExtras != null && StringUtils.isNotEmpty(origExtras.getString("atws.activity.conidExchange"));
    }

    public static boolean hasLocalSearchText(Bundle origExtras) {
        return origExtras != null && StringUtils.isNotEmpty(origExtras.getString("atws.selectcontract.local_search_text"));
    }

    /**
     * The snackbar and view arguments are unused; they exist so this fits the BiConsumer click
     * action. It always opens the trades page in order-management mode.
     */
    public static void openTradesFromSnackbar(Activity activity, boolean transparent, Snackbar snackbar, View snackView) {
        openTransactionHistory(activity, TransactionHistoryPageType.TRADES, TransactionHistoryMode.ORDER_MANAGEMENT, transparent);
    }

    /**
     * Null when the extras are missing or the tab code name is empty. Otherwise the result comes
     * from byCodeName.
     */
    public static TransactionHistoryPageType pageTypeFromBundle(Bundle origExtras) {
        final String pageTypeCodeName = origExtras != null ? origExtras.getString("atws.activity.transactionhistory.destination.tab") : null;

        return StringUtils.isNotEmpty(pageTypeCodeName) ? TransactionHistoryPageType.byCodeName(pageTypeCodeName) : null;
    }

    /** The page the arguments ask to open; null when they name none. */
    public static TransactionHistoryPageType getDestinationPage(Bundle args) {
        return pageTypeFromBundle(args);
    }

    /** The arguments ask to open a given page. */
    public static boolean isDestinationArgs(Bundle args) {
        return getDestinationPage(args) != null;
    }

    /**
     * The screen was opened for a given page (as by isDestinationArgs): the trades show on the
     * basic trades page, as in the other transaction history screen.
     */
    public static boolean isRestrictedMode(Bundle args) {
        return isDestinationArgs(args);
    }

    /** The arguments name a contract whose trades are to be shown. */
    public static boolean hasTradeArgs(Bundle args) {
        return hasConidExchange(args) || hasSymbol(args) || (args != null && args.containsKey("atws.contractdetails.data"));
    }

    // The three request keys below were chosen here (nothing else in the tree names them).
    /** The arguments ask for the trade history of a contract. */
    public static boolean isTradeHistoryRequest(Bundle args) {
        return args != null && args.getBoolean("atws.activity.transactionhistory.trade_history");
    }

    /** The arguments ask for the tax lots of a position. */
    public static boolean isTaxLotsRequest(Bundle args) {
        return args != null && args.getBoolean("atws.activity.transactionhistory.tax_lots");
    }

    /** The arguments ask for the history of a position. */
    public static boolean isPositionHistoryRequest(Bundle args) {
        return args != null && args.getBoolean("atws.activity.transactionhistory.position_history");
    }

    /** The arguments were made for the transaction history screen (they carry its mode). */
    public static boolean isTransactionHistory(Bundle args) {
        return args != null && args.containsKey("atws.activity.transactionhistory.mode");
    }

    /** The screen was opened from the transaction history, whose arguments it carries. */
    public static boolean isTransactionHistoryOrigin(Bundle args) {
        return isTransactionHistory(args);
    }

    /** The arguments hide the filter controls (the builder's show-filter flag is off). */
    public static boolean isHidden(Bundle args) {
        return args != null && !args.getBoolean("atws.activity.transactionhistory.show.filter", true);
    }

    public static boolean isTradesHistory(Bundle args) {
        return getDestinationPage(args) == TransactionHistoryPageType.TRADES;
    }

    public static boolean isOrderHistory(Bundle args) {
        return getDestinationPage(args) == TransactionHistoryPageType.ORDERS;
    }

    /**
     * Removes what the arguments asked to open: the page and the contract, symbol or order, so the
     * screen goes on as opened plainly.
     */
    public static void clearDestinationArgs(Bundle args) {
        if (args == null) {
            return;
        }
        clearDestinationExtras(args);
        args.remove("atws.activity.transactionhistory.destination.tab");
        args.remove("atws.contractdetails.data");
        args.remove("atws.activity.symbol");
        args.remove("atws.activity.secType");
        args.remove("atws.act.order.orderId");
    }

    /** The tabs show only when there is more than one page to choose from. */
    public static void setupTabs(TabLayout tabs, int pageCount) {
        tabs.setVisibility(pageCount > 1 ? View.VISIBLE : View.GONE);
    }

    /**
     * Only the conid/exchange and local search text keys are removed. The symbol and destination
     * tab keys stay in the bundle.
     */
    public static void clearDestinationExtras(Bundle origExtras) {
        if (origExtras == null) {
            return;
        }

        origExtras.remove("atws.activity.conidExchange");
        origExtras.remove("atws.selectcontract.local_search_text");
    }

    /**
     * Order matters. If the feature is off, this returns NOT_OPENED before an intent is built. A
     * NavigationHandler with the root setting on switches in the root container. A leaf listener
     * is reconfigured in place. Everything else starts a new activity. A NavigationHandler with
     * the setting off never counts as a leaf context, even if it also implements the listener.
     */
    public static ScreenOpenResult openTransactionHistory(Activity activity,
                                                          TransactionHistoryPageType pageType,
                                                          TransactionHistoryMode mode,
                                                          boolean transparent) {
        final boolean allowed = Control.getInstance().isTransactionHistoryAllowed();
        final PersistentSettings persistentSettings = UserPersistentStorage.getInstance();
        if (!allowed) {
            return ScreenOpenResult.NOT_OPENED;
        }

        boolean isLeafContext = false;
        boolean openInRoot = false;
        if (activity instanceof NavigationHandler) {
            openInRoot = persistentSettings != null && persistentSettings.openTransactionHistoryInRoot();
        } else if (activity instanceof TransactionHistoryLeafListener) {
            isLeafContext = true;
        }

        // A null mode becomes ORDER_MANAGEMENT here, so setMode's default-mode fallback does not
        // apply.
        final Intent intent = new TransactionHistoryIntentBuilder(pageType)
                .setMode(mode == null ? TransactionHistoryMode.ORDER_MANAGEMENT : mode)
                .setOpenInRootContainer(openInRoot)
                .setTransparent(transparent)
                .toIntent(activity);

        // The cast holds because openInRoot can only be true for a NavigationHandler.
        if (openInRoot) {
            ((NavigationHandler) activity).openScreen(AppFacade.getInstance().getPageState(), intent.getExtras());
            return ScreenOpenResult.SWITCHED_IN_ROOT_CONTAINER;
        } else if (isLeafContext) {
            ((TransactionHistoryLeafListener) activity).reconfigure(intent);
            return ScreenOpenResult.LEAF_RECONFIGURED;
        } else {
            activity.startActivity(intent);
            return ScreenOpenResult.OPENED_AS_LEAF;
        }
    }

    /**
     * Shows nothing and returns false unless both features are allowed and the activity is a
     * MessageHost. The action opens the trades page.
     */
    public static boolean showTransactionHistoryNotification(Activity activity, String snackText, String undoText, boolean transparent) {
        final boolean hasFeatures = Control.getInstance().isTransactionHistoryAllowed() && AllowedFeatures.isInAppTradePushAllowed();
        if (hasFeatures && activity instanceof MessageHost) {
            final Pair<String, BiConsumer<Snackbar, View>> clickListener = new Pair<>(
                    StringResources.getString(StringIds.trades_action),
                    (s, v) -> TransactionHistoryUtils.openTradesFromSnackbar(
                            activity, transparent, s, v
                    )
            );
            ((MessageHost) activity).showNotification(snackText, undoText, clickListener);

            return true;
        } else {
            return false;
        }
    }

    /**
     * Zero or one tab hides the strip. Exactly two tabs fill the width. Three or more tabs scroll
     * from the start.
     */
    public static void configureTabs(TabLayout tabLayout, int activeCount) {
        if (activeCount <= 1) {
            tabLayout.setVisibility(View.GONE);
        } else if (activeCount == 2) {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setTabMode(TabLayout.MODE_FIXED);
            tabLayout.setTabGravity(TabLayout.GRAVITY_FILL);
        } else {
            tabLayout.setVisibility(View.VISIBLE);
            tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
            tabLayout.setTabGravity(TabLayout.GRAVITY_START);
        }
    }

    public enum ScreenOpenResult { NOT_OPENED, OPENED_AS_LEAF, SWITCHED_IN_ROOT_CONTAINER, LEAF_RECONFIGURED }
}
