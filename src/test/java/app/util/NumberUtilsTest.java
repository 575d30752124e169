package app.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import utils.NumberUtils;

public class NumberUtilsTest {

    @Test
    public void leadingPointIsPartOfTheNumber() {
        // ".5" reads as 0.5. In "$1.5K" the dollar sign is dropped and K scales the number: 1.5 ×
        // 1000 = 1500.
        assertEquals(0.5, NumberUtils.parseDecimalText(".5"), 0.0);
        assertEquals(1500.0, NumberUtils.parseDecimalText("$1.5K"), 0.0);
    }
}
