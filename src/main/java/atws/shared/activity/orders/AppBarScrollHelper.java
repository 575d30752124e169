/*
 * Collapses an app bar and asks the parent views to scroll a given view into sight, with the
 * visible area extended by the height of the target view.
 */
package atws.shared.activity.orders;

import android.graphics.Rect;
import android.view.View;

import com.google.android.material.appbar.AppBarLayout;

public class AppBarScrollHelper {
    public final AppBarLayout appBar;
    public final View target;

    public AppBarScrollHelper(AppBarLayout appBar, View target) {
        this.appBar = appBar;
        this.target = target;
    }

    public boolean collapseAndScroll(final View view) {
        Rect area = new Rect();
        view.getDrawingRect(area);
        // The drawing rect is in the view's own coordinates, so adding the target's height asks
        // for that much extra room below the view.
        area.bottom += target.getHeight();
        appBar.setExpanded(false);
        // With false for the immediate flag, the parent may animate the scroll; the result is
        // whatever the parent chain reports.
        return view.requestRectangleOnScreen(area, false);
    }


}
