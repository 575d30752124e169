/*
 * Turns the global paper-mode flag off, builds a LoginTypeWatermarkView with the light app theme,
 * and expects the view to be GONE right after construction.
 */
package atws.shared.ui;

import static org.junit.Assert.assertEquals;

import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import atws.app.R;
import atws.shared.ui.component.LoginTypeWatermarkView;
import control.Control;

@RunWith(RobolectricTestRunner.class)
public class LoginTypeWatermarkTest {

    /** In a live session the simulated trading watermark is not shown. */
    @Test
    public void liveSessionHidesWatermark() {
        // Control.setPaperMode changes static state shared by the whole process. It is set before
        // the view is made because visibility is checked with no later call.
        Control.setPaperMode(false);
        LoginTypeWatermarkView view = new LoginTypeWatermarkView(
                new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppThemeLight));
        assertEquals(View.GONE, view.getVisibility());
    }
}
