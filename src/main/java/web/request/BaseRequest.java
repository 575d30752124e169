/*
 * GET request whose only parameter is the id and which has no body; DeleteRequest keeps the same
 * parameters and changes only the method.
 */
package web.request;

import app.webdata.Request;

import java.util.Map;

/**
 * GET request for an item identified by id.
 */
public class BaseRequest implements Request {

  public final String id;

  public BaseRequest(String id) {
    this.id = id;
  }

  @Override
  public Map getParams() {
    // One-entry map from "id" to this request's id.
    return SingleEntryMap.singleEntry("id", id);
  }

  @Override
  public String getBody() {
    return null;
  }

  @Override
  public String getMethod() {
    return "GET";
  }

  public String getId() {
    return id;
  }
}
