/*
 * Shared base for sections that draw market data from a Record. setRecord2 stores each record and,
 * when resumed, shows or hides the root view according to isMarketDataHidden and passes the record
 * to updateMarketData. onResumeGuarded replays the stored record, so updates received while paused
 * are shown once the section is visible again.
 */
package atws.impact.contractdetails3.sections;

import app.logging.StringUtils;

import app.contracts.SecurityType;

import android.widget.TextView;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Record;

import utils.CommonUtils2;
import utils.PriceUtils;

public abstract class BaseMarketDataFragment<T extends BaseSubscription> extends BaseContractDetailsFragment<T> {

    public Record record;

    public static void setTextIfChanged(TextView textView, CharSequence text) {
        // Skips null views, empty text and unchanged text, so an empty value never clears what is
        // already shown.
        boolean needSet = textView != null
                && StringUtils.isNotEmpty(text)
                && !StringUtils.areEqual(text, textView.getText());
        if (needSet) {
            textView.setText(text);
        }
    }

    @Override
    public final void setRecord2(Record record) {
        this.record = record;

        // The record is kept even when not resumed, so onResumeGuarded can re-apply it.
        if (!isResumed()) {
            return;
        }

        boolean needHideMarketData = isMarketDataHidden();

        BaseUIUtil.setVisible(getRootView(), !needHideMarketData);
        if (needHideMarketData) {
            return;
        }
        updateMarketData(record);
    }

    public abstract void updateMarketData(Record record);

    public abstract boolean isMarketDataHidden();

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // Re-apply the last received record once the view is back
        if (record != null) {
            setRecord2(record);
        }
    }

    /**
     * Returns Double.MAX_VALUE both for an empty string and when the extracted number fails to
     * parse, so "" gives MAX_VALUE rather than zero.
     */
    public double parsePrice(String priceString) {
        if (StringUtils.isEmpty(priceString)) {
            return Double.MAX_VALUE;
        }

        String unitPrice = PriceUtils.extractNumber(priceString);
        try {
            return Double.parseDouble(unitPrice);
        } catch (NumberFormatException e) {
            CommonUtils2.logError("price parse error for string '" + priceString + "'");
            return Double.MAX_VALUE;
        }
    }

    public SecurityType getOrderSide() {
        // Without a record the side is SecurityType.UNKNOWN.
        return record != null ? SecurityType.fromCode(record.getSecType()) : SecurityType.UNKNOWN;
    }

}
