/*
 * Builds the table cells for order rows, each showing a bid size cell, an ask size cell and a
 * middle label whose text and side-bar colours depend on the row. createCell wraps a row view in a
 * holder. The holder's constructor reads the four theme colours once and sets up the three child
 * views to take 33%, 33% and 34% of the row width. bindData then copies a row model's two columns
 * and its label into those views and picks the colours for the middle label.
 */
package app.fenvenia;

import android.content.Context;
import android.view.View;

import app.elvenor.OrderRowModel;
import app.model.ColumnItem;
import app.resources.ColorIds;
import app.resources.ViewIds;
import atws.shared.activity.alrafen.AlraFenBidAskCell;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.CountProvider;
import atws.shared.ui.table.FixedColumnTextView;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

public class AlraFenCellFactory extends TableColumn {

    public static class AlraFenCellHolder
            extends ColumnRenderer {
        /**
         * Background of middleText, so setting its fill colour in bindData recolours the bar
         * behind the middle label.
         */
        public final ColorBarDrawable sideBarDrawable;
        public final AlraFenBidAskCell askCell;
        public final AlraFenBidAskCell bidCell;
        public final FixedColumnTextView middleText;
        /**
         * The four theme colours are resolved once per holder, in the constructor, so bindData
         * does no theme lookups on each bind.
         */
        public final int bidTextColor;
        public final int askTextColor;
        public final int bidBackground;
        public final int askBackground;

        public AlraFenCellHolder(View view) {
            super(view);
            Context context = view.getContext();
            bidTextColor = BaseUIUtil.getThemeColor(context, ColorIds.bid_text);
            bidBackground = BaseUIUtil.getThemeColor(context, ColorIds.bid_background);
            askTextColor = BaseUIUtil.getThemeColor(context, ColorIds.ask_text);
            askBackground = BaseUIUtil.getThemeColor(context, ColorIds.ask_background);
            // The width percentages 33, 33 and 34 add up to 100, so the three cells together fill
            // the row.
            bidCell = (AlraFenBidAskCell) setupColumnView(view, ViewIds.bid_cell, 33);
            bidCell.setTextColor(bidTextColor);
            bidCell.setMainBackgroundColor(bidBackground);
            askCell = (AlraFenBidAskCell) setupColumnView(view, ViewIds.ask_cell, 33);
            askCell.setMainBackgroundColor(askBackground);
            askCell.setTextColor(askTextColor);
            middleText = (FixedColumnTextView) setupColumnView(view, ViewIds.price_cell, 34);
            sideBarDrawable = new ColorBarDrawable(context);
            middleText.setBackgroundDrawable(sideBarDrawable);
        }

        @Override
        public void bindData(ColumnItem dataItem) {
            OrderRowModel row = (OrderRowModel) dataItem;
            bidCell.setSizeInfo(row.getPrimaryColumn());
            askCell.setSizeInfo(row.getSecondaryColumn());
            middleText.setText(row.getLabel());
            int limit = row.getLimit();
            int size = row.getSize();
            int textColor;
            int backgroundColor;
            // The row's size value is compared with each column's index. The primary column is
            // checked first, so if both indexes are equal the bid colours win.
            if (size == row.getPrimaryColumn().getIndex()) {
                textColor = bidTextColor;
                backgroundColor = bidBackground;
            } else if (size == row.getSecondaryColumn().getIndex()) {
                textColor = askTextColor;
                backgroundColor = askBackground;
            } else {
                // When neither side matches, limit and size become the text and fill colors
                // directly. -16777216 and -1 are replaced by the renderer's text colours.
                if (limit == -16777216) {
                    limit = getThemeTextColor();
                }

                textColor = limit;
                // -1 acts as an "unset" marker here, as -16777216 does for limit above.
                if (size == -1) {
                    size = getDefaultCellTextColor();
                }

                backgroundColor = size;
            }

            middleText.setTextColor(textColor);
            sideBarDrawable.setFillColor(backgroundColor);
        }

        /**
         * Looks the child up by id, keeps its current text size as its font size and sets its
         * width share. When the row view is a CountProvider, it also serves as the width source.
         * The result is returned as a plain View, and callers cast it to the subtype they expect.
         */
        public final View setupColumnView(View view, int id, int percentage) {
            FixedColumnTextView cell = view.findViewById(id);
            cell.setFontSize(cell.getTextSize());
            cell.setPercent(percentage);
            if (view instanceof CountProvider) {
                cell.setWidthSource((CountProvider) view);
            }

            return cell;
        }
    }

    @Override
    public ColumnRenderer createCell(View view) {
        // A new holder is made for each row view passed in, so the theme colours are read once per
        // view.
        return new AlraFenCellHolder(view);
    }
}
