/*
 * Holds the immutable id, name and hash of one scanner. parseScanners turns a response's
 * "scanners" array into a read-only list of these descriptors.
 */
package web.request;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The descriptor of an individual scanner.
 */
public class ScannerDescriptor {

  public final String id;
  public final String name;
  public final long hash;

  public ScannerDescriptor(String id, String name, long hash) {
    this.id = id;
    this.name = name;
    this.hash = hash;
  }

  /**
   * Parses JSON into model data objects.
   */
  public static List parseScanners(JSONObject m) throws JSONException {
    List r = new ArrayList();
    // The array is required; if it is missing, getJSONArray throws JSONException.
    JSONArray items = m.getJSONArray("scanners");

    for (int i = 0; i < items.length(); i++) {
      JSONObject f = items.getJSONObject(i);
      String id = f.getString("id");
      String name = f.getString("name");
      // Each entry needs id, name and a numeric hash; one bad entry fails the whole parse, so no
      // partial list is returned.
      long hash = f.getLong("hash");
      r.add(new ScannerDescriptor(id, name, hash));
    }

    // Callers get a read-only view; an empty array gives an empty list.
    return Collections.unmodifiableList(r);
  }

  // <editor-fold defaultstate="collapsed" desc="Getters">
  public long getHash() {
    return hash;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }
  // </editor-fold>
}
