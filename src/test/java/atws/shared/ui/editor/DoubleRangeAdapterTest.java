/*
 * Checks DoubleRangeAdapter with the arguments -1, 2, 0.5, 1. findPosition on "-0.3", a value
 * between steps, must place it so every item stays strictly below the one before.
 */
package atws.shared.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DoubleRangeAdapterTest {

    /** An entered value is listed in its place of the descending list, and the minimum selects the last item. */
    @Test
    public void enteredValueKeepsTheListDescending() {
        DoubleRangeAdapter adapter = new DoubleRangeAdapter(RuntimeEnvironment.getApplication(), -1, 2, 0.5, 1);
        int position = adapter.findPosition("-0.3");
        assertEquals(-0.3, (Double) adapter.getItem(position), 1e-9);
        for (int i = 1; i < adapter.getCount(); i++) {
            assertTrue("item " + i + " below item " + (i - 1), (Double) adapter.getItem(i) < (Double) adapter.getItem(i - 1));
        }

        DoubleRangeAdapter offStep = new DoubleRangeAdapter(RuntimeEnvironment.getApplication(), -0.7, 2, 0.5, 1);
        // Starting from 2 in steps of 0.5, -0.7 is never reached: (2 - (-0.7)) / 0.5 = 5.4. This
        // checks that an off-grid minimum still maps to the final item.
        assertEquals(offStep.getCount() - 1, offStep.findPosition("-0.7"));
    }
}
