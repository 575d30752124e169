package atws.shared.activity.orders;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import app.xml.tags.AlertFieldIds;
import orders.OrderRequestPayload;
import orders.OrderRulesResponse;
import orders.OrderSubmitMessage;

/**
 * What an order is checked against and sent with: the rules' required multiple, the payload of an
 * order without conditions, and the warnings that answer a submit.
 */
@RunWith(RobolectricTestRunner.class)
public class OrderMessagesTest {

    /** A whole quantity above the multiple but not divisible by it is off the multiple. */
    @Test
    public void quantityOffTheRequiredMultiple() {
        OrderRulesResponse rules = OrderRulesResponse.createDefault();
        rules.setRequiredMultiple(100);
        assertTrue(rules.isOffRequiredMultiple(150));
        assertFalse(rules.isOffRequiredMultiple(200));
    }

    /** Empty conditions are sent as none, beside the cost report. */
    @Test
    public void payloadWithEmptyConditions() throws Exception {
        OrderRequestPayload payload = new OrderRequestPayload("", new JSONObject("{\"lang\":\"en\"}"), null);
        assertEquals("{\"eu_cost_report\":{\"lang\":\"en\"}}", payload.toJsonString());
    }

    /** Two warnings answer a submit, only the first with a code. */
    @Test
    public void warningsWithFewerCodes() {
        OrderSubmitMessage message = new OrderSubmitMessage();
        message.addField(AlertFieldIds.WARNING_ID.create("w1"));
        message.addField(AlertFieldIds.TEXT.create("first"));
        message.addField(AlertFieldIds.CODE.create("C1"));
        message.addField(AlertFieldIds.WARNING_ID.create("w2"));
        message.addField(AlertFieldIds.TEXT.create("second"));
        Map warnings = message.getWarnings();
        assertEquals("C1", ((OrderSubmitMessage.Warning) warnings.get("w1")).getCode());
        assertEquals("second", ((OrderSubmitMessage.Warning) warnings.get("w2")).getText());
        assertNull(((OrderSubmitMessage.Warning) warnings.get("w2")).getCode());
    }
}
