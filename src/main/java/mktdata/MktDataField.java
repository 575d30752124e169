/*
 * Gives the int id of each AlertFieldIds tag a short name, so code that checks which market data
 * fields have arrived can use plain ints. The class only holds these constants and cannot be
 * instantiated.
 */
package mktdata;

import app.xml.tags.AlertFieldIds;

/**
 * Market data fields that a portfolio row needs before its long-press actions can be checked;
 * the ids are the field tags of AlertFieldIds.
 */
public final class MktDataField {

    /**
     * Each value is read from AlertFieldIds when this class is initialised, so these are not
     * compile-time constants and callers are not compiled with a copy of the number. A changed id
     * in AlertFieldIds therefore reaches every caller.
     */
    public static final int SYMBOL = AlertFieldIds.SYMBOL.id();
    public static final int SEC_TYPE = AlertFieldIds.SEC_TYPE.id();
    public static final int POSITION = AlertFieldIds.POSITION.id();
    public static final int CONTRACT_DESCRIPTION = AlertFieldIds.CONTRACT_DESCRIPTION.id();
    public static final int EXCHANGE = AlertFieldIds.EXCHANGE.id();
    public static final int UNDERLYING_SEC_TYPE = AlertFieldIds.UNDERLYING_SEC_TYPE.id();
    public static final int EVENT_CONTRACT = AlertFieldIds.EVENT_CONTRACT.id();
    public static final int EVENT_YES_SIDE = AlertFieldIds.EVENT_YES_SIDE.id();
    public static final int EVENT_NO_SIDE = AlertFieldIds.EVENT_NO_SIDE.id();
    public static final int EVENT_TRADING = AlertFieldIds.EVENT_TRADING.id();
    public static final int CLOSE_ALLOWED = AlertFieldIds.CLOSE_ALLOWED.id();
    public static final int OPTIONS_ALLOWED = AlertFieldIds.OPTIONS_ALLOWED.id();
    public static final int FUND_EXCHANGE = AlertFieldIds.FUND_EXCHANGE.id();
    public static final int ASSET_CLASS = AlertFieldIds.ASSET_CLASS.id();
    public static final int TRADING_PERMISSIONS = AlertFieldIds.TRADING_PERMISSIONS.id();
    public static final int DIRECTED_EXCHANGE = AlertFieldIds.DIRECTED_EXCHANGE.id();
    public static final int CURRENCY = AlertFieldIds.CURRENCY.id();
    public static final int CONTRACT_FLAGS = AlertFieldIds.CONTRACT_FLAGS.id();
    public static final int MARKET_VALUE = AlertFieldIds.MARKET_VALUE.id();
    public static final int PROTECTIVE_COLLAR_ALLOWED = AlertFieldIds.PROTECTIVE_COLLAR_ALLOWED.id();

    private MktDataField() {
    }
}
