/*
 * One-shot FIX interceptor that adds simulated error text to a matching message. It fires for the
 * watched tag when the sequence field matches and the repeated field occurs more than once, then
 * removes itself and injects a rewritten copy.
 */
package atws.activity.base;

import com.connection.fix.FixUtils;

import control.Control;

import app.fix.AlertUtils;
import app.fix.AlertMessage;

import app.heartbeat.FixDispatcher;

import app.xml.tags.AlertFieldIds;

// add error message handler
public class SimulatedFixErrorHandler
        implements FixDispatcher.MessageInterceptor
{
    public final DebugMenuActions outer;

    public SimulatedFixErrorHandler(final DebugMenuActions outer)
    {
        this.outer = outer;
    }

    @Override
    public Boolean handle(String tag, String text, final AlertMessage parsedMessage)
    {
        if ("".equals(tag) && "".equals(AlertFieldIds.sequenceField.getString(parsedMessage.getFields())) &&
                AlertUtils.findAllByField(AlertFieldIds.repeatedField.getValue(), parsedMessage.getText()).size() > 1)
        {
            // remove interceptor for "once" like behaviour
            Control.getInstance().getConnection().getFixDispatcher().removeInterceptor(this);

            // compose a new "message" based on source dummy message
            String rewrittenText = parsedMessage.getText();
            final int errorTagId = AlertFieldIds.errorTagField.getValue();
            // The prefix starts with the separator, so an error field at the very start of the
            // text, with no separator before it, is not found and text #1 is appended.
            final String errorTagPrefix = FixUtils.FIELD_SEPARATOR + errorTagId + "=";
            if (!rewrittenText.contains(errorTagPrefix))
            {
                // append error message at the end
                // Dummy error message intended to simulate error from backend.
                rewrittenText = rewrittenText + FixUtils.FIELD_SEPARATOR + errorTagId +
                        "=Simulated Error Text #1";
            }
            else
            {
                // append message after existing error message
                final int activeTagEnd = rewrittenText.indexOf(errorTagPrefix) + errorTagPrefix.length();
                // Writing the separator as |, "a|E=x|b" with error tag E gives "a|E=x|E=Simulated
                // Error Text #2|b"; when no separator follows the value, the new field goes at the
                // end.
                int messageComponentEnd = rewrittenText.indexOf(FixUtils.FIELD_SEPARATOR, activeTagEnd);
                if (messageComponentEnd < 0)
                {
                    messageComponentEnd = rewrittenText.length();
                }
                rewrittenText = rewrittenText.substring(0, messageComponentEnd) + FixUtils.FIELD_SEPARATOR +
                        errorTagId + "=Simulated Error Text #2" + rewrittenText.substring(messageComponentEnd);
            }
            Control.getInstance().getConnection().getFixDispatcher().injectFixMessage(rewrittenText);
            return true;
        } else
        {
            return null;
        }
    }
}
