package atws.activity.trades;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.trades.Trade;

@RunWith(RobolectricTestRunner.class)
public class TradesFragmentTest {

    /** The text filter keeps a trade whose row has no words to match against. */
    @Test
    public void tradeWithoutPayloadPassesTheTextFilter() {
        assertTrue(TradesFragment.matchesFilter("aapl", new TradesTableRow(new Trade())));
    }
}
