/*
 * Builds the odd-lot NBBO tooltip from a fixed quote and reads two of its rows back. It checks
 * that the bid price and the ask size each show their own side's value.
 */
package atws.shared.activity.orders;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.app.R;
import control.OddLotMarketData;

@RunWith(RobolectricTestRunner.class)
public class OddLotNbboDetailTooltipTest {

    /** The bid row shows the bid side of the odd-lot quote and the ask row the ask side. */
    @Test
    public void rowsShowTheirOwnSide() {
        // A themed context is needed to inflate the tooltip's layout. The prices and sizes all
        // differ (10.10 and 10.20, 30 and 40), so a row showing the wrong side fails with a
        // visible mismatch.
        OddLotNbboDetailTooltip tip = new OddLotNbboDetailTooltip(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeLight),
                new OddLotMarketData("10.10", "10.20", "30", "40", "NYSE", "ARCA"), null);
        View view = tip.getContentView();
        assertEquals("10.10", ((TextView) view.findViewById(R.id.bid_price)).getText().toString());
        assertEquals("40", ((TextView) view.findViewById(R.id.ask_size)).getText().toString());
    }
}
