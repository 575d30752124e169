package atws.ui.scanner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import atws.activity.ccpcloud.ScannersWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppActivity;
import atws.activity.ccpcloud.WatchlistLibraryWebAppSubscription;
import atws.activity.scanners.ScannerFiltersActivity;
import atws.activity.screenersv2.ScreenerActivity;
import atws.app.R;

import control.Control;

import fragment.tabs.ContainerViewModel;

import resources.StringResources;

/**
 * The scanners the user can open: the stock scanner, which everyone has, and one advanced scanner
 * when the user is allowed one (the market screener, else the scanners library).
 */
public enum AScannerType {
    STOCK_SCANNER("STOCK_SCANNER", R.string.STOCK_SCANNER, false, true) {
        @Override
        public Intent intentToOpenScreen(Context context, Bundle extras) {
            return withExtras(ScannerFiltersActivity.FACTORY.create(context), extras);
        }
    },
    CCP_SCANNER("CCP_SCANNERS", R.string.ADVANCED_SCANNER, false, false) {
        @Override
        public Intent intentToOpenScreen(Context context, Bundle extras) {
            Intent intent = WatchlistLibraryWebAppActivity.createIntent(context, WatchlistLibraryWebAppSubscription.ScreenOpenMode.BROWSE, null);
            return withExtras(intent.setClass(context, ScannersWebAppActivity.class), extras);
        }
    },
    SCREENER("MARKET_SCREENER", R.string.MARKET_SCREENER, true, true) {
        @Override
        public Intent intentToOpenScreen(Context context, Bundle extras) {
            return withExtras(ScreenerActivity.createIntent(context, new ContainerViewModel.ScreenerContainerParams(null, null)), extras);
        }
    };

    private final String m_menuItemConstant;
    private final int m_titleResId;
    private final boolean m_newLabel;
    private final boolean m_createsScanner;

    AScannerType(String menuItemConstant, int titleResId, boolean newLabel, boolean createsScanner) {
        m_menuItemConstant = menuItemConstant;
        m_titleResId = titleResId;
        m_newLabel = newLabel;
        m_createsScanner = createsScanner;
    }

    public static AScannerType allowedStockScanner() {
        return STOCK_SCANNER;
    }

    /** The advanced scanner of the user, null when none is allowed. */
    public static AScannerType allowedScanner() {
        if (Control.getInstance().getAuthStore().isScannerAllowed()) {
            return SCREENER;
        }
        if (Control.getInstance().getAuthStore().isCcpScannersAllowed()) {
            return CCP_SCANNER;
        }
        return null;
    }

    private static Intent withExtras(Intent intent, Bundle extras) {
        if (extras != null) {
            intent.putExtras(extras);
        }
        return intent;
    }

    public abstract Intent intentToOpenScreen(Context context, Bundle extras);

    /** The id of the navigation menu item that opens the scanner. */
    public String menuItemConstant() {
        return m_menuItemConstant;
    }

    public String titleNew() {
        return StringResources.getString(m_titleResId);
    }

    /** The watchlist's menu offers the scanners that create a scan; the library is opened from the navigation. */
    public boolean showInQuotesContextMenu() {
        return m_createsScanner;
    }

    public boolean showNewLabel() {
        return m_newLabel;
    }

    public Integer menuItemDrawable() {
        return R.drawable.ic_search_black_24;
    }
}
