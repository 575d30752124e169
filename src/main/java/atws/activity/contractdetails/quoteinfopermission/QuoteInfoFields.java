package atws.activity.contractdetails.quoteinfopermission;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

/**
 * Market data fields of the quote info sheet.
 */
public final class QuoteInfoFields {

    /** The fields every contract is opened with, which the sheet needs with or without trading. */
    public static final FlagSet BASE_FIELDS = new FlagSet(MarketDataField.tag14, MarketDataField.tag18, MarketDataField.tag590);

    private QuoteInfoFields() {
    }
}
