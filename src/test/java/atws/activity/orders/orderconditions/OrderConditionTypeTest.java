/*
 * Pushes market data into Control's records for a conid, wraps an OrderConditionType's initial
 * parameter and a market-data parameter in a ConditionCellItem, and checks what the type shows or
 * prefills from them. A last test checks how the type's first input filter treats a refused
 * replacement. The two quoting tests use different conids, so their records stay apart.
 */
package atws.activity.orders.orderconditions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import android.text.SpannedString;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;
import control.Control;
import control.FixTagChangesSet;

/**
 * The condition cells' market data: a volume cell shows the contract's volume, and a price cell
 * whose price rules failed to load is not prefilled with a made-up price.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderConditionTypeTest {

    /**
     * Sends a one-field update, holding value under the given field id, to the record Control
     * finds by conid, as a market data tick would arrive.
     */
    private static void quote(String conidEx, AlertFieldIds.IntKeyDescriptor field, String value) {
        FixMessage update = new FixMessage("U");
        update.addField(field.create(value));
        Control.getInstance().getRecordByConid(conidEx).applyMessage(update, new FixTagChangesSet());
    }

    /**
     * Only the type, parameter and market data vary; the strings and flags are fixed and the null
     * argument is passed through as is.
     */
    private static ConditionCellItem cell(OrderConditionType type, UIOrderConditionParam param, OrderConditionMarketDataParam marketData) {
        return new ConditionCellItem("cell", "ref", "group", false, false, type, null, param, marketData);
    }

    @Test
    public void volumeCellShowsTheVolume() {
        quote("8314@NYSE", AlertFieldIds.volumeField, "1234567");
        UIOrderConditionParam param = OrderConditionType.VOLUME.getInitialUIOrderConditionParam("UTC");
        param.setConditionCondIdEx("8314@NYSE");
        ConditionCellItem item = cell(OrderConditionType.VOLUME, param, new OrderConditionMarketDataParam());
        // The raw volume 1234567 must come back grouped as 1,234,567.
        assertEquals("1,234,567", OrderConditionType.VOLUME.getMarketDataSpannable(item, RuntimeEnvironment.getApplication()).toString());
    }

    @Test
    public void priceCellWithoutPriceRulesIsNotPrefilled() {
        quote("8315@NYSE", AlertFieldIds.lastPriceField, "123.45");
        UIOrderConditionParam param = OrderConditionType.LAST_PRICE.getInitialUIOrderConditionParam("UTC");
        param.setConditionCondIdEx("8315@NYSE");
        param.setTriggerMethodId("0");
        OrderConditionMarketDataParam marketData = new OrderConditionMarketDataParam();
        // The failed-rules case: the price rule result for the conid holds null rules with its
        // flag set to true.
        marketData.setConditionPriceRuleResult(new OrderRulesMarketDataManager.ConditionPriceRuleResult("8315@NYSE", null, true));
        ConditionCellItem item = cell(OrderConditionType.LAST_PRICE, param, marketData);
        // Even with a last price of 123.45 quoted, the type must refuse to prefill, and the price
        // must stay null.
        assertFalse("prefilled without price rules", OrderConditionType.LAST_PRICE.tryPrefillInitialValueBasedOnCurrentMarketData(item));
        assertNull("the condition price", item.getUiOrderConditionParam().getPrice());
    }

    @Test
    public void refusedReplacementKeepsTheSelectedText() {
        UIOrderConditionParam param = OrderConditionType.VOLUME.getInitialUIOrderConditionParam("UTC");
        // Replacing the selected range 1 to 2 of "12" with "x5" (range 0 to 2): the filter returns
        // "2", the selected text itself, so the field keeps it and nothing is inserted.
        CharSequence kept = OrderConditionType.VOLUME.getInputCellInputFilters(param).get(0).filter("x5", 0, 2, new SpannedString("12"), 1, 2);
        assertEquals("2", kept.toString());
    }
}
