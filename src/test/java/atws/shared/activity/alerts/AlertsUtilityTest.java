package atws.shared.activity.alerts;

import static org.junit.Assert.assertTrue;

import app.alert.AlertInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import utils.PipeVector;

@RunWith(RobolectricTestRunner.class)
public class AlertsUtilityTest {

    /** A condition without a type sorts beside a typed one, so the same conditions in another order are equal. */
    @Test
    public void alertsWithAnUntypedConditionCompare() {
        AlertInfo.Condition typed = new AlertInfo.Condition();
        typed.setType(4);
        typed.setValue("10");
        AlertInfo.Condition untyped = new AlertInfo.Condition();
        untyped.setValue("20");
        assertTrue(AlertsUtility.alertsEqual(alert(typed, untyped), alert(untyped, typed)));
    }

    private static AlertInfo alert(AlertInfo.Condition... conditions) {
        AlertInfo alert = new AlertInfo();
        alert.setConditions(new PipeVector(conditions));
        return alert;
    }
}
