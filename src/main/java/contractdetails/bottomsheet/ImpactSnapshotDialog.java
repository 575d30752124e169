/*
 * Shows a bid/ask snapshot dialog for an order rule. It reuses the base snapshot dialog's
 * subscription and views, and replaces the layout, the title and the bid/ask text. The constructor
 * reads the trading currency from the bundle and sets the toggle to request a new snapshot. The
 * three price formatters put a currency prefix in front of the first value, but only in
 * left-to-right layouts. The separator's visibility follows the exchange mode that the base class
 * reports.
 */
package contractdetails.bottomsheet;

import resources.StringResources;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import app.quoteinfo.ui.SnapshotDialog;

import atws.app.R;
import atws.shared.activity.orders.OrderUtils;
import atws.shared.util.BaseUIUtil;

import control.Record;

import app.logging.StringUtils;

public class ImpactSnapshotDialog extends SnapshotDialog {

    public final String currency;
    public final View separatorView;

    public ImpactSnapshotDialog(Activity activity, Bundle bundle) {
        super(activity, bundle);

        Bundle params = bundle;
        // The bundle returns null when this key is absent. Every formatter passes the value to the
        // currency prefix lookup as it is.
        currency = params.getString("atws.order.rule.trading.currency");

        // A view holds a single click listener, so this replaces any listener already on the
        // toggle. A tap then only requests a new snapshot.
        getToggleView().setOnClickListener(this::onToggleClicked);
        // The view is looked up after the base constructor has built the content.
        // onExchangesUpdated shows or hides it.
        separatorView = getContentView().findViewById(R.id.bid_ask_separator);
    }

    private void onToggleClicked(View view) {
        subscribeSnapshot();
    }

    public static Dialog create7(Activity activity, Bundle params) {
        return new ImpactSnapshotDialog(activity, params);
    }

    @Override
    public CharSequence formatAskLine(boolean showValues, String bidSize, String ask, Record record) {
        // When values are hidden the line is an empty string, never null.
        if (!showValues) {
            return "";
        }
        if (!BaseUIUtil.isRtlLayout()) {
            // Left-to-right text reads "<prefix><bidSize> x <ask>". The prefix lookup is told
            // whether the record has a non-empty price currency.
            return String.format("%s x %s",
                    StringUtils.notNull(OrderUtils.getCurrencyPrefix(currency, !StringUtils.isEmpty(record.getPriceCurrency()))) + StringUtils.notNull(bidSize),
                    StringUtils.notNull(ask));
        } else {
            // Right-to-left text reverses the two values, leaves out the currency prefix and wraps
            // the result for bidirectional display.
            return BaseUIUtil.wrapWithBidi(String.format("%s x %s",
                    StringUtils.notNull(ask),
                    StringUtils.notNull(bidSize)));
        }
    }

    @Override
    public CharSequence formatBidLine(boolean showValues, String bid, String askSize, Record record) {
        if (!showValues) {
            return "";
        }

        if (!BaseUIUtil.isRtlLayout()) {
            return String.format("%s x %s",
                    StringUtils.notNull(OrderUtils.getCurrencyPrefix(currency, !StringUtils.isEmpty(record.getPriceCurrency())))
                            + StringUtils.notNull(askSize),
                    StringUtils.notNull(bid));
        } else {
            return BaseUIUtil.wrapWithBidi(String.format("%s x %s",
                    StringUtils.notNull(bid),
                    StringUtils.notNull(askSize)));
        }
    }

    @Override
    public View createView() {
        return getLayoutInflater().inflate(R.layout.impact_vendor_rule_market_data, null);
    }

    @Override
    public void onExchangesUpdated(boolean ecnMode, boolean spinnerVisible) {
        super.onExchangesUpdated(ecnMode, spinnerVisible);
        // The base handling runs first. The separator then shows only in ECN mode.
        BaseUIUtil.setVisibleOrGone(separatorView, ecnMode);
    }

    @Override
    public void updateSymbol(TextView symbolRenderer) {
        // The title resource is formatted with the record's symbol, which is wrapped so that
        // right-to-left text shows it correctly.
        CharSequence symbolTitle = StringResources.formatString(R.string.IMPACT_SNAPSHOT_DIALOG_TITLE, BaseUIUtil.wrapWithBidi(getRecord().getSymbol()));
        symbolRenderer.setText(symbolTitle);
    }

    @Override
    public void updateHeader(Record record) {
        String bid = record.getBid();
        String ask = record.getAsk();

        CharSequence bidAskRepresentation;

        // One side is enough to build the text, and a missing side prints as empty. For example,
        // bid "10.5" with no ask gives "<prefix>10.5 x " left to right.
        if (StringUtils.isNotEmpty(bid) || StringUtils.isNotEmpty(ask)) {
            if (!BaseUIUtil.isRtlLayout()) {
                bidAskRepresentation = String.format("%s x %s",
                        StringUtils.notNull(OrderUtils.getCurrencyPrefix(currency, !StringUtils.isEmpty(record.getPriceCurrency())))
                                + StringUtils.notNull(bid),
                        StringUtils.notNull(ask));
            } else {
                bidAskRepresentation = BaseUIUtil.wrapWithBidi(String.format("%s x %s",
                        StringUtils.notNull(ask),
                        StringUtils.notNull(bid)));
            }
        } else {
            // With both sides empty the view is set to empty text, so it does not keep the
            // previous prices.
            bidAskRepresentation = "";
        }

        // The bid/ask text goes into the base dialog's last-price view.
        getLastPriceView().setText(bidAskRepresentation);
    }

}
