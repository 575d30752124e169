/*
 * Routes each incoming alert response to the TimeSeriesListener. Failed responses go to
 * onDataFailure with their name, value, pan key and version fields. Responses carrying a VALUE are
 * parsed as full time series messages, and those carrying only a PAN_KEY are parsed as pan
 * messages. Anything else is logged as unrecognized.
 */
package history;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;
import utils.CommonUtils2;

/**
 * Command which processes time series responses
 */
public class TimeSeriesCommand implements app.callbacks.DataCallback, command.CommandHandler, app.commands.CommandListener {
    public final TimeSeriesListener m_processor;

    public TimeSeriesCommand(TimeSeriesListener processor) {
        m_processor = processor;
    }

    @Override
    public void onResponse(AlertMessage response) {
        Message2 msg = response.getMessage();
        // The failure check comes first, so a response with SUCCESS set to false is never parsed
        // as data even when it carries a VALUE; a missing SUCCESS field counts as success.
        if (AlertFieldIds.SUCCESS.isPresent(msg) && !AlertFieldIds.SUCCESS.isTrue(msg)) {
            String wsName = AlertFieldIds.WS_NAME.getString(msg);
            String value = AlertFieldIds.VALUE.getString(msg);
            String panKey = AlertFieldIds.PAN_KEY.getString(msg);
            Integer version = AlertFieldIds.VERSION.get(msg);
            m_processor.onDataFailure(wsName, value, panKey, version);
        } else if (StringUtils.isNotEmpty(AlertFieldIds.VALUE.getString(msg))) {
            TimeSeriesMessage message = TimeSeriesMessage.fromMessage(response);
            m_processor.onIncoming(message);
        } else if (StringUtils.isNotEmpty(AlertFieldIds.PAN_KEY.getString(msg))) {
            TimeSeriesMessage message = TimeSeriesMessage.fromPanMessage(response);
            m_processor.onIncoming(message);
        } else {
            CommonUtils2.logWarning("TimeSeriesCommand can't recognize response [" + response + "]");
        }
    }

    @Override
    public String toString() {
        return "TimeSeriesCommand[" + hashCode() + ", m_processor=" + m_processor + "]";
    }

    @Override
    public String getName() {
        return "time.series";
    }
}
