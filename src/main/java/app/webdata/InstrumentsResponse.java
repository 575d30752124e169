/*
 * Base for responses that may carry an instruments array: parseInstruments walks it in order and
 * passes each element, with the live cache registry, to the subclass's parseInstrument. Subclasses
 * call it from their own constructors after super(json), because the base constructor does not.
 */
package app.webdata;

import control.Control;
import control.MarketDataRegistry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class InstrumentsResponse extends BaseResponse {

  public InstrumentsResponse(final JSONObject json) {
    super(json);
  }

  public abstract void parseInstrument(final JSONObject json, final MarketDataRegistry registry) throws JSONException;

  public void parseInstruments() throws JSONException {
    final MarketDataRegistry registry = Control.getInstance().getLiveCache();
    // optJSONArray gives null when the key is absent or not an array, so nothing is parsed and
    // nothing is thrown.
    final JSONArray instruments = json.optJSONArray("instruments");
    if (instruments != null) {
      for (int i = 0; i < instruments.length(); i++) {
        final JSONObject instrument = instruments.getJSONObject(i);
        parseInstrument(instrument, registry);
      }
    }
  }
}
