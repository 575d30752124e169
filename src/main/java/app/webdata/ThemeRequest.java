/*
 * A GET request with no body whose one parameter, theme_id, is the theme number written in
 * decimal, built as a Kotlin map from a single pair.
 */
package app.webdata;

import java.util.Map;

import kotlin.TuplesKt;
import kotlin.collections.MapsKt;

public final class ThemeRequest implements Request {

  /**
   * With no equals or hashCode of its own, two requests for the same theme compare by identity.
   */
  public final int themeId;

  public ThemeRequest(final int themeId) {
    this.themeId = themeId;
  }

  @Override
  public Map<String, String> getParams() {
    return MapsKt.mapOf(
        TuplesKt.to("theme_id", String.valueOf(themeId))
    );
  }

  @Override public String getBody() {
    return null;
  }

  @Override
  public String getMethod() {
    return "GET";
  }
}
