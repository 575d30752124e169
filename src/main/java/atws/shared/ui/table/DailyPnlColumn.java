/*
 * Shows a row's daily PnL value with a label next to it, and hides both unless the value is
 * usable. The cell from createCell turns off flashing and sign colouring and instead colours the
 * text from the entry's display group and the built text. Each time a value is read, getValueText
 * also sets the accessibility description, decides visibility and reapplies the font style.
 * Selectable rows skip binding and hide both views.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import app.logging.StringUtils;

import control.Control;
import control.MarketDataEntry;
import control.Record;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;
import app.model.OrderRow;

import app.resources.StringIds;
import app.resources.ViewIds;

public class DailyPnlColumn extends BaseColumn2 {

    public DailyPnlColumn() {
        super(Integer.MAX_VALUE, 1, ViewIds.daily_pnl_text, new String[]{""});
    }

    @Override
    public Integer[] getFields() {
        return new Integer[]{MarketDataField.DAILY_PNL};
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // The label view is captured once per cell and toggled together with the value, so the two
        // never show apart.
        final TextView extraView = (TextView) view.findViewById(ViewIds.daily_pnl_label);
        return new TableCellBase(view, ViewIds.daily_pnl_text, getWidthPercent()) {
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
                final Record model = (Record)md;
                final String text = model.getDailyPnl();
                BaseUIUtil.setContentDescriptionByMode(view.findViewById(ViewIds.daily_pnl_text), text, "DAILY_PNL");

                // The value shows only when the record is valid for text, the text is non-empty,
                // does not start with "e:", and the auth store allows daily PnL. Otherwise both
                // views become GONE, so an empty value also hides the label.
                final boolean active = model.validForText() && StringUtils.isNotEmpty(text) && !text.startsWith("e:")
                        && Control.getInstance().getAuthStore().isDailyPnlAllowed();
                final int visibility = active ? View.VISIBLE : View.GONE;
                getTextView().setVisibility(visibility);
                extraView.setText(StringIds.daily_pnl_label);
                extraView.setVisibility(visibility);
                applyFontStyle(model);
                return text;
            }

            @Override
            public void bindData(ColumnItem candidate) {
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
