/*
 * Receives the routed messages and JSON commands that WebDrivenCommand forwards.
 */
package melneno;

import app.fix.AlertMessage;

import org.json.JSONObject;

public interface WebDrivenCallback {
    void onMessage(String routing);

    void onCommand(JSONObject body, AlertMessage header);
}
