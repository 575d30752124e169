/*
 * Checks that toggling a CheckableImageView adds android.R.attr.state_checked to its drawable
 * state and then removes it, so state-list drawables follow the checked flag. The view is built
 * with an AppCompat theme on top of a plain Application.
 */
package atws.shared.ui;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CheckableImageViewTest {

    /**
     * Scans the drawable-state array one entry at a time and returns true at the first checked
     * attribute; an empty array gives false.
     */
    private static boolean hasCheckedState(int[] state) {
        for (int s : state) {
            if (s == android.R.attr.state_checked) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void toggleMergesCheckedStateIntoDrawableState() {
        CheckableImageView view = new CheckableImageView(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), androidx.appcompat.R.style.Theme_AppCompat), null);
        assertFalse(hasCheckedState(view.getDrawableState()));
        view.toggle();
        assertTrue(view.isChecked());
        assertTrue(hasCheckedState(view.getDrawableState()));
        view.toggle();
        assertFalse(hasCheckedState(view.getDrawableState()));
    }
}
