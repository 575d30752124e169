/*
 * Shows option market data in a contract details section, following the same bind-then-update
 * pattern as the stock section with a smaller field set. Bid and ask, today's high/low and volume,
 * and IV percentile are written as text, and today's range feeds a single band. The section is
 * hidden for every security type except options and futures options.
 */
package atws.impact.contractdetails3.sections;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import resources.StringResources;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.impact.contractdetails3.components.HighLowTodayBand;

import control.Record;

import org.json.JSONException;

public class MarketOptDataFragment extends BaseMarketDataFragment {
  public static final String TODAY_LABEL = StringResources.getString(R.string.TODAY);

  /**
   * Field set returned by getRowFlags; it corresponds to the Record getters that updateMarketData
   * reads.
   */
  public static final FlagSet COLUMNS = new FlagSet(
      MarketDataField.volume,
      MarketDataField.ask,
      MarketDataField.bid,
      MarketDataField.high,
      MarketDataField.open,
      MarketDataField.low,
      MarketDataField.last,
      MarketDataField.ivPercentile);

  public TextView lowText;
  public TextView highText;
  public TextView volumeTodayText;
  public TextView ivPercentileText;

  public TextView bidText;
  public TextView askText;

  public HighLowTodayBand highLowTodayBand;

  @Override
  public String getFragmentName() {
    return "MarketOptDataFragment";
  }

  @Override
  public FlagSet getRowFlags() {
    return COLUMNS;
  }

  @Override
  public void onViewReady(View view, Bundle bundle) throws JSONException {
    super.onViewReady(view, bundle);
    lowText = view.findViewById(R.id.low);
    highText = view.findViewById(R.id.high);
    ivPercentileText = view.findViewById(R.id.iv_percentile_value);
    volumeTodayText = view.findViewById(R.id.volume_today_value);
    askText = view.findViewById(R.id.ask_value);
    bidText = view.findViewById(R.id.bid_value);

    highLowTodayBand = view.findViewById(R.id.highLow_today);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.contract_details_3_mkt_data_option;
  }

  @Override
  public boolean isMarketDataHidden() {
    SecurityType securityType = getOrderSide();
    // Visible only for OPTION and FUTURES_OPTION; any other type, including null, hides the
    // section.
    return securityType != SecurityType.OPTION && securityType != SecurityType.FUTURES_OPTION;
  }

  @Override
  public void updateMarketData(Record r) {
    String s;
    // Text is replaced only when a non-empty value arrives, so earlier values survive partial
    // records.
    if (StringUtils.isNotEmpty(s = r.getAsk())) {
      askText.setText(s);
    }

    if (StringUtils.isNotEmpty(s = r.getBid())) {
      bidText.setText(s);
    }

    // Double.MAX_VALUE marks a missing high or low for the band.
    double high = Double.MAX_VALUE;
    if (StringUtils.isNotEmpty(s = r.getHigh())) {
      highText.setText(s);
      high = parsePrice(s);
    }

    double low = Double.MAX_VALUE;
    if (StringUtils.isNotEmpty(s = r.getLow())) {
      lowText.setText(s);
      low = parsePrice(s);
    }

    String openStr = r.getOpen();
    String lastStr = r.getLast();
    double open = parsePrice(openStr);
    double last = parsePrice(lastStr);
    String lastLabel = null;
    if (StringUtils.isNotEmpty(lastStr)) {
      lastLabel = StringResources.getFormattedString(R.string.IMPACT_LAST_0, lastStr);
    }

    String openLabel = null;
    if (StringUtils.isNotEmpty(openStr)) {
      openLabel = StringResources.getFormattedString(R.string.IMPACT_OPEN_0, openStr);
    }

    // Same argument layout as the stock section's today band: range, then last and open markers
    // with their labels.
    highLowTodayBand.update(low, high, open, last, last, lastLabel, open, openLabel, false, TODAY_LABEL);

    // Volume here is plain text; unlike the stock section, no volume band is drawn.
    if (StringUtils.isNotEmpty(s = r.getVolume())) {
      volumeTodayText.setText(s);
    }

    if (StringUtils.isNotEmpty(s = r.getIvPercentile())) {
      ivPercentileText.setText(s);
    }
  }
}
