/*
 * Sends any JSON payload to the app's event reporter under the event name ext_report_event.
 */
package control;

import org.json.JSONObject;

public abstract class ExtReportingBase extends Telemetry {

    public void reportExtEvent(JSONObject params) {
        getAppController().getEventReporter().reportEvent("ext_report_event", null, params);
    }
}
