/*
 * Checks the estimate text of a market order against a record whose live book holds bid 10 and ask
 * 12; the helper runs the fragment's static updateEstimateText into a fresh TextView and returns
 * what it wrote.
 */
package atws.impact.orders;

import static org.junit.Assert.assertEquals;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import app.fenvenia.OrderTypeItem;
import app.xml.tags.AlertFieldIds;
import control.Record;
import orders.OrderRulesResponse;
import orders.OrderTypeToken;
import app.contracts.ComboContract;

/**
 * The order form's estimated total of a market order: a buy is priced at the ask, a sell at the bid.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactOrderEstimateTest {

    @Test
    public void marketOrderBuysAtTheAskAndSellsAtTheBid() {
        Record record = new Record(new ComboContract(265598, "NASDAQ"));
        record.liveBook.replaceField(AlertFieldIds.bidPriceField.create("10"));
        record.liveBook.replaceField(AlertFieldIds.askPriceField.create("12"));
        // The ask of 12 with the "1" and 3.0 that the helper passes gives 12 × 1 × 3 = 36; the bid
        // of 10 gives 30 for the sell.
        assertEquals("36", estimate(record, 'B'));
        assertEquals("30", estimate(record, 'S'));
    }

    private static String estimate(Record record, char side) {
        TextView estimate = new TextView(RuntimeEnvironment.getApplication());
        // Only the first TextView is read back; the second is not looked at again.
        ImpactOrderEditFragment.updateEstimateText(estimate, new TextView(RuntimeEnvironment.getApplication()), record,
                OrderRulesResponse.createDefault(), side, "1", new OrderTypeItem(OrderTypeToken.MARKET), null, null, 3.0);
        return estimate.getText().toString();
    }
}
