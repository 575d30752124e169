/*
 * Shows a Record in the quote header: updateRecord first sets the symbol view to the contract
 * description with the record's spanned label as subtitle, then sets the price block. The block is
 * visible only when the record's last price is non-empty, and the base RecordTextUpdater then
 * fills the last-price, change and change-percent views named by the get*Views overrides.
 */
package app.fenvano;

import app.logging.StringUtils;

import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.RecordTextUpdater;
import atws.shared.util.BaseUIUtil;

import app.contracts.ContractDescription2;

import control.Record;

import java.util.List;

/**
 * Binding to the Quote Details header: symbol, last price and change views.
 */
public class QuoteDetailsHeaderHolder extends RecordTextUpdater {

	public final TextView symbolView;
	public final TextView lastPriceView;
	public final TextView changePriceView;
	public final TextView changePercentView;
	public final View pricesContainer;

	public QuoteDetailsHeaderHolder(View rootView) {
		super(rootView);
		// requireViewById throws if an id is missing, so the layout must contain all five views.
		symbolView = rootView.requireViewById(R.id.symbol);
		pricesContainer = rootView.requireViewById(R.id.pricesContainer);
		lastPriceView = rootView.requireViewById(R.id.last_price);
		changePriceView = rootView.requireViewById(R.id.change_price);
		changePercentView = rootView.requireViewById(R.id.change_percent);
	}

	@Override
	public void updateRecord(Record rec) {
		bindSymbol(rec);
		bindPricesContainer(rec);
	}

	public final void bindPricesContainer(Record rec) {
		boolean mostRecentPriceAvailable = StringUtils.isNotEmpty(rec.getLastPrice());
		BaseUIUtil.setVisibleOrGone(pricesContainer, mostRecentPriceAvailable);
		// Runs whether or not the block is shown.
		super.updateRecord(rec);
	}

	public final void bindSymbol(Record rec) {
		String title = ContractDescription2.describeRecord(rec);
		CharSequence subTitle = BaseUIUtil.buildRecordLabelWithSpans(symbolView.getContext(), rec);
		symbolView.setText(BaseUIUtil.buildSubtitleSpan(title, subTitle));
	}

	@Override
	public TextView getStatusView() {
		// The last price view also serves as the status view.
		return lastPriceView;
	}

	@Override
	public List<TextView> getValueViews() {
		return toNonNullList(lastPriceView);
	}

	@Override
	public List<TextView> getPrimaryViews() {
		return toNonNullList(changePriceView);
	}

	@Override
	public List<TextView> getSecondaryViews() {
		return toNonNullList(changePercentView);
	}

	@Override
	public String getLogTag() {
		return "QuoteDetailsHeaderHolder";
	}
}
