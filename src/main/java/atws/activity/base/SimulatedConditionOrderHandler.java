/*
 * FIX interceptor that turns a matching message into a simulated conditional order: it appends a
 * fixed JSON condition list under the condition field and injects the result. It does not remove
 * itself after use, unlike the one-shot handlers.
 */
package atws.activity.base;

import control.Control;

import app.fix.AlertMessage;

import app.heartbeat.FixDispatcher;

import app.xml.tags.AlertFieldIds;

import utils.CommonUtils2;

public class SimulatedConditionOrderHandler
        implements FixDispatcher.MessageInterceptor
{
    public final DebugMenuActions outer;

    public SimulatedConditionOrderHandler(final DebugMenuActions outer)
    {
        this.outer = outer;
    }

    @Override
    public Boolean handle(String tag, String text, final AlertMessage parsedMessage)
    {
        // The injected copy carries the condition field, so when it is parsed back this test fails
        // and the copy is not rewritten a second time.
        if ("".equals(tag) && !parsedMessage.getFields().containsIntKey(AlertFieldIds.conditionField.getValue()))
        {
            // The rewrite starts from the parsed message's full text, so every original field is
            // kept.
            final String messageText = parsedMessage.getText();
            try
            {
                // Appends a sample condition list to the received message and injects it back
                final String simulatedConditionOrder = messageText + "" + AlertFieldIds.conditionField.getValue() + "=" +
                        "{\"condition_list\": {\n" +
                        "  \"cancel_order\": false,\n" +
                        "  \"allow_orth\": true,\n" +
                        "  \"list\": [\n" +
                        "    {\"c\": \"LAST\", \"param\": {\"conid_ex\": \"141513582@SMART\", \"value_op\":\">=\", \"price\": \"200\"}},\n" +
                        "    {\"c\": \"MARGIN_C\", \"param\": {\"margin_cushion_pct\": \"15\", \"value_op\":\"<=\"}, \"logic_op\": \"AND\"},\n" +
                        "    {\"c\": \"DAILY_PNL\", \"param\": {\"pnl\": \"2500\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"},\n" +
                        "    {\"c\": \"DATETIME\", \"param\": {\"datetime\": \"1732074117151\", \"value_op\":\"<=\"},\"logic_op\": \"OR\"},\n" +
                        "    {\"c\": \"VOL\", \"param\": {\"volume\": \"150000\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"},\n" +
                        "    {\"c\": \"FR\", \"param\": {\"fee_rate_pct\": \"15\", \"value_op\":\">=\"}, \"logic_op\": \"AND\"}\n" +
                        "  ]\n" +
                        "}}";

                // The injected list holds six conditions; the first has no logic_op, and each
                // later one carries AND or OR.
                Control.getInstance().getConnection().getFixDispatcher().injectFixMessage(
                        simulatedConditionOrder);
            }
            catch (final Exception e)
            {
                // A failure is only logged, and handle still returns true afterwards.
                CommonUtils2.logErrorWithCause("Simulation failed", e);
            }
            return true;
        }
        return null;
    }
}
