/*
 * Wraps a data object in a JSON payload tagged with the action name of the ExploreTopDialects
 * passed to the constructor. The payload is built for the web-app command type it extends.
 */
package app.explore;

import app.fix.AlertMessage;
import app.webapp.WebAppHost;
import app.webapp.WebAppJsonCommand;

import atws.impact.explore.ExploreTopDialects;

import org.json.JSONException;
import org.json.JSONObject;

public class ExploreJSONCommand
  extends WebAppJsonCommand
{
  public ExploreTopDialects topDialects;

  @Override
  public JSONObject buildPayload(JSONObject data, AlertMessage alert)
  {
    JSONObject payload = new JSONObject();
    try
    {
      payload.put("action", topDialects.actionName());
      payload.put("data", data);
    }
    catch (JSONException e)
    {
      // A JSONException is logged together with the action name, and the payload built up to that
      // point is still returned.
      host.logger().err((new StringBuilder()).append("ExploreJSONCommand.preparePayload() error occurred while processing action: ").append(topDialects.actionName()).append(". Error: ").append(e.getMessage()).toString());
    }
    return payload;
  }

  public ExploreJSONCommand(WebAppHost host, String name, ExploreTopDialects list)
  {
    super(host, name);
    topDialects = list;
  }
}
