/*
 * A GET request with no body whose only parameter is the selector's id; equality and hashing
 * follow the selector.
 */
package app.webdata;

import java.util.Map;
import java.util.Objects;

public class SelectorRequest implements Request {

  public final AssetClassId selector;

  public SelectorRequest(final AssetClassId selector) {
    this.selector = selector;
  }

  @Override
  public Map<String, String> getParams() {
    // A null selector throws NullPointerException here and in equals.
    return SingleEntryMap.mapOf(
        "selector", selector.getId()
    );
  }

  @Override public String getBody() {
    return null;
  }

  @Override
  public String getMethod() {
    return "GET";
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    // Comparing with getClass means an instance of a subclass never equals a SelectorRequest.
    if (o == null || getClass() != o.getClass()) return false;
    final SelectorRequest that = (SelectorRequest) o;
    return selector.equals(that.selector);
  }

  @Override
  public int hashCode() {
    return Objects.hash(selector);
  }
}
