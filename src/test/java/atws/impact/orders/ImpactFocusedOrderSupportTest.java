package atws.impact.orders;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import atws.shared.activity.orders.OrderDataParcelable;

/**
 * The focused order editor opens the limit and market orders of its two tabs; trailing types stay in the advanced editor.
 */
@RunWith(RobolectricTestRunner.class)
public class ImpactFocusedOrderSupportTest {

    @Test
    public void limitAndMarketOrdersOpenInTheFocusedEditor() {
        assertTrue(ImpactFocusedOrderEditFragment.isSupported(new OrderDataParcelable().setOrderType("LIMIT").setTif("DAY")));
        assertTrue(ImpactFocusedOrderEditFragment.isSupported(new OrderDataParcelable().setOrderType("MARKET").setTif("DAY")));
        assertFalse(ImpactFocusedOrderEditFragment.isSupported(new OrderDataParcelable().setOrderType("TRAILING_STOP").setTif("DAY")));
    }
}
