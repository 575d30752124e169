/*
 * Binds the expanded quote-detail row. After the base row holder has bound the chart and bid/ask
 * text, it fills a primary and a secondary pair of value views with titles. For quote-layout
 * records, the primary pair shows bid and ask and the secondary pair shows high and low. For other
 * records, the primary pair shows high and low and the secondary pair shows detail chosen by
 * security type. The four numeric views are linked as adjustable views, and prices are
 * decimal-padded using a RecordItem built from the record.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import app.contracts.SecurityType;
import control.Record;
import app.model.ColumnItem;
import app.resources.ColorIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import resources.StringResources;
import app.logging.StringUtils;

public class QuoteDetailRowHolder extends TableRowHolder {
    /**
     * Left value of the primary line: bid in the quote layout, high in the other layout.
     */
    public final AdjustableTextView bidPrimary;
    /**
     * Right value of the primary line: ask in the quote layout, low in the other layout.
     */
    public final AdjustableTextView askPrimary;
    /**
     * Left value of the secondary line: high in the quote layout, otherwise the type-specific
     * detail.
     */
    public final AdjustableTextView bidSecondary;
    public final AdjustableTextView askSecondary;
    public final TextView titleView;
    public final TextView subtitleView;

    public QuoteDetailRowHolder(View view) {
        this(view, false);
    }

    public QuoteDetailRowHolder(View view, boolean hideExtras) {
        super(view, hideExtras);
        AdjustableTextView[] numbers = new AdjustableTextView[4];
        // requireViewById throws IllegalArgumentException when the id is missing, so the layout
        // must contain all six views.
        this.bidPrimary = (AdjustableTextView) view.requireViewById(ViewIds.primary_value_left);
        numbers[0] = bidPrimary;
        this.askPrimary = (AdjustableTextView) view.requireViewById(ViewIds.primary_value_right);
        numbers[1] = askPrimary;
        this.bidSecondary = (AdjustableTextView) view.requireViewById(ViewIds.secondary_value_left);
        numbers[2] = bidSecondary;
        this.askSecondary = (AdjustableTextView) view.requireViewById(ViewIds.secondary_value_right);
        numbers[3] = askSecondary;
        this.titleView = (TextView) view.requireViewById(ViewIds.primary_title);
        this.subtitleView = (TextView) view.requireViewById(ViewIds.secondary_title);


        // The array order is left primary, right primary, left secondary, right secondary.
        BaseUIUtil.linkAdjustableViews(view, numbers);
    }

    @Override
    public void bindData(ColumnItem row) {
        // The base binding runs first, so the chart, bid/ask row and info panel are current before
        // this class writes its own views.
        super.bindData(row);
        ExpanderChartCell cell = (ExpanderChartCell) row.getRowData();

        if (cell != null) {
            Record record = cell.getRecord();
            String conid = record.getConidEx();
            boolean forOrder = false;
            // forOrder is passed as false, so the mode is computed for display and not for an
            // order.
            int mode = BaseUIUtil.getMktDataShowModeForRecord(record, conid, forOrder);
            // mode 6 is shown with the themed no-data color
            int grey = mode == 6 ? BaseUIUtil.getThemeColor(getContext3(), ColorIds.no_data_text_color) : getThemeTextColor();

            // The layout flag decides which pair shows high and low, and whether type details are
            // shown at all.
            if (record.isQuoteLayout()) {
                bindPrimaryValues(record);
                bindRow(row, grey, subtitleView, bidSecondary, askSecondary);
            } else {
                bindRow(row, grey, titleView, bidPrimary, askPrimary);
                bindTypeDetails(record);
            }
        } else {
            // With no cell, the four values are cleared but the title and subtitle keep their
            // previous text.
            bidPrimary.setText("");
            askPrimary.setText("");
            bidSecondary.setText("");
            askSecondary.setText("");
        }
    }

    public final void bindPrimaryValues(Record r) {
        // The title takes a string resource id, not a String.
        titleView.setText(StringIds.quote_title);

        bidPrimary.setText(r.getBid());
        askPrimary.setText(r.getAsk());
        // Both primary values are reset to the theme text colour, because bindRow may have greyed
        // these views in the other layout.
        bidPrimary.setTextColor(getThemeTextColor());
        askPrimary.setTextColor(getThemeTextColor());
    }

    public final void bindTypeDetails(Record record) {
        SecurityType type = SecurityType.fromCode(record.getSecType());
        // Called on the secondary left view before any branch chooses its text.
        bidSecondary.onValueSelected(0);

        if (type == SecurityType.FUTURE) {
            // The futures subtitle joins two localized labels with a slash.
            String subtitle = StringResources.getString(StringIds.futures_detail) + "/" + StringResources.getString(StringIds.price_detail);
            subtitleView.setText(subtitle);

            bidSecondary.setText(record.getFuturesDetail());
            IndexedItem item = new RecordItem(record);
            String valueLeg1 = record.getSecondaryPrice();
            // The padding is computed from the same secondary price that is then set as the text,
            // so the decimals line up with other rows.
            ColumnDrawHelper.applyDecimalPadding(item, askSecondary, valueLeg1);
            askSecondary.setText(record.getSecondaryPrice());
        } else if (type == SecurityType.OPTION || type == SecurityType.FUTURES_OPTION) {
            subtitleView.setText(StringIds.greeks);
            // Each greek is written only when it is non-empty; otherwise that view keeps whatever
            // text it already had.
            if (StringUtils.isNotEmpty(record.getDelta())) {
                bidSecondary.setText("\u03B4 " + record.getDelta());
            }
            if (StringUtils.isNotEmpty(record.getGamma())) {
                askSecondary.setText("\u03B3 " + record.getGamma());
            }
        } else if (type == SecurityType.WARRANT || type == SecurityType.IOPTION) {
            subtitleView.setText(StringIds.warrant_detail);
            bidSecondary.setText(record.getWarrantDetail());
            askSecondary.setText("");
        } else if (type == SecurityType.COMMODITY || type == SecurityType.FOREX) {
            subtitleView.setText(StringIds.price_detail);
            IndexedItem item = new RecordItem(record);
            String text = record.getSecondaryPrice();
            ColumnDrawHelper.applyDecimalPadding(item, bidSecondary, text);
            bidSecondary.setText(text);
            askSecondary.setText("");
        } else if (type == SecurityType.BOND || type == SecurityType.BILL) {
            subtitleView.setText(StringIds.bond_detail);
            bidSecondary.setText(record.getBondDetail());
            askSecondary.setText("");
        } else if (type == SecurityType.UNKNOWN) {
            // For an unknown type, all three views are cleared.
            subtitleView.setText("");
            bidSecondary.setText("");
            askSecondary.setText("");
        } else {
            subtitleView.setText(StringIds.default_detail);
            bidSecondary.setText(record.getDefaultDetail());
            askSecondary.setText(record.getDefaultSecondaryDetail());
        }
        // Both secondary colours are reset after every branch, undoing the grey that bindRow may
        // have set in the quote layout.
        bidSecondary.setTextColor(getThemeTextColor());
        askSecondary.setTextColor(getThemeTextColor());
    }

    /**
     * Callers must pass a row whose data is a non-null ExpanderChartCell; bindData calls this only
     * in that case.
     */
    public final void bindRow(ColumnItem row, int grey, TextView title, TextView bidValue, TextView askValue) {
        title.setText(StringIds.high_low);
        ExpanderChartCell cell = (ExpanderChartCell) row.getRowData();
        Record record = cell.getRecord();
        IndexedItem item = new RecordItem(record);
        {
            // Padding is applied before setText, so each value is laid out with its padding
            // already in place.
            ColumnDrawHelper.applyDecimalPadding(item, bidValue, record.getHigh());
            ColumnDrawHelper.applyDecimalPadding(item, askValue, record.getLow());
        }
        // grey is either the no-data colour or the theme text colour, as chosen in bindData.
        bidValue.setTextColor(grey);
        bidValue.setText(record.getHigh());
        askValue.setTextColor(grey);
        askValue.setText(record.getLow());
    }

    /**
     * Adapts a Record to IndexedItem so that the record's sort index can drive decimal padding.
     */
    public static class RecordItem implements IndexedItem {

        public final Record record;

        public RecordItem(Record record) {
            this.record = record;
        }

        @Override
        public int getSortKey() {
            return record.getSortIndex();
        }
    }
}
