/*
 * Shows a row's unrealized PnL with a label view, and hides both when the value is not usable.
 * Flashing and sign colouring are off; getTextColor instead derives the colour from the entry's
 * display group and the built text. Each time a value is read, getValueText sets the accessibility
 * description, decides visibility for value and label, and reapplies the font style. Selectable
 * rows are hidden without binding.
 */
package atws.shared.ui.table;

import android.view.View;

import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;
import app.model.OrderRow;

import app.resources.ViewIds;

public class UnrealizedPnlColumn extends BaseColumn2 {

    public UnrealizedPnlColumn() {
        super(Integer.MAX_VALUE, 1, ViewIds.unrealized_pnl_text, new String[]{""});
    }

    @Override
    public Integer[] getFields() {
        return new Integer[]{MarketDataField.UNREALIZED_PNL};
    }

    @Override
    public ColumnRenderer createCell(View view) {
        final View extraView = view.findViewById(ViewIds.unrealized_pnl_label);
        return new TableCellBase(view, ViewIds.unrealized_pnl_text, getWidthPercent()) {
            @Override
            public boolean isFlashEnabled() { return false; }

            @Override
            public boolean isSignColorEnabled() { return false; }

            @Override
            public boolean isHighlighted(OrderRow row) {
                return true;
            }

            @Override
            public int getTextColor(ColumnItem item) {
                final MarketDataEntry model = BaseColumn2.getEntry(item);
                return BaseUIUtil.getValueColor(model == null ? null : model.getDisplayGroup(), buildText(item), getContext3());
            }

            @Override
            public String getValueText(MarketDataEntry md) {
                final String text = ((Record) md).getUnrealizedPnl();
                BaseUIUtil.setContentDescriptionByMode(view.findViewById(ViewIds.unrealized_pnl_text), text, "UNRLZ_PNL");
                md.getSourceType();
                final Record record = (Record) md;
                // The value shows only if the record is valid for text and the text is non-empty
                // and does not start with "e:". Unlike the daily PnL cell, no permission is
                // checked, and the label text is left as laid out.
                final int visibility = record.validForText() && StringUtils.isNotEmpty(text) && !text.startsWith("e:") ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                extraView.setVisibility(visibility);
                applyFontStyle(record);
                return text;
            }

            @Override
            public void bindData(ColumnItem candidate) {
                // Selectable rows skip the base binding and only hide both views.
                if (candidate.isSelectable()) {
                    getTextView().setVisibility(View.GONE);
                    extraView.setVisibility(View.GONE);
                } else {
                    super.bindData(candidate);
                }
            }
        };
    }

}
