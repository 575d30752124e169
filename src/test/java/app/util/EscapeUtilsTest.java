package app.util;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import org.junit.Test;

public class EscapeUtilsTest {

    @Test
    public void unicodeEscapesRoundTrip() {
        String escaped = EscapeUtils.escapeUnicode("caf\u00e9 \u20ac!");
        assertEquals("caf\\u00e9 \\u20ac!", escaped);
        assertEquals("caf\u00e9 \u20ac!", EscapeUtils.unescapeJava(escaped));
        assertEquals("a\tb", EscapeUtils.unescapeJava("a\\tb"));
        assertEquals("a\n", EscapeUtils.unescapeJava("a\\n")); // an escape at the end
        // After '#', the backslash and t come back unchanged rather than as a tab.
        assertEquals("#\\t", EscapeUtils.unescapeJava("#\\t"));
        assertEquals("x|y", EscapeUtils.joinWithPipes(Arrays.asList("x", "y")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void malformedUnicodeEscapeIsRefused() {
        EscapeUtils.unescapeJava("\\u00zz");
    }
}
