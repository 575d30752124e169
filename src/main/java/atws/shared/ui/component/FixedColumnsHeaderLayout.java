/*
 * Linear layout whose child with id fixedColumns can be shown or hidden through VisibilityToggle.
 * The child is looked up each time the layout is attached to a window, so setVisible does nothing
 * before the first attach.
 */
package atws.shared.ui.component;

import app.resources.ViewIds;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import atws.shared.util.BaseUIUtil;

public class FixedColumnsHeaderLayout extends LinearLayout implements VisibilityToggle {

    public View headerView;

    public FixedColumnsHeaderLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setVisible(boolean visible) {
        // Null when no child carries that id; the request is then ignored.
        if (headerView != null) {
            BaseUIUtil.setVisibleOrInvisible(headerView, visible);
        }
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        headerView = findViewById(ViewIds.fixedColumns);
    }
}
