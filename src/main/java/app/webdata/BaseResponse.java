/*
 * Base for parsed JSON responses: it keeps the raw JSONObject and reads the required "total"
 * integer, so subclass constructors can parse the rest of json.
 */
package app.webdata;

import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONObject;

public abstract class BaseResponse {

  public JSONObject json;
  public final int total;

  @SneakyThrows
  public BaseResponse(final JSONObject json) {
    this.json = json;
    this.total = json.getInt("total");
  }

  public int getTotal() {
    return total;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    final BaseResponse that = (BaseResponse) o;
    return total == that.total && Objects.equals(json, that.json);
  }

  @Override
  public int hashCode() {
    return Objects.hash(json, total);
  }
}
