package atws.shared.activity.orders;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import orders.OrderRulesResponse;

@RunWith(RobolectricTestRunner.class)
public class AttachOrderTest {

    /** An attach price is rounded to the rules' tick at that price, not to the price itself. */
    @Test
    public void attachPriceRoundsToTheTick() {
        OrderRulesResponse rules = OrderRulesResponse.createWithIncrement("0.05");
        assertEquals(10.25, AttachOrder.roundToTick(rules, 10.237), 1e-9);
    }
}
