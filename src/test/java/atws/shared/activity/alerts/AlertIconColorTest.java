package atws.shared.activity.alerts;

import static org.junit.Assert.assertEquals;

import app.alert.AlertInfo;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The colour that tints an alert's default icon, sent as six hex digits, is opaque: the icon is
 * seen.
 */
@RunWith(RobolectricTestRunner.class)
public class AlertIconColorTest {

    @Test
    public void sixDigitColourIsOpaque() {
        AlertInfo alert = new AlertInfo();
        alert.m_currency = "#FF8800";
        assertEquals(Integer.valueOf(0xFFFF8800), AlertEntryBase.colorOf(alert));
    }
}
