package atws.shared.ui;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.shared.ui.component.FormattedValueSource;
import atws.shared.ui.component.PriceIncrementRule;

@RunWith(RobolectricTestRunner.class)
public class PriceWheelTest {

    /** With a step table below 1, the price wheel still runs up to the maximum price. */
    @Test
    public void priceWheelReachesMaxPrice() {
        PriceIncrementRule rule = new PriceIncrementRule(1.0, 0.5).setDecimals(1).setMaxPrice(10);
        FormattedValueSource source = new FormattedValueSource(rule);
        assertEquals("10", source.getItem(source.indexOf(10)));
    }
}
