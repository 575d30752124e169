/*
 * Saves and restores the scroll position of one view into a Bundle or Intent. A
 * ScrollControlListView stores one row position under one key, and a ScrollView stores its x and y
 * offsets under two keys; other views are ignored.
 */
package atws.shared.util;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ScrollView;

import atws.shared.ui.table.ScrollControlListView;

public class ScrollPosition {
    public final View target;

    public ScrollPosition(View target) {
        this.target = target;
    }

    public void restoreViewport(Bundle bundle) {
        if (bundle == null) return;

        if (target instanceof ScrollControlListView) {
            int viewportPosition = bundle.getInt("viewport_position");
            // Zero, which is also what a missing key reads as, leaves the list untouched.
            if (viewportPosition != 0) {
                ((ScrollControlListView) target).setPendingTop(viewportPosition);
            }
        } else if (target instanceof ScrollView) {
            ScrollView scrollView = ((ScrollView) target);
            int x = bundle.getInt("viewport_position_x");
            int y = bundle.getInt("viewport_position_y");
            // Both offsets at zero means there is nothing to restore.
            if (x != 0 || y != 0) {
                scrollView.scrollTo(x, y);
            }
        }
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public void saveViewportToIntent(Intent intent) {
        // A null Intent or Bundle makes the save do nothing.
        if (intent == null) return;

        if (target instanceof ScrollControlListView) {
            intent.putExtra("viewport_position", getViewportPosition());
        } else if (target instanceof ScrollView) {
            ScrollView scrollView = (ScrollView) target;
            int x = scrollView.getScrollX();
            int y = scrollView.getScrollY();
            intent.putExtra("viewport_position_x", x);
            intent.putExtra("viewport_position_y", y);
        }
    }

    public void saveViewportToBundle(Bundle bundle) {
        if (bundle == null) return;
         // Uses the same keys that restoreViewport reads.
         if (target instanceof ScrollControlListView) {
             bundle.putInt("viewport_position", getViewportPosition());
         } else if (target instanceof ScrollView) {
             ScrollView scrollView = (ScrollView) target;
             int x = scrollView.getScrollX();
             int y = scrollView.getScrollY();
             bundle.putInt("viewport_position_x", x);
             bundle.putInt("viewport_position_y", y);
         }
    }

    /**
     * Valid only when the target is a ScrollControlListView, else the cast throws; a pending top,
     * when set, wins over the first visible position.
     */
    public int getViewportPosition() {
        ScrollControlListView scrollControlListView = (ScrollControlListView) target;
        Integer position = scrollControlListView.getPendingTop();
		return position == null ? scrollControlListView.getFirstVisiblePosition() : position;
    }
}
