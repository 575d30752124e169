/*
 * Market data entry for one scanner result row. applyFields fills it from a message, and
 * getKeyName identifies it by its extended contract id.
 */
package atws.contract.info;

import app.contracts.ComboContract;
import app.fix.FixBaseMessage;
import app.xml.tags.AlertFieldIds;

import control.MarketDataEntry;
import control.SecurityState;

/**
 * Stores Scanner data
 */
public class ScannerRecord extends MarketDataEntry {

    /**
     * Set only from CONID_EX and null until a message carries it, in which case getKeyName prints
     * null.
     */
    public String conidEx;
    public String exchangeName;
    public String currency;

    public ScannerRecord(ComboContract formatter, String quoteKey) {
        super(formatter, quoteKey);
    }

    @Override
    public SecurityState createDelegate(ComboContract cf) {
        // Each record gets its own SecurityState delegate for the given contract.
        return new SecurityState(cf);
    }

    public String getConidEx() {
        return conidEx;
    }

    @Override
    public String getKeyName() {
        return "ScannerRecord with conidEx '" + getConidEx() + "'";
    }

    /**
     * Applies each field that is present in the message. A field that extracts as null leaves the
     * current value in place, so repeated messages update a record step by step instead of
     * clearing it.
     */
    public void applyFields(FixBaseMessage msg) {

        String value = AlertFieldIds.CONID_EX.extract(msg);
        if (value != null)
            conidEx = value;

        value = AlertFieldIds.SYMBOL.extract(msg);
        if (value != null)
            getPriceOverride().setSymbol(value);

        value = AlertFieldIds.SEC_TYPE.extract(msg);
        if (value != null)
            getPriceOverride().setSecType(value);

        value = AlertFieldIds.CONTRACT_DESCRIPTION.extract(msg);
        if (value != null)
            getPriceOverride().setContractDescription(value);

        value = AlertFieldIds.MARKET_NAME.extract(msg);
        if (value != null)
            setMarketName(value);

        value = AlertFieldIds.TRADE_TYPE.extract(msg);
        if (value != null)
            setTradeType(value);

        value = AlertFieldIds.EXPIRY.extract(msg);
        if (value != null)
            setExpiry(value);

        // The source route is stored in both the price override and the entry itself.
        value = AlertFieldIds.SOURCE_ROUTE.extract(msg);
        if (value != null) {
            getPriceOverride().setRoute(value);
            setSourceRoute(value);
        }

        value = AlertFieldIds.LABEL.extract(msg);
        if (value != null)
            setLabel(value);

        value = AlertFieldIds.DESCRIPTION.extract(msg);
        if (value != null)
            setDescription(value);

        value = AlertFieldIds.EXCHANGE_NAME.extract(msg);
        if (value != null)
            this.exchangeName = value;

        value = AlertFieldIds.CURRENCY.extract(msg);
        if (value != null)
            this.currency = value;

        // The sequence is extracted as a Long, unlike the string fields above.
        Long seq = AlertFieldIds.SEQUENCE.extract(msg);
        if (seq != null)
            setSequence(seq);
    }
}
