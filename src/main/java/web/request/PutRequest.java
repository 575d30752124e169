/*
 * Carries the same screener payload as PostRequest, but is sent with PUT and has the screener id
 * as its only parameter.
 */
package web.request;

import app.webdata.AssetClassId;

import java.util.List;
import java.util.Map;

/**
 * Selvetro PUT request.
 */
public class PutRequest extends PostRequest {

  public final String id;

  public PutRequest(String id, String name, AssetClassId selector, List locations, String scanner, List filters, List factors) {
    super(name, selector, locations, scanner, filters, factors);
    this.id = id;
  }

  @Override
  public Map getParams() {
    return SingleEntryMaps.singleEntry("id", id);
  }

  @Override
  public String getMethod() {
    return "PUT";
  }

  public String getId() {
    return id;
  }
}
