package atws.activity.trades;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.trades.Trade;
import app.xml.tags.AlertFieldIds;

@RunWith(RobolectricTestRunner.class)
public class TradesFragmentTest {

    /** The text filter keeps a trade whose row has no words to match against. */
    @Test
    public void tradeWithoutPayloadPassesTheTextFilter() {
        assertTrue(TradesFragment.matchesFilter("aapl", new TradesTableRow(new Trade())));
    }

    /** The extra commission column shows the trade's commission, not its average price. */
    @Test
    public void commissionColumnShowsTheCommission() {
        Trade trade = new Trade();
        trade.add(AlertFieldIds.averagePrice.create(190.5));
        trade.add(AlertFieldIds.commissionAmount.create(1.25));
        assertEquals("1.25", new CommissionColumn2().getCellText(new TradesTableRow(trade)));
    }
}
