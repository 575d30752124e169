package cymerex;

import android.view.View;
import android.view.ViewGroup;

/**
 * What the section and subsection rows of the partitioned portfolio act on while their rows
 * expand or collapse.
 */
public final class RowAnimator {

    private RowAnimator() {
    }

    /**
     * The row view of one animated row. A holder starts an animation on one of its views (a
     * height animation of a body, or a row animation of a content view inside its parent);
     * setHeight then sizes that view, or the row view itself when none was started.
     */
    public static class Target {
        private final View rowView;
        private View animatedView;
        private View animatedParent;
        private ViewGroup.LayoutParams animatedParams;
        private int startHeight;

        public Target(View rowView) {
            this.rowView = rowView;
        }

        public int getVisibility() {
            return rowView.getVisibility();
        }

        public void setVisibility(int visibility) {
            rowView.setVisibility(visibility);
        }

        /**
         * The height the animated view had when its animation started.
         */
        public int getStartHeight() {
            return startHeight;
        }

        public void setHeight(int height) {
            View view = animatedView != null ? animatedView : rowView;
            ViewGroup.LayoutParams params = animatedParams != null ? animatedParams : view.getLayoutParams();
            if (params != null) {
                params.height = height;
                view.setLayoutParams(params);
            }
            if (animatedParent != null) {
                animatedParent.requestLayout();
            }
        }

        public void startHeightAnimation(View view, ViewGroup.LayoutParams params, int fromHeight) {
            animatedView = view;
            animatedParent = null;
            animatedParams = params;
            startHeight = fromHeight;
        }

        public void startRowAnimation(View content, View parent, ViewGroup.LayoutParams params, int fromHeight) {
            animatedView = content;
            animatedParent = parent;
            animatedParams = params;
            startHeight = fromHeight;
        }
    }
}
