/*
 * Animates a floating action button between its small size and a full-size square, then hands over
 * to a content container, and also runs the reverse. A click or onVisibilityRequest picks the
 * expand or the collapse animation. Each animation resizes the button every frame through
 * setFabLayout, and its end or cancel listener settles the final views and clears animating.
 * setupListeners must run first: it records the parent's padding, which later steps restore, and
 * it waits for the first layout to learn fabWidth. The casts and layout-param types require the
 * button's parent to be a LinearLayout, and both that parent and the container to sit in a
 * RelativeLayout.
 */
package atws.shared.ui.component;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;

import resources.AndroidResources;
import app.resources.ResourceIds;

import utils.CommonUtils2;

public class FabCollapseHelper {
    /**
     * True from the start of an animation until its end or cancel listener runs; while it is set,
     * onVisibilityRequest starts nothing.
     */
    public boolean animating;
    public FloatingActionButton fab;
    public View container;
    /**
     * Height given to the button's parent during an animation, applied in setupCollapsedParent.
     */
    public int collapsedHeight;
    /**
     * Largest side the button reaches; the animated value from 0 to 300 is scaled onto it.
     */
    public int fullWidth;
    public final View footerView;
    /**
     * Button width measured at first layout; animation frames never make the button smaller than
     * this.
     */
    public int fabWidth;
    /**
     * Parent padding captured in setupListeners and reapplied after each animation, since
     * prepareCollapse and setupCollapsedParent set it to zero.
     */
    public int paddingEnd;
    public  int paddingBottom;
    /**
     * Set when a hide with a positive duration is requested; it stops the first-layout handler
     * from running collapseToDefault.
     */
    public boolean pendingHide;

    public FabCollapseHelper(FloatingActionButton fab,
                      View container,
                      int collapsedHeight,
                      int fullWidth,
                      View footerView) {
        this.fab = fab;
        this.container = container;
        this.collapsedHeight = collapsedHeight;
        this.fullWidth = fullWidth;
        this.footerView = footerView;
    }

    /**
     * Maps the animator range 0 to 300 onto fullWidth: fullWidth 600 gives 2.0, so value 150
     * becomes 300 pixels. A fullWidth of 0 gives 0, which leaves every frame at fabWidth.
     */
    public final float computeScale() {
        return fullWidth / 300F;
    }

    public final RelativeLayout.LayoutParams createLayoutParams(int width, int height) {
        return new RelativeLayout.LayoutParams(width, height);
    }

    public final ValueAnimator.AnimatorUpdateListener expandUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            // Grows from 0 toward fullWidth: with scale 2.0 and fabWidth 112, value 30 gives 60,
            // which is raised to 112, so the button never shrinks at the start.
            int progress = (int) ((int) animation.getAnimatedValue() * computeScale());
            progress = progress < fabWidth ? fabWidth : progress;
            setFabLayout(progress, progress, true);
        }
    };

    public final ValueAnimator.AnimatorUpdateListener collapseUpdater = new ValueAnimator.AnimatorUpdateListener() {
        @Override public void onAnimationUpdate(ValueAnimator animation) {
            int progress = (int) animation.getAnimatedValue();
            // Mirror of the expand frame: value 100 with fullWidth 600 and scale 2.0 gives 600 -
            // 200 = 400, shrinking toward fabWidth.
            progress = fullWidth - (int) (progress * computeScale());
            progress = progress < fabWidth ? fabWidth : progress;
            setFabLayout(progress, progress, true);
        }
    };

    public final Animator.AnimatorListener expandListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {
        }

        // A cancel is handled like a normal end, so animating is cleared either way.
        @Override public void onAnimationEnd(Animator animation) {
            restoreHidden();
        }

        @Override public void onAnimationCancel(Animator animation) {
            restoreHidden();
        }

        @Override public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Both end and cancel of the collapse restore the small button and clear animating.
     */
    public final Animator.AnimatorListener collapseListener = new Animator.AnimatorListener() {
        @Override public void onAnimationStart(Animator animation) {
        }

        @Override public void onAnimationEnd(Animator animation) {
            showCollapsedFab();
        }

        @Override public void onAnimationCancel(Animator animation) {
            showCollapsedFab();
        }

        @Override public void onAnimationRepeat(Animator animation) {
        }
    };

    /**
     * Final state after an expand: the button's parent is hidden with its saved padding back, and
     * the container is shown at full width and wrapped height. animating is cleared even when the
     * button is detached.
     */
    public final void restoreHidden() {
        if (isAttached()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            parent.setVisibility(View.GONE);
            parent.setPaddingRelative(0, 0, paddingEnd, paddingBottom);
            container.setAlpha(1);
            container.setVisibility(View.VISIBLE);
            setContainerLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
        animating = false;
    }

    /**
     * Final state after a collapse: parent and button return to wrapped size with compat padding,
     * the container is hidden, the icon removed for the animation is put back, and the saved
     * padding is restored.
     */
    public final void showCollapsedFab() {
        setParentLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setFabLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, false);
        hideContainer();
        fab.setImageDrawable(AndroidResources.getDrawable(ResourceIds.fabIcon));
        if (isAttached()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            parent.setPaddingRelative(0, 0, paddingEnd, paddingBottom);
            parent.setClipChildren(false);
        }
        animating = false;
    }

    /**
     * Transparent, sized 0 by 0 and GONE, so the container takes no space until restoreHidden
     * shows it.
     */
    public final void hideContainer() {
        container.setAlpha(0);
        setContainerLayout(0, 0);
        container.setVisibility(View.GONE);
    }

    public void setupListeners() {
        // The listener removes itself once the button is laid out, so onFabLaidOut runs once per
        // setupListeners call; before layout the button's width would read 0.
        fab.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (fab.isLaidOut()) {
                    fab.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    onFabLaidOut();
                }
            }
        });
        // Read before any animation changes the padding, so these are the values later restored.
        paddingEnd = isAttached() ? ((LinearLayout)fab.getParent()).getPaddingEnd() : 0;
        paddingBottom = isAttached() ? ((LinearLayout)fab.getParent()).getPaddingBottom() : 0;

        fab.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // A click always asks for the expand path, and its duration of -1 also clears
                // pendingHide.
                onVisibilityRequest(true, -1);
            }
        });
    }

    /**
     * Collapsed here means the button's parent is GONE, which is the state restoreHidden leaves
     * after an expand; a detached button counts as not collapsed.
     */
    public boolean isCollapsed() {
        return isAttached() && ((LinearLayout) fab.getParent()).getVisibility() == View.GONE;
    }

    public final boolean isAttached() {
        return fab != null && fab.getParent() != null;
    }

    public final void onFabLaidOut() {
        fabWidth = fab.getWidth();
        Rect bounds = new Rect();
        int contentHeight;
        // The height from the top of the button's content rectangle down to its bottom becomes
        // footerView's minimum height.
        if (fab.getContentRect(bounds)) {
            contentHeight = fab.getHeight() - bounds.top;
        } else {
            contentHeight = fab.getHeight();
            CommonUtils2.logError("FAB at Contract Details is not laid out in its onGlobalLayout(...). That is impossible!");
        }
        footerView.setMinimumHeight(contentHeight);
        // On first layout, unless a hide is pending or the parent is already hidden, the views
        // jump straight to the expanded end state without animating.
        if (!isCollapsed() && !pendingHide) {
            collapseToDefault();
        }
    }

    /**
     * The container is made visible but with no size and alpha 0, so it shows nothing while the
     * button animates.
     */
    public final void prepareExpand() {
        container.setVisibility(View.VISIBLE);
        container.setAlpha(0);
        setContainerLayout(0, 0);
    }

    /**
     * Shows the parent without padding and shrinks the container to nothing, so the button
     * animates alone from full size.
     */
    public final void prepareCollapse() {
        if (isAttached()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            parent.setPaddingRelative(0, 0, 0, 0);
            parent.setVisibility(View.VISIBLE);
            container.setAlpha(0);
            setContainerLayout(0, 0);
        }
    }

    /**
     * Gives the parent collapsedHeight with clipping and removes the icon, so no icon is drawn
     * while the button is resized.
     */
    public final void setupCollapsedParent() {
        if (isAttached()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            setParentLayout(ViewGroup.LayoutParams.WRAP_CONTENT, collapsedHeight);
            parent.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            parent.setClipChildren(true);
            parent.setPaddingRelative(0, 0, 0, 0);
            fab.setImageDrawable(null);
            setFabLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        }
    }

    public final void setContainerLayout(int width, int height) {
        View view = container;
        RelativeLayout.LayoutParams params = createLayoutParams(width, height);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.ALIGN_PARENT_END);
        view.setLayoutParams(params);
    }
    /**
     * Copies the current margins into fresh LinearLayout params, so the button's existing params
     * must be MarginLayoutParams. Passing true for compat turns compat padding off during
     * animation frames.
     */
    public final void setFabLayout(int width, int height, boolean compat) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(width, height);
        ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) fab.getLayoutParams();
        params.setMargins(layoutParams.leftMargin, layoutParams.topMargin, layoutParams.rightMargin, layoutParams.bottomMargin);
        fab.setLayoutParams(params);
        fab.setUseCompatPadding(!compat);
    }

    /**
     * Jumps without animation to the same end state as an expand, then sizes the hidden button at
     * fullWidth so a later collapse starts from full size.
     */
    public final void collapseToDefault() {
        restoreHidden();
        setupCollapsedParent();
        setFabLayout(fullWidth, fullWidth, false);
    }

    public final void setParentLayout(int width, int height) {
        if (isAttached()) {
            LinearLayout parent = (LinearLayout) fab.getParent();
            RelativeLayout.LayoutParams params = createLayoutParams(width, height);
            params.addRule(RelativeLayout.ALIGN_PARENT_END);
            params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
            params.setMargins(0, 0, 0, 0);
            parent.setLayoutParams(params);
        }
    }

    public final void startExpandAnimation() {
        setupCollapsedParent();
        prepareExpand();
        // Both animations run the value from 0 to 300 over 300 ms; the updater converts it to
        // pixels with computeScale.
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 300);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(expandUpdater);
        valueAnimator.addListener(expandListener);
        valueAnimator.start();
    }

    public final void startCollapseAnimation() {
        prepareCollapse();
        ValueAnimator valueAnimator = ValueAnimator.ofInt(0, 300);
        valueAnimator.setDuration(300);
        valueAnimator.addUpdateListener(collapseUpdater);
        valueAnimator.addListener(collapseListener);
        valueAnimator.start();
    }

    /**
     * pendingHide is updated even when a request is dropped during an animation. When idle,
     * visible true expands; a request with a duration of 0 or less expands only while the parent
     * is shown; a hide with a positive duration collapses only while the parent is hidden. For
     * example, (false, 5) with the parent hidden runs the collapse, and (false, 0) with the parent
     * hidden does nothing.
     */
    public void onVisibilityRequest(boolean visible, int durationSec) {
        pendingHide = !visible && durationSec > 0;
        if (!animating) {
            if (visible || (durationSec <= 0 && !isCollapsed())) {
                animating = true;
                startExpandAnimation();
            } else if (isCollapsed() && durationSec > 0) {
                animating = true;
                startCollapseAnimation();
            }
        }
    }
}
