/*
 * Passes the activity's resumed state to the subscriptions of attached fragment hosts, copies int
 * intent extras into fragment arguments, and switches the toolbar between scroll modes inside a
 * CoordinatorLayout. applyToolbarBehavior sets a behavior on contentView2, sets a behavior on
 * appBarLayout and sets scroll flags on the app bar's first child, and it records the new mode
 * only when all three succeed. Both views must be assigned and carry CoordinatorLayout params
 * before any mode can take hold.
 */
package atws.activity.base;

import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.ui.component.AlphaScrollBehavior;
import atws.shared.ui.component.NoScrollBehavior;

import com.google.android.material.appbar.AppBarLayout;

import java.util.List;

public abstract class BaseFragmentActivity extends LaunchpadFabActivity {

    /*
     * How will the toolbar be displayed.
     */
    public enum ToolbarBehavior {

            // Toolbar behavior is never applied
        DISABLED,

        /**
         * Content scrolls under the app bar via ScrollingViewBehavior, while the app bar gets
         * NoScrollBehavior.
         */
        NONE,

        /**
         * The app bar gets AlphaScrollBehavior and the content gets no behavior at all.
         */
        ALPHA,

        /**
         * The app bar gets the standard AppBarLayout.Behavior, so it collapses with the scrolling
         * content; this is the only mode for which the toolbar can be expanded in
         * applyToolbarBehavior.
         */
        SHRINK
    }

    /**
     * Mode last applied in full; applyToolbarBehavior never stores DISABLED, since it returns
     * early for that value.
     */
    public ToolbarBehavior toolbarBehavior = ToolbarBehavior.DISABLED;

    public ViewGroup appBarLayout;              // Used in CoordinatorLayout: for toolbar scrolling behavior
    public View contentView2;               // Used in CoordinatorLayout: for content scrolling behavior

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        logState("BaseFragmentActivity.onCreateGuarded()");
    }

    @Override
    public void updateSubscriptionState(boolean isResumed) {
        super.updateSubscriptionState(isResumed);

        List<Fragment> lf = getFragmentList();
        if (lf != null) {
            for (Fragment f : lf) {
                if (f != null && f.isAdded() && f instanceof BaseFragmentHost) {
                    BaseSubscription subscription = ((BaseFragmentHost) f).getSubscription();
                    if (subscription != null) {
                        subscription.setResumed(isResumed);
                    }
                }
            }
        }
    }

    public List getFragmentList() {
        return getSupportFragmentManager().getFragments();
    }

    /**
     * This method copies value of the int extra, for the specified key from the activity's intent to Fragment arguments
     *
     * @param key      - a key of the extra
     * @param fragment - a fragment to copy extra into
     *
     */
    public void copyIntExtraToArguments(String key, Fragment fragment) {

        // -1 doubles as the "absent" marker, so a stored value of -1 is never copied; e.g. an
        // extra of 7 ends up as argument int 7, overwriting any earlier value under that key.
        int extra = getIntent().getIntExtra(key, -1);

        if (extra != -1) {
            Bundle currentArguments = fragment.getArguments();
            if (currentArguments == null) {
                currentArguments = new Bundle();
                fragment.setArguments(currentArguments);
            }
            currentArguments.putInt(key, extra);
        }
    }

    public final boolean setAppBarBehavior(CoordinatorLayout.Behavior behavior) {
        if (appBarLayout != null) {
            final ViewGroup.LayoutParams params = appBarLayout.getLayoutParams();

            // Behaviors exist only on CoordinatorLayout params; for any other parent, nothing
            // changes and false is returned.
            if (params instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).setBehavior(behavior);
                appBarLayout.requestLayout();
                return true;
            }
        }
        return false;
    }

    public void setToolbarBehavior(ToolbarBehavior toolbarBehavior, boolean collapse) {
        applyToolbarBehavior(toolbarBehavior, collapse, null);
    }

    public void applyToolbarBehavior(ToolbarBehavior toolbarBehavior, boolean setExpanded, Boolean animate) {
        if (toolbarBehavior == ToolbarBehavior.DISABLED || toolbarBehavior == this.toolbarBehavior) {
            return;
        }

        boolean scrollChanged = false;

        // Attach behavior to fragment content
        if (setContentBehavior((toolbarBehavior == ToolbarBehavior.ALPHA) ? null : new AppBarLayout.ScrollingViewBehavior())) {
            // Attach behavior to toolbar
            CoordinatorLayout.Behavior behavior;
            switch (toolbarBehavior) {
                case ALPHA:
                    behavior = new AlphaScrollBehavior();
                    break;

                case SHRINK:
                    behavior = new AppBarLayout.Behavior();
                    break;

                default:
                    behavior = new NoScrollBehavior();
                    break;
            }
            // If the app bar cannot take the behavior, the content keeps the behavior just set on
            // it, while the recorded mode stays unchanged.
            if (setAppBarBehavior(behavior)) {
                scrollChanged = true;

                // The same flags are set for every mode: the bar scrolls off until only its
                // collapsed height remains, then settles fully expanded or collapsed.
                int scrolling = (AppBarLayout.LayoutParams.SCROLL_FLAG_SCROLL
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_EXIT_UNTIL_COLLAPSED
                        | AppBarLayout.LayoutParams.SCROLL_FLAG_SNAP                // By default will scroll to closest of collapsed/expanded
                );

                if (!setScrollFlags2(scrolling)) {
                    scrollChanged = false;
                }
            }
        }

        // Expand or collapse the toolbar, whether or not the behaviors could be attached
        if (getCollapsingLayout() != null && setExpanded) {
            // With setExpanded true, SHRINK expands the bar unless animate is Boolean.FALSE, while
            // ALPHA and NONE collapse it; the second argument is always false.
            getCollapsingLayout().setExpanded((toolbarBehavior == ToolbarBehavior.SHRINK) ? (animate != null) ? animate : true : false, false);
        }

        // A failed step leaves the old mode recorded, so a later call with the same mode tries
        // again instead of returning early.
        if (scrollChanged) {
            // Save toolbarBehavior
            this.toolbarBehavior = toolbarBehavior;
        }
    }

    public final boolean setContentBehavior(CoordinatorLayout.Behavior behavior) {
        if (contentView2 != null) {
            final ViewGroup.LayoutParams params = contentView2.getLayoutParams();

            if (params instanceof CoordinatorLayout.LayoutParams) {
                ((CoordinatorLayout.LayoutParams) params).setBehavior(behavior);
                contentView2.requestLayout();
                return true;
            }
        }
        return false;
    }

    public final boolean setScrollFlags2(int scrollFlags) {
        // Only the first child gets the flags, and its params must be AppBarLayout.LayoutParams; a
        // null app bar or one with no children yields false.
        if (appBarLayout != null && appBarLayout.getChildCount() > 0) {
            final AppBarLayout.LayoutParams params = (AppBarLayout.LayoutParams) appBarLayout.getChildAt(0).getLayoutParams();
            params.setScrollFlags(scrollFlags);
            appBarLayout.requestLayout();
            return true;
        }
        return false;
    }
}
