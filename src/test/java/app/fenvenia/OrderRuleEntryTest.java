/*
 * Saving an empty list of order rules and loading the rules again must give an empty list.
 */
package app.fenvenia;

import static org.junit.Assert.assertTrue;

import atws.shared.persistent.ConfigStorage;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OrderRuleEntryTest {

    @Test
    public void rulesSavedEmptyLoadEmpty() {
        // ConfigStorage is set up with the test application before any rule is saved or loaded.
        ConfigStorage.initInstance(RuntimeEnvironment.getApplication());
        OrderRuleEntry.saveRules(new ArrayList());
        assertTrue(OrderRuleEntry.loadRules().isEmpty());
    }
}
