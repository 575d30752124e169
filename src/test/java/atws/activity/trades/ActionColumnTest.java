package atws.activity.trades;

import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.trades.Trade;

@RunWith(RobolectricTestRunner.class)
public class ActionColumnTest {

    /** Sorting the trades by their action reads this value; a trade without an action code has none. */
    @Test
    public void tradeWithoutActionCodeSortsWithoutValue() {
        assertNull(new ActionColumn().getValueFor(new TradesTableRow(new Trade())));
    }
}
