/*
 * A relative layout for a cell that passes dismiss requests up to its parent; when the parent
 * isn't Dismissable, the request is dropped.
 */
package atws.shared.ui.table;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewParent;
import android.widget.RelativeLayout;

import atws.shared.ui.component.Dismissable;

public class ContractAddInfoCellLayout extends RelativeLayout implements Dismissable {

    public ContractAddInfoCellLayout(Context ctx, AttributeSet attrs) {
        super(ctx, attrs);
    }

	@Override
	public void dismiss() {
		ViewParent parent = getParent();
		if (parent instanceof Dismissable) {
			((Dismissable) parent).dismiss();
		}
	}
}
