/*
 * A web request given by its query parameters, body and HTTP method.
 */
package app.webdata;

import java.util.Map;

import org.json.JSONException;

public interface Request {
  Map<String, String> getParams();

  String getBody() throws JSONException;

  String getMethod();
}
