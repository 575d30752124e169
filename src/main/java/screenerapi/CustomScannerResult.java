package screenerapi;

import app.contracts.ComboContract;
import app.webdata.InstrumentsResponse;

import control.MarketDataRegistry;
import control.Record;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of a custom screener run: the contracts that pass its filters, in result order, and the
 * total number of matches on the server.
 */
public class CustomScannerResult extends InstrumentsResponse {

    public final List<Record> records = new ArrayList<>();

    public CustomScannerResult(final JSONObject json) throws JSONException {
        super(json);
        parseInstruments();
    }

    @Override
    public void parseInstrument(final JSONObject json, final MarketDataRegistry registry) throws JSONException {
        final int conId = json.getInt("conid");
        records.add(registry.getOrCreateRecord(new ComboContract(Integer.toString(conId)), null, null));
    }

    public List<Record> records() {
        return Collections.unmodifiableList(records);
    }

    public int totalCount() {
        return getTotal();
    }
}
