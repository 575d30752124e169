/*
 * Turns each entry of the instruments array into a market data record: the base class calls
 * parseInstrument, which finds or creates a record keyed by a ComboContract built from the integer
 * conid as a string. Records stay in array order.
 */
package app.webdata;

import app.contracts.ComboContract;

import control.MarketDataRegistry;
import control.Record;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ConIdListResponse extends InstrumentsResponse {

  /**
   * The initializer runs before the constructor body, so the list exists when parseInstruments
   * fills it.
   */
  public final List<Record> records = new ArrayList<>();

  public ConIdListResponse(final JSONObject json) throws JSONException {
    super(json);
    parseInstruments();
  }

  @Override public void parseInstrument(
      final JSONObject json,
      final MarketDataRegistry registry) throws JSONException {
    final int conId = json.getInt("conid");
    final Record record = registry.getOrCreateRecord(new ComboContract(Integer.toString(conId)), null, null);
    records.add(record);
  }

  public List<Record> getRecords() {
    return records;
  }
}
