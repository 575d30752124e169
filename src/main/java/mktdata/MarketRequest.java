/*
 * Holds the parameters of one market-data request and writes them as tagged fields into a
 * StringBuffer. Identifying fields are fixed at construction, while snapshot, preferDelayed,
 * tradingClass and account can still change. writeTo reads them only when it runs, so setters must
 * be called before writing. writeAll joins several requests into one buffer.
 */
package mktdata;

import app.logging.StringUtils;

import control.Control;

import java.util.List;

import app.impact.icons.TagBitmask;

import app.xml.tags.AlertFieldIds;

import utils.CommonUtils2;

public class MarketRequest {

    public boolean snapshot = false;

    public boolean preferDelayed = false;

    public final String symbol;

    public final String listingExchange;

    public final TagBitmask fundType;

    public String tradingClass;

    public final Integer quantity;

    public final String currency;

    public String account;

    /**
     * A request without trading class; snapshot asks for the current data once.
     */
    public MarketRequest(String symbol, String listingExchange, TagBitmask fundType, Integer quantity, String currency, boolean snapshot) {
        // The String cast picks the trading-class constructor, which leaves tradingClass null;
        // snapshot is set afterwards because that constructor leaves it at its false initial
        // value.
        this(symbol, listingExchange, fundType, quantity, currency, (String) null);
        this.snapshot = snapshot;
    }

    public MarketRequest(String symbol, String listingExchange, TagBitmask fundType, Integer quantity, String currency, String tradingClass) {
        this.symbol = symbol;
        this.listingExchange = listingExchange;
        this.fundType = fundType;
        this.quantity = quantity;
        this.currency = currency;
        this.tradingClass = tradingClass;
    }

    /**
     * Each element is cast to MarketRequest and written in list order, so each request's fields
     * directly follow the previous one's in the shared buffer.
     */
    public static void writeAll(List marketRequests, StringBuffer sb) {
        int l = marketRequests.size();
        try {
            for (int i = 0; i < l; i++) {
                ((MarketRequest) marketRequests.get(i)).writeTo(sb);
            }
        } catch (NullPointerException e) {
            // Only failures inside the loop reach this handler; the exception is logged and
            // rethrown, so callers still see it.
            CommonUtils2.logException(e);
            throw e;
        }
    }

    public void setPreferDelayed(boolean preferDelayed) {
        this.preferDelayed = preferDelayed;
    }

    public void setAccount(String account) {
        this.account = account;
    }

    public final void writeTo(StringBuffer sb) {
        // Symbol and currency are always appended; every other field is written only when it is
        // present or switched on.
        if (listingExchange != null) AlertFieldIds.listingExchangeTag.append(sb, listingExchange);
        AlertFieldIds.symbolTag.append(sb, symbol);
        if (TagBitmask.isValid(fundType)) AlertFieldIds.fundTypeTag.append(sb, TagBitmask.toBase64(fundType));
        AlertFieldIds.currencyTag.append(sb, currency);
        if (quantity != null) AlertFieldIds.quantityTag.appendInteger(sb, quantity);
        if (account != null) AlertFieldIds.accountTag.append(sb, account);
        if (snapshot) AlertFieldIds.snapshotTag.append(sb, snapshot);
        // Trading class is sent only when the auth store reports support and the value is
        // non-empty.
        if (Control.getInstance().getAuthStore().isSupported() && StringUtils.isNotEmpty(tradingClass)) AlertFieldIds.tradingClassTag.append(sb, tradingClass);
        if (preferDelayed) AlertFieldIds.preferDelayedTag.append(sb, "D");
    }

    public enum Type {

        REGULAR,

        LEG_DETAILS
    }
}
