/*
 * A message with repeated symbol, exchange and currency fields and no type field must still reach
 * onPositions, once, with its exchange list and its currency list.
 */
package app.positions;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import org.junit.Test;

import app.fix.AlertMessage;
import app.xml.tags.AlertFieldIds;
import links.LinkInfo;

public class PositionsDataHandlerTest {

    @Test
    public void positionsWithoutTypeFieldReachTheCallback() {
        AlertMessage msg = new AlertMessage("");
        // The first group is AAPL on NASDAQ. The second is EUR with an empty exchange, followed by
        // two currency values, the empty one first.
        msg.fields.addValue(AlertFieldIds.SYMBOL.getTag(), "AAPL");
        msg.fields.addValue(AlertFieldIds.EXCHANGE.getTag(), "NASDAQ");
        msg.fields.addValue(AlertFieldIds.SYMBOL.getTag(), "EUR");
        msg.fields.addValue(AlertFieldIds.EXCHANGE.getTag(), "");
        msg.fields.addValue(AlertFieldIds.CURRENCY.getTag(), "");
        msg.fields.addValue(AlertFieldIds.CURRENCY.getTag(), "EUR");
        List<List> got = new ArrayList<>();
        new PositionsDataHandler(new PositionsCallback() {
            @Override
            public void onError(String text) {
            }

            @Override
            public void onPositions(List exchanges, List currencies) {
                got.add(exchanges);
                got.add(currencies);
            }
        }).onMessage(msg);
        // Exactly one onPositions call, which adds two lists.
        assertEquals(2, got.size());
        // The first entry of the exchange list is named AAPL, and the first entry of the currency
        // list is named EUR.
        assertEquals("AAPL", ((LinkInfo) got.get(0).get(0)).getName());
        assertEquals("EUR", ((LinkInfo) got.get(1).get(0)).getName());
    }
}
