package atws.shared.fyi;

import static org.junit.Assert.assertEquals;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.fyi.config.FYIConfiguration;
import app.fyi.config.FYIPropertyBounds;
import app.fyi.config.FYIPropertyType;
import feature.fyi.lib.model.FyiConfigType;

/**
 * The notification settings read a property's range as the server sends it, "min|max|step": the
 * slider runs from min to max in steps of step.
 */
@RunWith(RobolectricTestRunner.class)
public class TradePushBoundsTest {

    @Test
    public void rangeIsReadAsMinMaxStep() {
        FYIConfiguration cfg = new FYIConfiguration(new FyiConfigType("PM", "Price move", ""), true);
        cfg.getProperties().put(new FYIPropertyType("T", "Threshold"), new FYIPropertyBounds("1|50|0.5"));
        TradePushSettingsLogic.FyiPropertyData range = new TradePushSettingsLogic.FyiConfigurationData(List.of(cfg), List.of(cfg))
                .getSection("PM").getProperty("T");
        assertEquals(1f, range.getLowerBound(), 0f);
        assertEquals(50f, range.getUpperBound(), 0f);
        assertEquals(0.5f, range.getStep(), 0f);
    }
}
