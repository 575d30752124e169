/*
 * Base table adapter that manages an optional title view. The title text comes from getTitleText,
 * which is empty by default and overridden by BoundTableView to return the model title.
 */
package atws.shared.ui.table;

import android.app.Activity;
import android.widget.TextView;

import atws.activity.base.BaseFragmentHost;
import atws.shared.util.BaseUIUtil;
import app.resources.ColorIds;

/**
 * Table view with header text (title).
 */
public abstract class TextTableView extends BaseTableAdapter {
    public TextView titleView;

    // Fragment-based
    public TextTableView(BaseFragmentHost fragment, int layoutResourceId, RowLayout layout) {
       super(fragment, layoutResourceId, layout);
    }

    // Activity-based
    public TextTableView(Activity activity, int layoutResourceId, RowLayout layout) {
        super(activity, layoutResourceId, layout);
    }

    public TextTableView(ViewHost host, int layoutResourceId, RowLayout layout) {
        super(host, layoutResourceId, layout);
    }

	@Override
    public void rebuildRows() {
		// Here rebuilding rows only refreshes the title; a missing title view is skipped.
		if (titleView != null) {
			titleView.setText(getTitleText());
		}
	}

    public void onColumnsChanged() {
        if (titleView != null) {
            // The color is looked up from the title view's theme, so it follows theme changes.
            titleView.setTextColor(BaseUIUtil.getThemeColorForView(titleView, ColorIds.titleTextColor));
        }
    }

	public String getTitleText() {
		return "";
	}

    public void setTitleView(TextView titleView) {
        this.titleView = titleView;
        // Rebuilding right after the view is attached shows the title at once.
        rebuildRows();
    }

    public boolean isDetailable() {
        return false;
    }
}
