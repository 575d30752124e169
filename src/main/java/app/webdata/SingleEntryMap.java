/*
 * Builds a raw map holding one key-value pair through MapFactory.ofEntries.
 */
package app.webdata;

import java.util.AbstractMap;
import java.util.Map;

import atws.shared.fyi.MapFactory;

public abstract class SingleEntryMap {

  public static Map mapOf(
      final Object key, final Object val) {
    return MapFactory.ofEntries(new Map.Entry[]{new AbstractMap.SimpleEntry<>(key, val)});
  }
}
