/*
 * Parses each instrument into a triple of its registry record, its overall score and its list of
 * factor scores, kept in array order. Records are found or created through a ComboContract keyed
 * by the conid's string form, and totalCount passes on the base response's total.
 */
package app.webdata;

import app.contracts.ComboContract;

import control.Record;
import control.MarketDataRegistry;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.TripleData;

public class FactorScoresResponse extends InstrumentsResponse {

  /**
   * The initializer runs before the constructor body, so the list is ready when parseInstruments
   * adds to it.
   */
  public final List<TripleData<Record, Double, List<Double>>> scores = new ArrayList<>();

  public FactorScoresResponse(final JSONObject json) throws JSONException {
    super(json);
    parseInstruments();
  }

  @Override
  public void parseInstrument(final JSONObject json, final MarketDataRegistry registry) throws JSONException {
    final int conId = json.getInt("conid");
    final Record record = registry.getOrCreateRecord(new ComboContract(Integer.toString(conId)), null, null);

    // score and factor_scores are required; a missing or non-numeric value throws JSONException
    // and stops the parsing of later instruments.
    final Double score = json.getDouble("score");
    final List<Double> factors = new ArrayList<>();
    final JSONArray factorScores = json.getJSONArray("factor_scores");
    for (int i = 0; i < factorScores.length(); i++) {
      factors.add(factorScores.getDouble(i));
    }
    scores.add(new TripleData<>(record, score, factors));
  }

  public List<TripleData<Record, Double, List<Double>>> getScores() {
    return scores;
  }

  /** The number of matches on the server, as the response's total tells. */
  public int totalCount() {
    return getTotal();
  }
}
