/*
 * Base class for column header cells. It finds the header title view, resolves a default and a
 * highlight colour from the theme once at construction, and applies fixed-column sizing to the
 * title. getColorFor chooses between the two colours from a security-type code, giving untradable
 * types the highlight colour. Subclasses get the title view, the colours and setHeaderText, which
 * does nothing when the layout has no title view.
 */
package atws.shared.ui.table;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;
import app.contracts.SecurityType;
import app.resources.ColorIds;
import app.resources.ViewIds;

public abstract class ColumnHeaderBase extends QuotesAdapter {

    /**
     * May be null when the container has no ancestor with the given id; every use checks for that.
     */
    public final TextView titleView;
    public final int defaultColor;
    public final int highlightColor;

    public ColumnHeaderBase(final View container) {
        // With no width given, the title takes a columnPercent of 95.
        this(container, ViewIds.header_main, ViewIds.header_alt, ViewIds.header_title, 95);
    }

    public ColumnHeaderBase(final View container, int columnPercent) {
        this(container, ViewIds.header_main, ViewIds.header_alt, ViewIds.header_title, columnPercent);
    }

    public ColumnHeaderBase(final View container, int parent, int otherParent, int id, int columnPercent) {
        super(container, parent, otherParent);
        // The title is looked up through the container's ancestors, not its children.
        titleView = (TextView) BaseUIUtil.findAncestorViewById(container, id);
        // Both colours are read from the theme once, so a later theme change is not picked up by
        // an existing header.
        this.defaultColor = BaseUIUtil.getThemeColorForView(container, ColorIds.header_text_color);
        this.highlightColor = BaseUIUtil.getThemeColorForView(container, ColorIds.untradable_text_color);
        if (titleView != null) {
            // The title's current text size is passed on, so the fixed-width view keeps the size
            // the layout gave it.
            FixedWidthTextHolder.applyFixedColumn(container, columnPercent, titleView.getTextSize(), titleView);
        }
    }

    public TextView getTitleView() {
        return titleView;
    }

    public int getColorFor(String type) {
        // The code is parsed with SecurityType.fromCode, and the untradable check runs on the
        // parsed type.
        SecurityType parsed = SecurityType.fromCode(type);
        if (SecurityType.isUntradable(parsed)) {
            return highlightColor;
        }
        return defaultColor;
    }

    public int getDefaultColor() {
        return defaultColor;
    }

    /**
     * Shows the text in the header title, when the cell has one.
     */
    public void setHeaderText(CharSequence text) {
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /** The theme's cell text colour. */
    public int getDefaultTextColor() {
        return defaultTextColor();
    }

    /** Cells have no background of their own: transparent. */
    public int getDefaultBackgroundColor() {
        return android.graphics.Color.TRANSPARENT;
    }
}
