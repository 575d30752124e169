/*
 * Checks how AlertConditionMapper turns alert conditions into order conditions. An unknown
 * condition is dropped, and the logical operators of the kept conditions depend only on the kept
 * ones: the first has none and the second gets "and".
 */
package atws.shared.activity.alerts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import alerts.ConditionType;
import app.alert.AlertInfo;
import atws.activity.orders.orderconditions.OrderCondition;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AlertConditionMapperTest {

    /** An unknown condition is left out, and the operators come from the conditions that stay. */
    @Test
    public void operatorsSkipAnUnknownCondition() {
        List<OrderCondition> mapped = AlertConditionMapper.INSTANCE.toOrderConditions(Arrays.asList(
                condition(ConditionType.CONDITION_UNKNOWN, "o"),
                condition(ConditionType.CONDITION_MARGIN, "a"),
                condition(ConditionType.CONDITION_MARGIN, "n")));
        // Three conditions go in and two come out; only the two margin conditions remain.
        assertEquals(2, mapped.size());
        // The first kept condition has nothing before it, so it carries no operator, even though a
        // condition stood before it in the input.
        assertNull(mapped.get(0).getLogicalOperator());
        assertEquals("and", mapped.get(1).getLogicalOperator());
    }

    /**
     * Builds conditions that differ only in type and logic bind; the operator and value are fixed,
     * so nothing else can change the mapping.
     */
    private static AlertParcelable condition(ConditionType type, String bind) {
        AlertInfo.Condition condition = new AlertInfo.Condition();
        condition.setType(type.key());
        condition.setOperator(">=");
        condition.setValue("10");
        condition.setLogicBind(bind);
        return new AlertParcelable(condition);
    }
}
