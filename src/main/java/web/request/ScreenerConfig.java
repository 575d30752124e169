/*
 * Parses a saved screener's JSON into final fields. name, selector and locations are required, and
 * scanner, filters and factors are optional. Each list is wrapped read-only. The get* methods
 * return the raw lists, while the record-style accessors return typed views of the same lists.
 */
package web.request;

import app.logging.StringUtils;
import app.webdata.AssetClassId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import selvetro.Factor;
import selvetro.Filter;
import selvetro.LocationKey;

import utils.JsonUtils;

/**
 * Screener configuration parsed from JSON.
 */
public class ScreenerConfig {

  public final String name;
  public final AssetClassId selector;
  public final List locations;
  public final String scanner;
  public final List filters;
  public final List factors;

  public ScreenerConfig(JSONObject m) throws JSONException {
    name = m.getString("name");
    selector = new AssetClassId(m.getString("selector"));
    List l = new ArrayList();
    // Each location string becomes a LocationKey; a missing "locations" array throws
    // JSONException.
    JSONArray a = m.getJSONArray("locations");

    for (int i = 0; i < a.length(); i++) {
      l.add(new LocationKey(a.getString(i)));
    }

    locations = Collections.unmodifiableList(l);
    scanner = JsonUtils.optStringOrNull(m, "scanner");
    l = new ArrayList();
    // optJSONArray returns null for a missing or non-array value, so that case gives an empty
    // filter list.
    a = m.optJSONArray("filters");

    if (a != null) {
      for (int i = 0; i < a.length(); i++) {
        JSONObject f = a.getJSONObject(i);
        String code = JsonUtils.optStringOrNull(f, "code");
        String value = JsonUtils.optStringOrNull(f, "value");

        // A filter is kept only when both code and value are non-empty; for example, {"code":"x"}
        // is skipped without an error.
        if (StringUtils.isNotEmpty(code) && StringUtils.isNotEmpty(value)) {
          l.add(new Filter.ValueFilter(code, value));
        }
      }
    }

    filters = Collections.unmodifiableList(l);
    l = new ArrayList();
    a = m.optJSONArray("factors");

    if (a != null) {
      for (int i = 0; i < a.length(); i++) {
        JSONObject f = a.getJSONObject(i);
        // Factors are strict, unlike filters: each needs an id and an integer weight, or the
        // constructor throws.
        l.add(new Factor.WeightedFactor(f.getString("id"), f.getInt("weight")));
      }
    }

    factors = Collections.unmodifiableList(l);
  }

  // <editor-fold defaultstate="collapsed" desc="Getters">
  public List getFactors() {
    return factors;
  }

  public List getFilters() {
    return filters;
  }

  public List getLocations() {
    return locations;
  }

  public String getName() {
    return name;
  }

  public String getScanner() {
    return scanner;
  }

  public AssetClassId getSelector() {
    return selector;
  }
  // </editor-fold>

  public String name() {
    return name;
  }

  public AssetClassId selector() {
    return selector;
  }

  public List<LocationKey> locations() {
    // The unchecked casts hold because the constructor adds only LocationKey, ValueFilter and
    // WeightedFactor elements to these lists.
    return (List<LocationKey>) locations;
  }

  public List<Filter.ValueFilter> filters() {
    return (List<Filter.ValueFilter>) filters;
  }

  public List<Factor.WeightedFactor> factors() {
    return (List<Factor.WeightedFactor>) factors;
  }

  /**
   * The scanner of a saved screener is the column its results are sorted by.
   */
  public String sortColumn() {
    return scanner;
  }
}
