/*
 * Shows stock-style market data in a contract details section. getRowFlags hands the base class
 * the field set to request, and onViewReady binds the text views, bands and dividend groups.
 * updateMarketData then fills them from each Record. Missing prices reach the three bands as
 * Double.MAX_VALUE. The dividend rows appear only for stocks that carry both a dividend amount and
 * a frequency. updateMarketData depends on onViewReady having run first, because every view field
 * stays null until it is bound there.
 */
package atws.impact.contractdetails3.sections;

import app.impact.icons.FlagSet;
import app.impact.icons.MarketDataField;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.Group;

import atws.app.R;
import atws.impact.contractdetails3.components.HighLowTodayBand;
import atws.impact.dividends.DividendsActivity;
import atws.shared.util.BaseUIUtil;

import app.contract.selection.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.Record;

import org.json.JSONException;

import utils.NumberUtils;

public class MarketDataFragment extends BaseMarketDataFragment {
  public static final String TODAY_LABEL = StringResources.getString(R.string.TODAY);
  public static final String WEEKS_52_LABEL = StringResources.getString(R.string.IMPACT_WEEKS_52);

  /**
   * Field set returned by getRowFlags; it corresponds to the Record getters that updateMarketData
   * calls, including the dividend pair.
   */
  public static final FlagSet COLUMNS = new FlagSet(
      MarketDataField.high,
      MarketDataField.low,
      MarketDataField.open,
      MarketDataField.last,
      MarketDataField.marketCap,
      MarketDataField.histVolatility,
      MarketDataField.prevClose,
      MarketDataField.volume,
      MarketDataField.high52Week,
      MarketDataField.low52Week,
      MarketDataField.avgVolume,
      MarketDataField.eps,
      MarketDataField.impliedVolatility,
      MarketDataField.pe,
      MarketDataField.dividendFrequency,
      MarketDataField.dividendAmount);

  public TextView lowText;
  public TextView highText;
  public TextView low2Text;
  public TextView high2Text;
  public TextView maxText;
  public TextView marketCapText;
  public TextView histVolatText;
  public TextView epsText;
  public TextView ivText;
  public TextView peText;
  public TextView divYieldText;

  public HighLowTodayBand highLowTodayBand;
  public HighLowTodayBand highLow52WeeksBand;
  public HighLowTodayBand volumeBand;

  public Group dividendGroup;
  public View dividendHistoryView;
  public Group dividendHistoryGroup;

  @Override
  public String getFragmentName() {
    return "MarketDataFragment";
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
    low2Text = view.findViewById(R.id.low2);
    high2Text = view.findViewById(R.id.high2);
    maxText = view.findViewById(R.id.max);
    marketCapText = view.findViewById(R.id.marketCap_value);
    histVolatText = view.findViewById(R.id.histVolat);
    epsText = view.findViewById(R.id.eps);
    ivText = view.findViewById(R.id.iv);
    peText = view.findViewById(R.id.pe);
    dividendGroup = view.findViewById(R.id.dividend_group);
    divYieldText = view.findViewById(R.id.div_yield);
    dividendHistoryGroup = view.findViewById(R.id.dividend_history_group);
    dividendHistoryView = view.findViewById(R.id.dividend_history);
    // The lambda captures the root view so openDividends builds its Intent from that view's
    // context.
    dividendHistoryView.setOnClickListener(v -> openDividends(view, v));

    highLowTodayBand = view.findViewById(R.id.highLow_today);
    highLow52WeeksBand = view.findViewById(R.id.highLow_52weeks);
    volumeBand = view.findViewById(R.id.volume);
  }

  @Override
  public int getLayoutResId() {
    return R.layout.contract_details_3_mkt_data;
  }

  @Override
  public boolean isMarketDataHidden() {
    // Funds hide this section entirely; every other security type keeps it visible.
    SecurityType securityType = getOrderSide();
    return securityType == SecurityType.FUND;
  }

  @Override
  public void updateMarketData(Record r) {
    String s;
    // Each text field is overwritten only when the record carries a non-empty value, so a partial
    // update leaves the previously shown text in place.
    if (StringUtils.isNotEmpty(s = r.getMarketCap())) {
      marketCapText.setText(s);
    }
    if (StringUtils.isNotEmpty(s = r.getHistVolatility())) {
      histVolatText.setText(s);
    }

    // Double.MAX_VALUE marks a missing price for the bands: a record without a high passes
    // MAX_VALUE as the band's upper bound.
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

    // The today band gets the low/high range, with last and open as markers labelled "last"/"open"
    // strings; a null label accompanies a missing value.
    highLowTodayBand.update(low, high, open, last, last, lastLabel, open, openLabel, false, TODAY_LABEL);

    String prevCloseStr = r.getPrevClose();
    double prevClose = parsePrice(prevCloseStr);

    double high52Week = Double.MAX_VALUE;
    if (StringUtils.isNotEmpty(s = r.getHigh52Week())) {
      high2Text.setText(s);
      high52Week = parsePrice(s);
    }

    double low52Week = Double.MAX_VALUE;
    if (StringUtils.isNotEmpty(s = r.getLow52Week())) {
      low2Text.setText(s);
      low52Week = parsePrice(s);
    }

    // The 52-week band spans the 52-week low/high and also receives prevClose, today's high and
    // last. Its remaining marker gets the MAX_VALUE sentinel and null labels.
    highLow52WeeksBand.update(low52Week, high52Week, prevClose, high, last, null, Double.MAX_VALUE, null, false, WEEKS_52_LABEL);

    String volumeStr = r.getVolume();
    String volumeLabel = "";
    String avgVolumeStr;
    // Boxed values so null means missing or unparsable; the volume band and max label are updated
    // only when both are present.
    Double volume = null;
    Double avgVolume = null;

    if (StringUtils.isNotEmpty(volumeStr)) {
      volumeLabel = StringResources.getFormattedString(R.string.IMPACT_VOLUME_0, volumeStr);
      volume = NumberUtils.parseDouble(volumeStr);
    }

    if (StringUtils.isNotEmpty(avgVolumeStr = r.getAvgVolume())) {
      Double avgV = NumberUtils.parseDouble(avgVolumeStr);
      if (avgV != null) {
        // The band ceiling candidate is twice the average, e.g. an average of 1,000,000 becomes
        // 2,000,000.
        avgVolume = 2 * avgV;
      }
    }

    if (volume != null && avgVolume != null) {
      // the band's maximum is the larger of today's volume and twice the average volume
      double maxVolume;
      // Example: volume 1.5M with doubled average 2M gives max 2M, and the max label shows 2M
      // formatted. Volume 3M gives max 3M, and the label keeps the original volume string.
      if (volume < avgVolume) {
        maxVolume = avgVolume;
        volumeStr = NumberUtils.format(avgVolume, null);
      } else {
        maxVolume = volume;
      }
      maxText.setText(volumeStr);
      // The volume band runs from 0 to maxVolume with today's volume as its marker; unused marker
      // slots get MAX_VALUE and null.
      volumeBand.update(0d, maxVolume, 0d, volume, Double.MAX_VALUE, null, Double.MAX_VALUE, null, true, volumeLabel);
    }

    if (StringUtils.isNotEmpty(s = r.getEps())) {
      epsText.setText(s);
    }

    if (StringUtils.isNotEmpty(s = r.getIv())) {
      ivText.setText(s);
    }

    if (StringUtils.isNotEmpty(s = r.getPe())) {
      peText.setText(s);
    }

    String dividendFrequency = r.getDividendFrequency();
    String dividendAmount = r.getDividendAmount();
    // Dividend rows require a stock plus both a frequency and an amount. The history row is
    // additionally gated by AllowedFeatures, and otherwise both groups are hidden.
    if (SecurityType.isStock(getOrderSide())
        && StringUtils.isNotEmpty(dividendFrequency)
        && StringUtils.isNotEmpty(dividendAmount)) {
      divYieldText.setText(dividendAmount + " / " + dividendFrequency);
      dividendGroup.setVisibility(View.VISIBLE);
      BaseUIUtil.setVisibleOrGone(dividendHistoryGroup, AllowedFeatures.isDividendHistoryAllowed());
    } else {
      dividendHistoryGroup.setVisibility(View.GONE);
      dividendGroup.setVisibility(View.GONE);
    }
  }

  /**
   * Forwards the conidExchange string and contract parcelable from this fragment's own arguments
   * to DividendsActivity. requireArguments throws if the fragment has none, and nothing starts
   * while detached from an activity.
   */
  public final void openDividends(View view, View v) {
    String conidExchange = requireArguments().getString("atws.activity.conidExchange");
    ContractSelectedParcelable contract = requireArguments().getParcelable("atws.contractdetails.data");
    Intent i = new Intent(view.getContext(), DividendsActivity.class)
        .putExtra("atws.activity.conidExchange", conidExchange)
        .putExtra("atws.contractdetails.data", contract);
    Activity activity = getActivity();
    if (activity != null) {
      activity.startActivity(i);
    }
  }
}
