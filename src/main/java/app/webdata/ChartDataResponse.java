/*
 * Parses a chart response: the metric, count and filtered arrays become lists, "expires" becomes a
 * Date, and the optional chart bounds are read and then widened to the ends of the metric list.
 * hasChart is true only when both bounds exist and there is at least one metric. Equality covers
 * every parsed field plus the base json and total.
 */
package app.webdata;

import utils.JsonUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChartDataResponse extends BaseResponse {

  public final List<Double> metrics;
  public final List<Integer> counts;
  public final List<Integer> filteredCounts;
  public final Integer filteredTotal;
  public final Double chartEnd;
  public final Double chartStart;
  public final Date expiry;

  public ChartDataResponse(final JSONObject json) throws JSONException {
    super(json);

    final Double cStart = JsonUtils.getDoubleOrNull(json, "chart_start");
    final Double cEnd = JsonUtils.getDoubleOrNull(json, "chart_end");
    // "expires" is in seconds since the epoch and is read as an int, then scaled to milliseconds,
    // so 1000 becomes a Date at 1,000,000 ms.
    expiry = new Date(TimeUnit.SECONDS.toMillis(json.getInt("expires")));
    // The metric, count and filtered arrays are required; a missing one throws JSONException and
    // the response is not built.
    metrics = parseDoubles(json.getJSONArray("metric"));
    counts = parseInts(json.getJSONArray("count"));
    filteredCounts = parseInts(json.getJSONArray("filtered"));
    filteredTotal = JsonUtils.getIntOrNull(json, "filtered_total");

    // These are nullable.
    // But when not null they are widened to cover the metric range.
    if (!metrics.isEmpty()) {
      // The first and last metrics are taken as the range ends, so the widening covers every
      // metric only when they are in ascending order; a start of 5 with a first metric of 3 gives
      // chartStart 3.
      final Double firstMetric = metrics.get(0);
      if (cStart != null && firstMetric < cStart) chartStart = firstMetric;
      else chartStart = cStart;
      final Double lastMetric = metrics.get(metrics.size() - 1);
      // An end of 8 with a last metric of 10 gives chartEnd 10; a null bound stays null even when
      // there are metrics.
      if (cEnd != null && cEnd < lastMetric) chartEnd = lastMetric;
      else chartEnd = cEnd;
    } else {
      chartEnd = cEnd;
      chartStart = cStart;
    }
  }

  /**
   * An element that is not numeric throws JSONException; an empty array gives an empty list.
   */
  public static List<Double> parseDoubles(final JSONArray data) throws JSONException {
    final List<Double> result = new ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      result.add(data.getDouble(i));
    }
    return result;
  }

  /**
   * Each element goes through JSONArray.getInt, so a non-numeric element throws JSONException; an
   * empty array gives an empty list.
   */
  public static List<Integer> parseInts(final JSONArray data) throws JSONException {
    final List<Integer> result = new ArrayList<>();
    for (int i = 0; i < data.length(); i++) {
      result.add(data.getInt(i));
    }
    return result;
  }

  public Double getChartEnd() {
    return chartEnd;
  }

  public Double getChartStart() {
    return chartStart;
  }

  public List<Integer> getCounts() {
    return counts;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    if (!super.equals(o)) return false;
    final ChartDataResponse that = (ChartDataResponse) o;
    return Objects.equals(chartStart, that.chartStart) &&
        Objects.equals(chartEnd, that.chartEnd) &&
        Objects.equals(expiry, that.expiry) &&
        Objects.equals(metrics, that.metrics) &&
        Objects.equals(counts, that.counts) &&
        Objects.equals(filteredCounts, that.filteredCounts) &&
        Objects.equals(filteredTotal, that.filteredTotal);
  }

  public Date getExpiry() {
    return expiry;
  }

  public List<Integer> getFilteredCounts() {
    return filteredCounts;
  }

  public Integer getFilteredTotal() {
    return filteredTotal;
  }

  @Override
  public int hashCode() {
    return Objects.hash(
        super.hashCode(),
        chartStart,
        chartEnd,
        expiry,
        metrics,
        counts,
        filteredCounts,
        filteredTotal);
  }

  public boolean hasChart() {
    return chartStart != null && chartEnd != null && !metrics.isEmpty();
  }

  public List<Double> getMetrics() {
    return metrics;
  }
}
