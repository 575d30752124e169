/*
 * Replaces the app bar's usual drag, fling and scroll collapsing with a fade: the background of
 * the bar's first child becomes more opaque as the nested scrolling content moves down. Alpha is
 * the target's scrollY divided by half the bar height, clamped to 0..1 and scaled to 255. The
 * layout pass picks up and mutates the drawable. Scroll callbacks update the offset and reapply
 * alpha. The offset is saved and restored through AlphaSavedState.
 */
package atws.shared.ui.component;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.customview.view.AbsSavedState;

import com.google.android.material.appbar.AppBarLayout;

public class AlphaScrollBehavior extends AppBarLayout.Behavior {

    /**
     * The last scrollY reported by the nested scrolling target. It is also saved with instance
     * state.
     */
    public int scrollOffset = 0;
    /**
     * Half the app bar height, recomputed at the start of each nested scroll and on each layout.
     */
    public int collapseDistance;
    public Drawable backgroundDrawable = null;

    public AlphaScrollBehavior() {
        super();
    }

    public AlphaScrollBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        // Returning false from the touch handlers means the bar cannot be dragged.
        return false;
    }

    @Override
    public boolean onNestedFling(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                 View target, float velocityX, float velocityY, boolean consumed) {
        // Flings are not consumed, so the bar does not react to them.
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                    View target, float velocityX, float velocityY) {
        return false;
    }

    /**
     * Consumes nothing, so the bar is never moved by pre-scroll.
     */
    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, AppBarLayout child,
                                  View target, int dx, int dy, int[] consumed, int type) {

    }

    @Override
    public void onNestedScroll(final CoordinatorLayout coordinatorLayout, final AppBarLayout child,
                               final View target, final int dxConsumed, final int dyConsumed,
                               final int dxUnconsumed, final int dyUnconsumed, final int type,
                               final int[] consumed) {
        // Uses the target's absolute scroll position rather than the deltas, so alpha depends only
        // on how far the content has scrolled.
        scrollOffset = target.getScrollY();
        applyAlpha();
    }

    @Override
    public void onNestedScrollAccepted(final CoordinatorLayout coordinatorLayout, final AppBarLayout child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes, int type) {

    }

    @Override
    public boolean onStartNestedScroll(final CoordinatorLayout parent, final AppBarLayout child,
                                       final View directTargetChild, final View target, final int nestedScrollAxes, int type) {
        collapseDistance = (int) (child.getHeight() * 0.5);
        return true;
    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, AppBarLayout abl, View target, int type) {
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, AppBarLayout child, MotionEvent ev) {
        return false;
    }

    public final void applyAlpha() {
        if (backgroundDrawable != null) {
            // With a bar 200px high, collapseDistance is 100: scrollY 50 gives 0.5, so alpha 127,
            // and scrollY 150 is clamped to 1, so alpha 255. If collapseDistance is 0, a positive
            // offset gives Infinity (alpha 255) and offset 0 gives NaN, which casts to 0.
            int newAlpha = (int) (255 * Math.min(1f, Math.max(0f, (float) scrollOffset / collapseDistance)));
            backgroundDrawable.setAlpha(newAlpha);
        }
    }

    @Override
    public void onAttachedToLayoutParams(CoordinatorLayout.LayoutParams params) {
        if (backgroundDrawable != null) {
            // Restores the fade for the current offset when the behavior is attached to a layout.
            applyAlpha();
        }
    }

    @Override
    public void onDetachedFromLayoutParams() {
        if (backgroundDrawable != null) {
            // Leaves the shared drawable fully opaque once the behavior is removed.
            backgroundDrawable.setAlpha(255);
        }
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, AppBarLayout abl, int layoutDirection) {
        backgroundDrawable = abl.getChildAt(0).getBackground();
        collapseDistance = (int) (abl.getHeight() * 0.5);
        if (backgroundDrawable != null) {
            // mutate gives this drawable its own state, so changing its alpha does not change
            // other drawables built from the same resource.
            backgroundDrawable.mutate();
            applyAlpha();
        }
        return super.onLayoutChild(parent, abl, layoutDirection);
    }

    @Override
    public void onRestoreInstanceState(CoordinatorLayout parent, AppBarLayout abl, Parcelable state) {
        if (state instanceof AlphaSavedState) {
            AlphaSavedState savedState = (AlphaSavedState) state;
            super.onRestoreInstanceState(parent, abl, savedState.getSuperState());
            // The restored offset takes effect at the next onLayoutChild, which calls applyAlpha.
            scrollOffset = AlphaSavedState.getScrollOffset(savedState);
        } else {
            super.onRestoreInstanceState(parent, abl, state);
        }
    }

    @Override
    public Parcelable onSaveInstanceState(CoordinatorLayout parent, AppBarLayout abl) {
        Parcelable superState = super.onSaveInstanceState(parent, abl);
        AlphaSavedState savedState = new AlphaSavedState(superState);
        AlphaSavedState.setScrollOffset(savedState, scrollOffset);
        return savedState;
    }

    /**
     * Wraps the parent behavior's saved state and adds the scroll offset to it.
     */
    public static class AlphaSavedState extends AbsSavedState {
        public static int getScrollOffset(AlphaSavedState savedState) {
            return savedState.scrollOffset;
        }

        public static void setScrollOffset(AlphaSavedState savedState, int offset) {
            savedState.scrollOffset = offset;
        }

        public int scrollOffset;

        public static final Creator<AlphaSavedState> CREATOR = new ClassLoaderCreator<AlphaSavedState>() {
            @Override
            public AlphaSavedState createFromParcel(Parcel source, ClassLoader loader) {
                AlphaSavedState state = new AlphaSavedState(source, loader);
                // The offset is read after the super state, matching the order in writeToParcel.
                AlphaSavedState.setScrollOffset(state, source.readInt());
                return state;
            }

            @Override
            public AlphaSavedState createFromParcel(Parcel source) {
                // Uses a null class loader for the super state when none is given.
                return createFromParcel(source, null);
            }

            @Override
            public AlphaSavedState[] newArray(int size) {
                return new AlphaSavedState[size];
            }
        };

        public AlphaSavedState(Parcel source, ClassLoader loader) {
            super(source, loader);
        }

        public AlphaSavedState(Parcelable superState) {
            super(superState);
        }

        @Override
        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // Written after the super state. createFromParcel reads it back in the same order.
            out.writeInt(scrollOffset);
        }
    }
}
