package utils;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

    /** A value that holds the pattern is put in once per match, and a run of spaces still collapses. */
    @Test
    public void replacingByAValueHoldingThePatternEnds() {
        assertEquals("x..y..z", StringUtils.replaceAll2("x.y.z", ".", ".."));
        assertEquals("a b", StringUtils.replaceAll2("a    b", "  ", " "));
    }
}
