package atws.shared.ui.table;

import android.content.Context;

import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;

/**
 * A table cell that shows one text: it finds its text view in the cell's container and fills it
 * with the row's cell text and colour (its alignment is its column's, set as the row is built).
 * A clickable cell runs its click action on a tap.
 * <p>
 * The cells built on it name the binding step in several ways; each name falls back to the next,
 * so overriding any of them is heard: bindData, bindValue, updateRow, updateCell, update, bind,
 * bindCell.
 */
public abstract class BaseCell extends ColumnRenderer {
    private final View m_container;
    private final TextView m_textView;
    private final int m_column;
    private ColumnItem m_currentItem;

    /**
     * @param container  the cell's view
     * @param textViewId id of the text view inside it
     * @param column     the column's width weight
     */
    public BaseCell(View container, int textViewId, int column) {
        super(container);
        m_container = container;
        View text = container != null ? container.findViewById(textViewId) : null;
        m_textView = text instanceof TextView ? (TextView) text : (container instanceof TextView ? (TextView) container : null);
        m_column = column;
    }

    /**
     * The item of the row that tells the decimals of its prices, null when the row has none.
     */
    public static IndexedItem getIndexedItem(ColumnItem row) {
        return row instanceof IndexedItem ? (IndexedItem) row : null;
    }

    public View getContainer() {
        return m_container;
    }

    public TextView getTextView() {
        return m_textView;
    }

    public TextView cellView() {
        return m_textView;
    }

    public int getColumn() {
        return m_column;
    }

    /**
     * The row the cell was last bound to.
     */
    public ColumnItem getCurrentItem() {
        return m_currentItem;
    }

    public Context cellContext() {
        return getContext3();
    }

    /**
     * Whether the row the cell was last bound to has a market data entry to show.
     */
    public boolean canShowData() {
        return m_currentItem != null && BaseColumn2.getEntry(m_currentItem) != null;
    }

    public abstract String getCellText(ColumnItem row);

    /** The paint the cell's text is drawn with, null without a text view. */
    public android.graphics.Paint getTextStyle() {
        return m_textView != null ? m_textView.getPaint() : null;
    }

    /** The text of the row's cell, as getCellText. */
    public String buildText(ColumnItem row) {
        return getCellText(row);
    }

    /** The text whose decimals line the cell's value up: the row's cell text. */
    public String decimalDigits(ColumnItem row) {
        return getCellText(row);
    }

    /** The view that shows the cell's value. */
    public TextView valueLayoutParams() {
        return m_textView;
    }

    /** Tints the cell's background; 0 clears the tint. */
    public void applyColor(int color) {
        if (m_textView != null) {
            m_textView.setBackgroundColor(color);
        }
    }

    public int getCellAlignment(ColumnItem row) {
        return Gravity.START;
    }

    /**
     * The text colour of the row's cell: the theme's cell text colour unless a subclass decides.
     */
    public int getTextColor(ColumnItem row) {
        return getThemeTextColor();
    }

    /** The text colour of the row's cell under the given market data show mode; as getTextColor(row) by default. */
    public int getTextColor(ColumnItem row, int mktDataShowMode) {
        return getTextColor(row);
    }

    /**
     * A value that replaces the computed width or colour of the row's cell; Integer.MAX_VALUE
     * means none.
     */
    public int getOverrideValue(ColumnItem row) {
        return Integer.MAX_VALUE;
    }

    /**
     * The width the row's text needs, at least the header's width.
     */
    public int getPreferredWidth(ColumnItem row, int headerWidth) {
        if (m_textView == null) {
            return headerWidth;
        }
        String text = getCellText(row);
        int textWidth = text == null ? 0 : (int) Math.ceil(m_textView.getPaint().measureText(text));
        return Math.max(headerWidth, textWidth + m_textView.getPaddingLeft() + m_textView.getPaddingRight());
    }

    public int computeWidth(ColumnItem row, int kind) {
        return getPreferredWidth(row, 0);
    }

    public int getMaxWidth(ColumnItem row) {
        return getPreferredWidth(row, 0);
    }

    // ---- kinds of cell

    public boolean isNumeric() {
        return false;
    }

    public boolean isPriceCell() {
        return isNumeric();
    }

    public boolean isFlashEnabled() {
        return false;
    }

    public boolean isSignColorEnabled() {
        return false;
    }

    public boolean isExpandable() {
        return false;
    }

    public boolean isCollapsible() {
        return isExpandable();
    }

    public boolean isClickable() {
        return false;
    }

    /** Whether the cell's view shows the row's checked state as selected. */
    public boolean isSelectable() {
        return true;
    }

    /** Whether the cell's view shows the row's checked state as activated. */
    public boolean isActivatable() {
        return true;
    }

    /**
     * What a tap on a clickable cell does; null for none.
     */
    public Runnable getClickAction() {
        return null;
    }

    // ---- binding

    @Override
    public void bindData(ColumnItem data) {
        bindValue(data);
    }

    public void bindValue(ColumnItem data) {
        updateRow(data, -1);
    }

    @Override
    public void bindPosition(int position, ColumnItem data) {
        updateRow(data, position);
    }

    public void updateRow(ColumnItem row, int position) {
        updateCell(row, position);
    }

    public void updateCell(ColumnItem row, int position) {
        update(row, position);
    }

    public void update(ColumnItem row, int position) {
        bind(row, position);
    }

    public void bind(ColumnItem row, int position) {
        bindRow(position, row);
    }

    public void bindRow(int rowIndex, ColumnItem row) {
        bindCell(row, rowIndex);
    }

    /**
     * Shows the row's text in the cell's text view and wires a clickable cell's action.
     */
    public void bindCell(ColumnItem row, int position) {
        m_currentItem = row;
        if (m_textView != null) {
            m_textView.setText(getCellText(row));
            m_textView.setTextColor(getTextColor(row));
        }
        if (m_container != null) {
            Runnable action = isClickable() ? getClickAction() : null;
            m_container.setOnClickListener(action != null ? v -> action.run() : null);
            m_container.setClickable(action != null);
            m_container.setSelected(isSelectable() && row != null && row.checked);
            m_container.setActivated(isActivatable() && row != null && row.checked);
        }
    }
}
