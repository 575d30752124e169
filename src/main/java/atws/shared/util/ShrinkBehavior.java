/*
 * Sizes a scrolling view inside a CoordinatorLayout so it fills only the space left between an
 * AppBarLayout above and a bottom sheet view below. layoutDependsOn adds bottom sheets to the
 * dependencies. When one changes, onDependentViewChanged compares the child's height with
 * computeShrinkHeight and requests layout, and onMeasureChild re-measures the child to the reduced
 * height. The four dependency fields are filled by findDependencies at the start of each pass and
 * cleared by resetDependencies before it returns.
 */
package atws.shared.util;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.bottomsheet.BottomSheetBehavior;

import java.util.List;

/**
 * CoordinatorLayout.Behavior that keeps the view's height shrunk to the free space between
 * the top and the bottom sheet.
 */
public class ShrinkBehavior extends AppBarLayout.ScrollingViewBehavior {

    public AppBarLayout appBarLayout;
    public AppBarLayout.Behavior appBarBehavior;
    public BottomSheetBehavior bottomSheetBehavior;
    public View bottomSheetView;

    public ShrinkBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Requires findDependencies to have set both dependencies. E.g. parent 2000, app bar 200 at
     * offset 0, collapsed sheet with peek 300 gives 2000 - 200 - 300 = 1500. Once the app bar has
     * moved, its total scroll range is added back, and an expanded sheet subtracts its full height
     * instead of the peek.
     */
    public final int computeShrinkHeight(int maxHeight) {
        int height = maxHeight - appBarLayout.getHeight();
        height += appBarBehavior.getTopAndBottomOffset() != 0 ? appBarLayout.getTotalScrollRange() : 0;
        height -= bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                bottomSheetView.getHeight() : bottomSheetBehavior.getPeekHeight();
        return height;
    }

    public final void resetDependencies() {
        appBarLayout = null;
        appBarBehavior = null;
        bottomSheetView = null;
        bottomSheetBehavior = null;
    }

    /**
     * Keeps the first app bar behavior and the first bottom sheet behavior found and stops once
     * both are set. Fields already set are not overwritten, which is why they are reset after each
     * pass.
     */
    public final void findDependencies(List<View> dependencies) {
        for (int i = 0, z = dependencies.size(); i < z; i++) {
            View dependency = dependencies.get(i);
            CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
            CoordinatorLayout.Behavior behavior = params.getBehavior();
            if (appBarBehavior == null && (behavior instanceof AppBarLayout.Behavior)) {
                appBarBehavior = (AppBarLayout.Behavior) behavior;
                appBarLayout = (AppBarLayout) dependency;
                if (bottomSheetBehavior != null) {
                    break;
                }
            } else if (bottomSheetBehavior == null && (behavior instanceof BottomSheetBehavior)) {
                bottomSheetBehavior = (BottomSheetBehavior) behavior;
                bottomSheetView = dependency;
                if (appBarBehavior != null) {
                    break;
                }
            }
        }
    }

    @Override
    public boolean layoutDependsOn(CoordinatorLayout parent, View child, View dependency) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) dependency.getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        // Bottom sheets count as dependencies so their changes reach onDependentViewChanged; app
        // bars come from the superclass.
        return (behavior instanceof BottomSheetBehavior) || super.layoutDependsOn(parent, child, dependency);
    }

    @Override
    public boolean onDependentViewChanged(CoordinatorLayout parent, View child, View dependency) {
        int originalHeight = child.getLayoutParams().height;
        // Only MATCH_PARENT and WRAP_CONTENT heights are adjusted; a fixed height goes straight to
        // the superclass.
        if (originalHeight == ViewGroup.LayoutParams.MATCH_PARENT || originalHeight == ViewGroup.LayoutParams.WRAP_CONTENT) {
            List<View> dependencies = parent.getDependencies(child);
            findDependencies(dependencies);
            if (bottomSheetBehavior != null && appBarBehavior != null) {
                int height = computeShrinkHeight(parent.getHeight());
                if (originalHeight == ViewGroup.LayoutParams.MATCH_PARENT) {
                    // A mismatch requests layout so onMeasureChild recomputes the height;
                    // returning false reports that the child was not changed here.
                    if (height != child.getHeight()) {
                        child.requestLayout();
                        resetDependencies();
                        return false;
                    }
                } else {
                    throw new UnsupportedOperationException("Child with WRAP_CONTENT is not supported by ShrinkBehavior. " +
                            "It should be implemented if needed.");
                }
            }
            resetDependencies();
        }
        return super.onDependentViewChanged(parent, child, dependency);
    }

    @Override
    public boolean onMeasureChild(CoordinatorLayout parent, View child, int parentWidthMeasureSpec,
                                  int widthUsed, int parentHeightMeasureSpec, int heightUsed) {
        // If the superclass did not measure the child, returning false lets CoordinatorLayout
        // measure it the default way.
        boolean measured = super.onMeasureChild(parent, child, parentWidthMeasureSpec, widthUsed, parentHeightMeasureSpec, heightUsed);
        if (!measured) {
            return false;
        }
        List<View> dependencies = parent.getDependencies(child);
        findDependencies(dependencies);

        // Shrink only once both the app bar and the bottom sheet are laid out.
        if (appBarLayout == null || bottomSheetView == null ||
                !appBarLayout.isLaidOut() || !bottomSheetView.isLaidOut()) {
            resetDependencies();
            return true;
        }
        int parentHeight;
        int height;
        parentHeight = child.getMeasuredHeight();
        // Subtracts the scroll range while the app bar offset is 0, then the sheet's measured
        // height when expanded or its peek height otherwise. E.g. measured 1800, range 150, peek
        // 300 gives 1350.
        height = parentHeight - (appBarBehavior.getTopAndBottomOffset() == 0 ?
                appBarLayout.getTotalScrollRange() : 0);
        height -= bottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ?
                bottomSheetView.getMeasuredHeight() : bottomSheetBehavior.getPeekHeight();
        int parentWidthMeasureSpec2 = parentWidthMeasureSpec;
        // MATCH_PARENT children get exactly that height; others get at most that height.
        int parentHeightMeasureSpec2 = View.MeasureSpec.makeMeasureSpec(height, child.getLayoutParams().height ==
                ViewGroup.LayoutParams.MATCH_PARENT ? View.MeasureSpec.EXACTLY : View.MeasureSpec.AT_MOST);
        parent.onMeasureChild(child, parentWidthMeasureSpec2, widthUsed, parentHeightMeasureSpec2, heightUsed);
        resetDependencies();
        return true;
    }
}
