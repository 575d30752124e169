/*
 * Abstract renderer that turns one column's ColumnItem data into cell, label and footer views. The
 * constructor fixes the theme text color and context from the column label view. Subclasses supply
 * bindData and override whichever create methods they need, because the defaults return null.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.view.View;

import app.model.ColumnItem;
import resources.StringResources;
import app.resources.ColorIds;
import app.resources.ColorIds2;

import atws.shared.util.BaseUIUtil;

public abstract class ColumnRenderer {
    public static final int defaultCellTextColor = StringResources.getColor(ColorIds2.defaultCellText);
    public final Context context;
    public final int themeTextColor;

    public abstract void bindData(ColumnItem data);

    public ColumnRenderer(View columnLabelView) {
        // Without a label view there is no theme to read, so a fallback color is used and context
        // stays null; every context getter then returns null.
        if (columnLabelView != null) {
            themeTextColor = BaseUIUtil.getThemeColorForView(columnLabelView, ColorIds.cellTextColor);
            context = columnLabelView.getContext();
        } else {
            themeTextColor = StringResources.getColor(ColorIds2.cellTextFallback);
            context = null;
        }
    }

    public void setOnClickListener(View.OnClickListener listener) {
        // Do nothing by default
    }

    public Context getContext3() {
        return context;
    }

    /** The context of the cell's views (as getContext). */
    public Context getActivityContext() {
        return context;
    }

    public Context getContext() {
        return context;
    }

    public Context context() {
        return context;
    }

    public int getDefaultCellTextColor() {
        return defaultCellTextColor;
    }

    public int getThemeTextColor() {
        return themeTextColor;
    }

    public View createCellView(View parent, ColumnItem data) {
        return null;
    }

    public View createLabelView(View parent, int rightSeparatorVisibility) {
        return null;
    }

    public View createFooterView(View parent, ColumnItem data) {
        return null;
    }

    /**
     * Position is ignored by default; the call goes straight to bindData.
     */
    public void bindPosition(int position, ColumnItem data) {
        bindData(data);
    }
}
