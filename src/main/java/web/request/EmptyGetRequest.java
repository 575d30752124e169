/*
 * GET request with null parameters and a null body, for endpoints that take no input.
 */
package web.request;

import app.webdata.Request;

import java.util.Map;

/**
 * A GET request without parameters.
 */
public class EmptyGetRequest implements Request {

  @Override
  public Map getParams() {
    return null;
  }

  @Override
  public String getBody() {
    return null;
  }

  @Override
  public String getMethod() {
    return "GET";
  }
}
