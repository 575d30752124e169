/*
 * Builds a map with a single key-value pair through MapFactory.ofEntries; BaseRequest uses it for
 * its id parameter.
 */
package web.request;

import atws.shared.fyi.MapFactory;

import java.util.AbstractMap;
import java.util.Map;

/**
 * @see MapFactory
 */
public abstract class SingleEntryMap {

  public static Map singleEntry(Object key, Object value) {
    return MapFactory.ofEntries(new Map.Entry[] {
      new AbstractMap.SimpleEntry(key, value)
    });
  }
}
