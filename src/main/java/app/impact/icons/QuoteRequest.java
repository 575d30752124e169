package app.impact.icons;

import java.util.List;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import mktdata.MarketRequest;

public class QuoteRequest extends FixMessage {
    public QuoteRequest() {
        this("i");
    }

    public QuoteRequest(String msgType) {
        super(msgType);
    }

    public static QuoteRequest createTagged(final String symbol, List tags) {
        return create(symbol, tags, true);
    }

    public static QuoteRequest createPlain(final String symbol, List tags) {
        return create(symbol, tags, false);
    }

    public static QuoteRequest create(final String symbol, final List tags, boolean withId) {
        final String msgType = withId ? "I" : "i";
        // The tags list is captured by reference, so changes made to it before appendExtra runs
        // appear in the written output.
        QuoteRequest request = new QuoteRequest(msgType) {
            @Override
            public void appendExtra(StringBuffer buf) {
                MarketRequest.writeAll(tags, buf);
            }
        };
        // addNewId is called for both message types, not only for I.
        request.addNewId();
        request.addField(AlertFieldIds.symbolField.create(symbol));
        return request;
    }

    public static QuoteRequest createWithPrice(final String symbol, List tags, boolean withId, final String price) {
        QuoteRequest request = create(symbol, tags, withId);
        // When withId is false, the price argument is ignored and the plain request is returned
        // unchanged.
        if (withId) {
            request.addField(AlertFieldIds.priceTypeField.create("P"));
            request.addField(AlertFieldIds.priceField.create(price));
        }
        return request;
    }

}
