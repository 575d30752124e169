/*
 * Builds a map from four key-value pairs, handed to MapFactory.ofEntries as entries in argument
 * order.
 */
package app.webdata;

import java.util.AbstractMap;
import java.util.Map;

import atws.shared.fyi.MapFactory;

public abstract class MapBuilder {

  /**
   * Returns a raw Map, so callers such as ColumnsRequest.getParams assign it to a typed map
   * through an unchecked conversion.
   */
  public static Map mapOf(
      final Object key1, final Object val1,
      final Object key2, final Object val2,
      final Object key3, final Object val3,
      final Object key4, final Object val4) {
    return MapFactory.ofEntries(new Map.Entry[]{
        new AbstractMap.SimpleEntry<>(key1, val1),
        new AbstractMap.SimpleEntry<>(key2, val2),
        new AbstractMap.SimpleEntry<>(key3, val3),
        new AbstractMap.SimpleEntry<>(key4, val4)
    });
  }
}
