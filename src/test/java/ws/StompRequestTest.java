package ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import utils.PrefixedLogger;

/**
 * A web app's frame, as the web app's send hands it over: a body of several lines is kept whole and a header value
 * keeps its colons; a frame without the blank line after its headers is refused with null.
 */
@RunWith(RobolectricTestRunner.class)
public class StompRequestTest {

    @Test
    public void sentFrameKeepsItsBodyAndHeaderValues() {
        PrefixedLogger log = new PrefixedLogger("test");
        StompRequest.SendRequest request = StompRequest.SendRequest.parse(
                "SEND\nid:7\nx-target:agg-trade-data\ndestination:/trades/snapshot\nx-at:10:30\n\n{\n\"limit\":5\n}\0", log);
        assertEquals("{\n\"limit\":5\n}", request.getBody());
        assertEquals("10:30", request.getHeader("x-at"));
        assertNull(StompRequest.SendRequest.parse("SEND\nid:7\nx-target:agg-trade-data\ndestination:/trades/snapshot\0", log));
    }
}
