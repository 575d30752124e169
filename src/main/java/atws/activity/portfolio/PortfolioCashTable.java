/*
 * Defines the cash column of a portfolio table and the cell holder that fills it. The column key
 * defaults to p.cash, and createCashTable uses pp.cash; the column is titled with the symbol
 * string. For each bound PortfolioRow with a position, the holder shows the formatted symbol. When
 * there is a market value, it shows that value in a value-based color, in italics while stale,
 * with a visible caption. Without a value, the text is cleared and the caption hidden.
 */
package atws.activity.portfolio;

import android.graphics.Typeface;
import android.view.View;
import android.widget.TextView;

import atws.app.R;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.ui.table.ColumnRenderer;
import atws.shared.ui.table.TableColumn;
import atws.shared.util.BaseUIUtil;

import app.model.ColumnItem;

import cymerex.CymeRexColumns;

import portfolio.PortfolioRow;
import portfolio.Position;

import resources.StringResources;

import app.logging.StringUtils;

import utils.CommonUtils2;

public class PortfolioCashTable extends TableColumn {

    public PortfolioCashTable() {
        this("p.cash");
    }

    public PortfolioCashTable(String key) {
        super(key, 100, 3, R.id.COLUMN_0, new String[]{StringResources.getString(R.string.SYMBOL)});
    }

    public static PortfolioCashTable createCashTable() {
        return new PortfolioCashTable("pp.cash");
    }

    @Override
    public ColumnRenderer createCell(View view) {
        return new PortfolioCashViewHolder(view, getWidth());
    }

    public static class PortfolioCashViewHolder extends CymeRexColumns.CellHolder {
        public final TextView symbolView;
        public final PrivacyModeTextView marketValueView;
        public final TextView marketValueCaptionView;

        public PortfolioCashViewHolder(View rowView, int width) {
            // Views are looked up once per row view. The symbol and market value views get
            // accessibility ids only when present.
            super(rowView);
            symbolView = (TextView) rowView.findViewById(R.id.SYMBOL);
            if (symbolView != null)
                BaseUIUtil.setAccessibilityId(symbolView, symbolView.getText().toString(), "SYMBOL");
            marketValueView = (PrivacyModeTextView) rowView.findViewById(R.id.MARKET_VALUE);
            if (marketValueView != null)
                BaseUIUtil.setAccessibilityId(marketValueView, marketValueView.getText().toString(), "MARKET_VALUE");
            marketValueCaptionView = (TextView) rowView.findViewById(R.id.MARKET_VALUE_CAPTION);
            BaseUIUtil.setTextWithAccessibilityId(marketValueCaptionView, R.string.MARKET_VALUE, "MARKET_VALUE_CAPTION");
        }

        @Override
        public void bindData(ColumnItem rowView) {
            super.bindData(rowView);
            // Rows that are not a PortfolioRow get only the base binding. A row without a position
            // logs an error and leaves the texts from the last bind in place.
            if (rowView instanceof PortfolioRow) {
                PortfolioRow portfolioRow = (PortfolioRow) rowView;
                Position positionRow = portfolioRow.getPosition();
                if (positionRow == null) {
                    CommonUtils2.logError("no position for row: " + rowView);
                } else {
                    String symbol = BaseUIUtil.formatSymbol(portfolioRow.getSymbol());
                    symbolView.setText(symbol);
                    String value = positionRow.getMarketValue();
                    if (StringUtils.isNotEmpty(value)) {
                        marketValueView.setText(value);
                        // The color is derived from the same market value string that is
                        // displayed.
                        marketValueView.setTextColor(BaseUIUtil.getValueColor(positionRow.getMarketValue(), getContext3()));

                        // Built from the current typeface so only the style changes: italic when
                        // the market value is stale, normal otherwise.
                        Typeface type = Typeface.create(marketValueView.getTypeface(),
                                positionRow.isMarketValueStale() ? Typeface.ITALIC : Typeface.NORMAL);
                        marketValueView.setTypeface(type);
                        marketValueCaptionView.setVisibility(View.VISIBLE);
                    } else {
                        marketValueView.setText("");
                        marketValueCaptionView.setVisibility(View.GONE);
                    }
                }
            }
        }

        @Override
        public String toString() {
            return "PortfolioCashViewHolder[rowType=" + getRowType() + "]";
        }
    }
}
