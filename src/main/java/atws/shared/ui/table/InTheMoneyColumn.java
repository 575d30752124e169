/*
 * Column for the in-the-money value of a Record, shown as text and tinted with the theme's
 * in-the-money color whenever that text is non-empty. createHolder builds a TableCellBase whose
 * getValueText formats the value and also sets the view's content description. Its update runs the
 * base update first, then applies decimal padding and chooses the color.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

import control.MarketDataEntry;
import control.Record;

import align.Alignment;

import app.impact.icons.MarketDataField;

import app.model.ColumnItem;

import resources.StringResources;

import resources.AttrIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import app.logging.StringUtils;

public class InTheMoneyColumn extends BaseColumn2 {

    public static TableColumn createInTheMoneyColumn() {
        return TableColumn.withDefaults(new InTheMoneyColumn(BaseColumn2.DEFAULT_WEIGHT), Alignment.DEFAULT);
    }

    public InTheMoneyColumn(int width) {
        super("q.in.the.money",
            width,
            5,
            ViewIds.value_cell,
                new String[]{StringResources.getString(StringIds.in_the_money_short)});
    }

    @Override
    public String getHeaderText() {
        return StringResources.getString(StringIds.in_the_money);
    }

    @Override public Integer[] getFieldIds() {
        return new Integer[] {MarketDataField.tag87};
    }

    @Override public String formatValue(MarketDataEntry entry) {
        // The entry is cast to Record, so any other MarketDataEntry type fails here.
        return BaseUIUtil.doubleToStringOrNull(((Record) entry).getInTheMoney());
    }

    @Override
    public ColumnRenderer createHolder(View view) {
        int id = getCellViewId();
        // The color is resolved once per holder from the cell view's theme and then reused on
        // every update.
        int inTheMoneyColor = BaseUIUtil.getThemeColor(((TextView) view.findViewById(id)).getContext(), AttrIds.in_the_money_color);

        return new TableCellBase(view, id, getGravity()) {
            @Override
            public String getValueText(MarketDataEntry e) {
                String valueText = InTheMoneyColumn.this.formatValue(e);
                BaseUIUtil.setContentDescriptionByMode(view, valueText, "IN_THE_MONEY_COLUMN");
                return valueText;
            }

            @Override
            public void update(ColumnItem r, int visibleRowPosition) {
                super.update(r, visibleRowPosition);
                ColumnDrawHelper.applyDecimalPadding(BaseCell.getIndexedItem(r), getTextView(), getCellText(r));
                MarketDataEntry item = BaseColumn2.getEntry(r);

                // Missing or empty text applies color 0, so a cell that has lost its value also
                // drops the tint.
                if ((item != null) && StringUtils.isNotEmpty(this.getValueText(item))) {
                    this.applyColor(inTheMoneyColor);
                } else {
                    this.applyColor(0);
                }
            }
        };
    }
}
