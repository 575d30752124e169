/*
 * Row layout whose child with id fixedColumns can be shown or hidden through VisibilityToggle. The
 * child is found on attach, so setVisible before attaching is ignored.
 */
package atws.shared.ui.component;

import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import atws.shared.util.BaseUIUtil;

public class FixedColumnsRowLayout extends RowLayoutBase implements VisibilityToggle {

    public View rowView;

    public FixedColumnsRowLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisible(boolean visible) {
        if (rowView != null) {
            BaseUIUtil.setVisibleOrInvisible(rowView, visible);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Looked up again on every attach, so a replaced child is picked up.
        rowView = findViewById(ViewIds.fixedColumns);
    }
}
