package atws.impact.options;

import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import confirm.ConfirmDialogData;

/** The options wizard's web app asks for a confirmation; a message without a confirm block shows none. */
@RunWith(RobolectricTestRunner.class)
public class ConfirmDialogDataTest {

    @Test
    public void nullConfirmGivesNoDialog() {
        assertFalse(ConfirmDialogData.parse("{\"confirm\":null,\"message\":\"close\"}").isValid());
    }
}
