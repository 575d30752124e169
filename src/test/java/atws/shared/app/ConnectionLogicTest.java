package atws.shared.app;

import static org.junit.Assert.assertEquals;

import java.util.Map;

import org.junit.Test;

public class ConnectionLogicTest {

    /** The certificate screen's rows come from the principal's text; a quoted value keeps its comma. */
    @Test
    public void quotedValueKeepsItsComma() {
        Map m = ConnectionLogic.parseParams("CN=gw.example.com, O=\"Example, Inc.\", OU=Trading");
        assertEquals("gw.example.com", m.get("CN"));
        assertEquals("Example, Inc.", m.get("O"));
        assertEquals("Trading", m.get("OU"));
    }
}
