/*
 * Base for order list views. It builds LiveOrderRow rows for orders, tracks a refreshing flag
 * through the show and hide cycle, and requests company logos only in the global trader app. The
 * subscription is cast to JaltaVioSubscription to set or clear the account descriptor and to
 * unsubscribe, so it must be of that type.
 */
package jaltavio;

import app.base3.BaseOrderRow;
import app.base3.JaltaVioSubscription;
import app.contracts.SecurityType;
import app.i18n.L;
import app.model.ColumnItem;
import app.resources.StringIds;

import atws.shared.logos.CompanyLogoRequester;

import account.Account;

import contractdetails.bottomsheet.OrderRowHolder;

import control.AppType;

import java.util.Arrays;
import java.util.List;

import orders.OrderFieldRegistry;
import orders.OrderRecord;

import utils.OrderEntry;

public abstract class JaltaVioFragmentBase extends SubscriptionRow implements OrderRowHolder.LogoUpdater, CompanyLogoRequester.LogoListener
{
    public final CompanyLogoRequester logoManager = new CompanyLogoRequester( this );

    @Override
    public void updateToolbarLabel( String toolbarLabel ) {
    }

    @Override
    public String getEmptyMessage() {
        return L.getString( StringIds.empty_orders_message );
    }

    /**
     * Fixed-size list of supported order type tags, shared by every instance through
     * getSupportedOrderTypes.
     */
    public static final List supportedOrderTypes = Arrays.asList( OrderFieldRegistry.tagLowerA, OrderFieldRegistry.tagLowerC, OrderFieldRegistry.tagLowerB, OrderFieldRegistry.tagLowerJ, OrderFieldRegistry.tagLowerG,
            OrderFieldRegistry.tagLowerI, OrderFieldRegistry.tagLowerE, OrderFieldRegistry.tagLowerK, OrderFieldRegistry.tagLowerL, OrderFieldRegistry.tagLowerD, OrderFieldRegistry.tagLowerW,
            OrderFieldRegistry.tagLowerY, OrderFieldRegistry.tagLowerT, OrderFieldRegistry.tagUpperE, OrderFieldRegistry.tagUpperF, OrderFieldRegistry.tagUpperJ, OrderFieldRegistry.tagLowerX,
            OrderFieldRegistry.tagUpperI, OrderFieldRegistry.tagUpperG, OrderFieldRegistry.tagUpperW, OrderFieldRegistry.tagUpperV, OrderFieldRegistry.tagUpperY );

    public List getSupportedOrderTypes()
    {
        return supportedOrderTypes;
    }

    /**
     * True from onShow until onHide or stopRefresh; isRefreshPending reports it.
     */
    public boolean isRefreshing = false;

    @Override
    public void onShow()
    {
        super.onShow();
        isRefreshing = true;
    }

    /**
     * The descriptor is cleared before the base hide runs, and the flag is reset after it.
     */
    @Override
    public void onHide()
    {
        ((JaltaVioSubscription) getSubscription()).setDescriptor( null );
        super.onHide();
        isRefreshing = false;
    }

    /**
     * Unsubscribes without hiding, so the descriptor stays as it was.
     */
    public void stopRefresh()
    {
        ((JaltaVioSubscription) getSubscription()).unsubscribe();
        isRefreshing = false;
    }

    public boolean isRefreshPending()
    {
        return isRefreshing;
    }

    /**
     * Evaluated once when the class loads, so the app type must be known before this class is
     * first used.
     */
    public static final boolean isGlobalTraderApp = AppType.currentApp() == AppType.GLOBAL_TRADER;

    public String getEmptyMessage2()
    {
        return null;
    }

    @Override
    public void updateLogo( String contractDescription1, int secType, SecurityType securityType, String symbol )
    {
        if( isGlobalTraderApp ) {
            logoManager.requestLogo( contractDescription1, secType, securityType, symbol );
        }
    }

    /**
     * Any change redraws through notifyDataSetChanged; the passed list is not read.
     */
    @Override
    public void onItemsChanged( List list )
    {
        notifyDataSetChanged();
    }

    /**
     * Setting the account and then calling onShow marks the view as refreshing again.
     */
    public void applyAccount( Account account )
    {
        ((JaltaVioSubscription) getSubscription()).setDescriptor( account );
        onShow();
    }

    /**
     * Casts the entry to OrderRecord and the parent to BaseOrderRow, so other types throw
     * ClassCastException.
     */
    @Override
    public BaseOrderRow buildRow( OrderEntry order, ColumnItem parent )
    {
        return new LiveOrderRow( (OrderRecord) order, ( BaseOrderRow ) parent );
    }
}
