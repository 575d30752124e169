/*
 * Provides a column base whose ColoredCellBase fills a symbol cell from an order row. bindValue
 * acts only on non-selectable OrderRow items. It sizes the title font from two dimension
 * resources, picking one by whether the row is editable and colouring is enabled, then resets the
 * left margin and typeface and sets the line limit and extra-view visibility. Next it sets the
 * symbol text, colour and label, and finally calls applyTextStyle. applyTextStyle sets the title
 * view's text to the row's description converted from HTML and, outside the impact app type, its
 * direction, alignment and trend colour.
 */
package atws.shared.ui.table;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import control.AppType;

import app.model.ColumnItem;
import app.model.OrderRow;

import app.quote.QuotePersistentItem;

import app.resources.DimenRes;

import resources.StringResources;

import app.logging.StringUtils;

import utils.HtmlToText;

public abstract class ColoredColumnBase extends TableColumn {

    /**
     * Both are read from dimension resources at class load; bindValue passes negativeColor as the
     * font size for editable rows with colouring enabled and positiveColor for all other rows.
     */
    public static final int positiveColor = StringResources.getDimension(DimenRes.symbolTextSize);
    public static final int negativeColor = StringResources.getDimension(DimenRes.symbolTextSizeExpanded);

    public static int getNegativeColor() {
        return negativeColor;
    }

    public static int getPositiveColor() {
        return positiveColor;
    }

    public abstract static class ColoredCellBase extends ColumnHeaderBase {

        /**
         * When false, editable rows also get the positiveColor font size.
         */
        public boolean colorizeEnabled = true;

        public ColoredCellBase(final View v) {
            // Uses a base background alpha of 95.
            this(v, 95);
        }

        public ColoredCellBase(final View v, final int baseBgAlpha) {
            super(v, baseBgAlpha);
        }

        public ColoredCellBase(final View v, final int baseBgAlpha, final boolean colorizeEnabled) {
            this(v, baseBgAlpha);
            this.colorizeEnabled = colorizeEnabled;
        }

        @Override
        public void bindValue(ColumnItem item) {
            // Returns early for anything that is not an OrderRow and for selectable rows, leaving
            // the cell as it was.
            if (!(item instanceof OrderRow) || item.isSelectable()) {
                return;
            }
            // Editable rows get up to 100 lines and a hidden extra view; other rows get one line
            // and a visible extra view.
            boolean pnlRow = item.isEditable();
            TextView symbolTextView = getTitleView();
            if (symbolTextView instanceof FixedColumnTextView) {
                ((FixedColumnTextView) symbolTextView).setFontSize(pnlRow && colorizeEnabled ? ColoredColumnBase.getNegativeColor() : ColoredColumnBase.getPositiveColor());
            }
            ViewGroup.LayoutParams layoutParams = symbolTextView.getLayoutParams();
            if (layoutParams instanceof RelativeLayout.LayoutParams) {
                ((RelativeLayout.LayoutParams) layoutParams)
                        .leftMargin = 0;
            }

            symbolTextView.setTypeface(symbolTextView.getTypeface(), Typeface.NORMAL);
            symbolTextView.setMaxLines(pnlRow ? 100 : 1);
            setExtraVisibility(pnlRow ? View.GONE : View.VISIBLE);

            final OrderRow row = (OrderRow) item;
            setSymbolText(buildText(row));
            setSymbolColor(getDefaultColor());
            // getPosition is used without a null check, so each non-selectable OrderRow bound here
            // needs a position.
            final QuotePersistentItem iad = row.getPosition();
            // Event-trading positions show an empty label.
            if (!iad.isEventTrading()) {
                setLabelText(iad.getLabel(getContext()));
            } else {
                setLabelText("");
            }
            // Runs last, so the text it sets on the title view replaces whatever that view held
            // before.
            applyTextStyle(row);
        }

        /** Shows the price indicator (a drawable id, 0 for none) after the symbol. */
        public void setIndicator(int priceIndicator) {
            getTitleView().setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, priceIndicator, 0);
        }

        /**
         * Starts from the local symbol, taken as an empty string when null. For editable rows it
         * appends a space and the position's extra description if that is not empty. Example:
         * symbol "ABC" with description "X" gives "ABC X", while an empty description leaves
         * "ABC".
         */
        public CharSequence buildText(OrderRow row) {
            final CharSequence s = StringUtils.notNull(row.getLocalSymbol(false));
            final StringBuilder ssb = new StringBuilder(s);
            if (row.isEditable()) {
                String desc = row.getPosition().getExtraDescription();
                if (!StringUtils.isEmpty(desc)) {
                    ssb.append(" ");
                    ssb.append(StringUtils.isEmpty(desc) ? "" : desc);
                }
            }
            return ssb.toString();

        }


        public void applyTextStyle(OrderRow row) {
            final TextView symbolTextView = getTitleView();
            symbolTextView.setMaxLines(row.isEditable() ? 100 : 1);
            String html = HtmlToText.htmlToText(StringUtils.notNull(row.getDescription()));
            // Outside the impact app type the view is forced left-to-right, aligned to the view
            // start and coloured by the position's trend; in impact only the text is set.
            if (!AppType.impact()) {
                symbolTextView.setTextDirection(View.TEXT_DIRECTION_LTR);
                symbolTextView.setTextAlignment(View.TEXT_ALIGNMENT_VIEW_START);
                symbolTextView.setTextColor(getColorFor(row.getPosition().getTrend()));
            }
            symbolTextView.setText(html);
        }
    }
}
