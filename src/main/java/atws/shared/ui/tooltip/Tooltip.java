/*
 * Shows a tooltip as an overlay FrameLayout added to a host ViewGroup, made of a highlight view
 * with an arrow pointing at a highlighted view plus an inflated content body. Showing goes through
 * showWhenLaidOut or showDelayed to doShow, which measures the body, picks above or below
 * (possibly flipping gravity and rebuilding the arrow), positions arrow and body, attaches the
 * overlay, wraps the activity window callback for the back key and registers layout and scroll
 * listeners. Those listeners call updateLayout only when the subclass's highlight rect changes.
 * dismiss, dismissQuietly and cancel each undo the window wrapping, the listeners and the
 * attachment, and move state to SHOWED or CANCELLED; doShow refuses to run while SHOWING or after
 * CANCELLED.
 */
package atws.shared.ui.tooltip;

import resutils.ResUtils;

import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ViewIds;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.view.WindowCallbackWrapper;
import androidx.core.graphics.Insets;

import atws.shared.ui.component.TriangleDrawable;
import atws.shared.util.ScreenMetrics;
import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

/**
 * Show popup tooltip anchored to some view.
 */

public abstract class Tooltip {
    /**
     * Read from dimension resources once, when the class loads, and shared by every tooltip;
     * arrowMargin is the gap kept between the arrow and the edge of the body.
     */
    public static final int arrowSize = ResUtils.getDimensionPixelSize(DimenRes.tooltip_arrow_size);
    public static final int arrowMargin = ResUtils.getDimensionPixelSize(DimenRes.tooltip_arrow_margin);

    /**
     * When true the body matches the parent height, and createLayoutParams skips all vertical and
     * horizontal placement.
     */
    public final boolean fullHeight;
    /**
     * Not final: createLayoutParams rewrites it when the body is flipped above or below, or
     * anchored left or right for a fixed width, and getGravity returns the updated value.
     */
    public int gravity;
    /**
     * May be replaced by a fresh arrow layout inside createLayoutParams, so code that has added it
     * to the container must check whether it changed afterwards.
     */
    public View arrowView;
    public Runnable dismissListener;
    public boolean compact;

    /**
     * Full-size overlay added to the host; it holds the arrow view first and the content view on
     * top of it.
     */
    public final View contentView;
    public final int arrowColor;
    public final FrameLayout container;
    public Drawable backgroundDrawable;
    /**
     * Last highlight rect seen while shown; updateHighlightRect compares new rects against it, and
     * unregisterListeners sets it to null.
     */
    public Rect highlightRect;
    public ViewGroup attachedGroup;
    public LinearLayout arrowContainer;
    public Integer strokeColor;
    public final TooltipType type;

    /**
     * NEW after construction, SHOWING once attached, SHOWED after a dismiss that found the overlay
     * attached, CANCELLED after cancel(), which blocks any later show.
     */
    public enum State {
        NEW, SHOWING, SHOWED, CANCELLED
    }

    public State state;
    public Window window;
    /**
     * Window and its original callback, saved while the back-key wrapper is installed so
     * restoreWindowCallback can put the original back.
     */
    public Window.Callback originalCallback;
    public Window.Callback windowCallback;
    public ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    public ViewTreeObserver.OnScrollChangedListener scrollListener;

    public Tooltip(Context context,
                      int layoutId,
                      Drawable highlightDrawable,
                      int color,
                      int gravity,
                      boolean fullHeight,
                      TooltipType type,
                      boolean consumeTouch) {
        this(context, layoutId, highlightDrawable, color, gravity, fullHeight, type, consumeTouch, null);
    }

    public Tooltip(Context context,
                      int layoutId,
                      Drawable highlightDrawable,
                      int color,
                      int gravity,
                      boolean fullHeight,
                      TooltipType type,
                      boolean consumeTouch,
                      Integer strokeColor) {
        this.backgroundDrawable = highlightDrawable;
        this.arrowColor = color;
        this.strokeColor = strokeColor;
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        container = new FrameLayout(context);
        container.setLayoutParams(layoutParams);
        // A tap anywhere on the full-size overlay dismisses; subclasses that return false from
        // isDismissable get neither this listener nor the back-key handling.
        if (isDismissable()) {
            container.setOnTouchListener((v, event) -> onTouch(consumeTouch, v, event));
        }
        // The content is inflated before the arrow is built, and made clickable so touches on the
        // body are handled by it rather than by the overlay's dismiss listener.
        contentView = createContentView(context, layoutId);
        contentView.setClickable(true);
        // Built from the initial gravity; createArrowLayout also stores the inner arrow column in
        // arrowContainer, which positionArrow moves later.
        arrowView = createArrowLayout(context, backgroundDrawable, color, gravity, strokeColor);
        this.fullHeight = fullHeight;
        this.gravity = gravity;
        this.type = type;
        state = State.NEW;
    }

    /**
     * Overridable hook checked both here in the constructor and in installBackHandler.
     */
    public boolean isDismissable() {
        return true;
    }

    /** With auto dismiss on, a tap on the tooltip's body dismisses it too. */
    public void setAutoDismiss(boolean autoDismiss) {
        contentView.setOnClickListener(autoDismiss ? v -> dismiss() : null);
    }

    public View createContentView(Context context, int layoutId) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return inflater.inflate(layoutId, null);
    }

    public final View getContentView() {
        return contentView;
    }

    public final View contentView() {
        return contentView;
    }

    public final View getView() {
        return contentView;
    }

    /**
     * @return visible area of the highlighted view, used to determine the tool tip placement (above or below) and to show arrow
     */
    public abstract Rect getHighlightRect(View highlighted);

    /**
     * Shows the given tooltip once the highlighted view is laid out.
     */
    /** Shows this tooltip in the host over the highlighted view. */
    public void show(ViewGroup host, View highlighted) {
        // Delegates to the static form with no delay.
        show(host, this, highlighted);
    }

    public static void show(final ViewGroup host, final Tooltip tooltip, View highlighted) {
        showWhenLaidOut(host, tooltip, highlighted, 0);
    }

    /**
     * Shows the given tooltip once the specified view is laid out.
     * <p>
     * Allows specifying a delay the tooltip will be shown after.
     *
     * @param delayMs Tooltip display delay in milliseconds. Can be zero or negative - in this case tooltip will be displayed right away upon view being laid out.
     */
    public static void showWhenLaidOut(final ViewGroup host, final Tooltip tooltip, final View highlighted, final long delayMs) {
        // A null tooltip or highlighted view silently does nothing; host itself is not checked.
        if (tooltip == null || highlighted == null) {
            return;
        }
        // When the view is already laid out a negative delay reaches showDelayed unchanged, which
        // treats it like zero.
        if (highlighted.isLaidOut()) {
            showDelayed(host, highlighted, tooltip, delayMs);
        } else {
            host.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removed on the first global layout so the tooltip is shown only once, even
                    // though layouts keep coming.
                    host.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    showDelayed(host, highlighted, tooltip, Math.max(0, delayMs));
                }
            });
        }
    }

    public static void showDelayed(final ViewGroup host,
                            final View highlighted,
                            final Tooltip tooltip,
                            final long delayMs) {
        // With a positive delay the show runs later on a Handler bound to the calling thread's
        // looper and first checks that the host is still attached; with zero or less it shows at
        // once without that check.
        if (delayMs > 0) {
            new Handler().postDelayed(() -> {
                // perform some validation when initiating show
                showIfAttached(host, tooltip, highlighted);
            }, delayMs);
        } else {
            tooltip.doShow(host, highlighted);
        }
    }

    public static void showIfAttached(final ViewGroup host, final Tooltip tooltip, View highlighted) {
        // Skips the show if the host left its window during the delay, e.g. because the screen was
        // closed.
        if (host.isAttachedToWindow()) {
            tooltip.doShow(host, highlighted);
        }
    }

    public final void doShow(ViewGroup container,
                        View highlighted) {
        // Guards against showing twice or after cancel(); SHOWED and NEW pass, so a dismissed
        // tooltip can be shown again.
        if (state == State.CANCELLED || state == State.SHOWING) {
            CommonUtils2.logWarning("ignored Tooltip.show(...) - state.ordinal() = " + state.ordinal());
            return;
        }
        // Clears any arrow and content left from an earlier show before the subclass hook and the
        // new layout run.
        this.container.removeAllViews();
        onAttach(this.container);
        // Must come before the arrow layout params are read: createLayoutParams may flip the
        // gravity and replace arrowView, and the new arrowView is the one added below.
        FrameLayout.LayoutParams contentLayoutParams = createLayoutParams(container, getHighlightRect(highlighted), getVisibleRect(container), highlighted);
        Rect highlightRect = Tooltip.this.getHighlightRect(highlighted);
        Rect visibleFrame = getVisibleRect(container);
        // The arrow layout is sized to the highlight rect and then moved by its margins to sit
        // over the highlighted view.
        FrameLayout.LayoutParams arrowLayoutParams = new FrameLayout.LayoutParams(highlightRect.width(), highlightRect.height());
        positionArrow(highlightRect, visibleFrame, container.getPaddingTop(), container.getPaddingLeft(), container.getPaddingRight(), arrowLayoutParams, contentLayoutParams);
        // The arrow is added before the content so the body is drawn above it.
        this.container.addView(arrowView, arrowLayoutParams);
        this.container.addView(contentView, contentLayoutParams);
        container.addView(this.container);
        // SHOWING is set only after the overlay is attached; it is what lets the back key dismiss.
        state = State.SHOWING;
        attachedGroup = container;
        this.highlightRect = getHighlightRect(highlighted);
        // stays shown until dismissed by a tap on the container or by the back key
        installBackHandler(container);
        // Listeners are registered on the host, not the highlighted view, so any relayout or
        // scroll inside the host can move the tooltip.
        registerListeners(container, highlighted);
    }

    public final void registerListeners(ViewGroup host, final View highlighted) {
        // Both listeners capture host and highlighted; unregisterListeners removes them through
        // the stored references.
        layoutListener = () -> onLayoutChanged(host, highlighted);
        scrollListener = () -> onScrolled(host, highlighted);
        final ViewTreeObserver viewTreeObserver = host.getViewTreeObserver();
        viewTreeObserver.addOnGlobalLayoutListener(layoutListener);
        viewTreeObserver.addOnScrollChangedListener(scrollListener);
    }

    public final void onLayoutChanged(final ViewGroup host, final View highlighted) {
        updateHighlightRect(host, highlighted);
    }

    public final void onScrolled(final ViewGroup host, final View highlighted) {
        updateHighlightRect(host, highlighted);
    }

    public final void updateHighlightRect(final ViewGroup host, final View highlighted) {
        Rect newHighlightRect = getHighlightRect(highlighted);
        // Relayout only on a real change: updateLayout requests layout, which fires the global
        // layout listener again, and an equal rect ends that cycle.
        if (!newHighlightRect.equals(highlightRect)) {
            highlightRect = newHighlightRect;
            // update the tooltip display whenever highlighted view is moved / display area changes
            // reposition arrow and content
            updateLayout(host, highlighted);
        }
    }

    /**
     * Updates actual sizes and positions of popup
     */
    public void updateLayout(ViewGroup parent, View highlighted) {
        Rect highlightRect = getHighlightRect(highlighted);
        Rect visibleFrame = getVisibleRect(parent);
        // The arrow must already have layout params from doShow; otherwise the update is logged
        // and skipped.
        final FrameLayout.LayoutParams arrowParams = (FrameLayout.LayoutParams) arrowView.getLayoutParams();
        if (arrowParams == null) {
            CommonUtils2.logError("Toolip.update Tooltip was not updated. No layout params of highlighted view");
            return;
        }
        // createLayoutParams may rebuild arrowView when the tooltip flips sides; the new view is
        // swapped in at index 0, below the content, reusing the old layout params.
        final View oldArrowView = arrowView;
        FrameLayout.LayoutParams contentLayoutParams = createLayoutParams(parent, highlightRect, visibleFrame, highlighted);
        if (arrowView != oldArrowView) {
            container.removeView(oldArrowView);
            container.addView(arrowView, 0, arrowParams);
        }
        positionArrow(getHighlightRect(highlighted), getVisibleRect(parent), parent.getPaddingTop(), parent.getPaddingLeft(), parent.getPaddingRight(), arrowParams, contentLayoutParams);
        arrowView.setLayoutParams(arrowParams);
        contentView.setLayoutParams(contentLayoutParams);
        container.requestLayout();
        parent.requestLayout();
    }

    public final Rect getVisibleRect(ViewGroup parent) {
        final Rect r = new Rect();
        parent.getGlobalVisibleRect(r);
        return r;
    }

    public final void positionArrow(Rect highlightRect, Rect visibleFrame, int paddingTop, int paddingLeft, int paddingRight, FrameLayout.LayoutParams arrowParams, FrameLayout.LayoutParams contentLayoutParams) {
        // The arrow is offset from the right edge in RTL layouts and from the left edge otherwise,
        // relative to the host's visible frame minus its padding.
        if (BaseUIUtil.isRtl()) {
            arrowParams.rightMargin = visibleFrame.right - highlightRect.right - paddingRight;
        } else {
            arrowParams.leftMargin = highlightRect.left - visibleFrame.left - paddingLeft;
        }
        arrowParams.topMargin = highlightRect.top - visibleFrame.top - paddingTop;
        // postition left margin of arrow as relative to the tooltip body so arrow is in boundaries of the tooltip body
        if (arrowContainer != null) {
            // MATCH_PARENT and WRAP_CONTENT are not real sizes, so the body width falls back to
            // its last measured width.
            final int popupWidth = contentLayoutParams.width == ViewGroup.LayoutParams.MATCH_PARENT || contentLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ? contentView.getMeasuredWidth() : contentLayoutParams.width;
            final int absoluteHorizontalGravity = android.view.Gravity.getAbsoluteGravity(gravity, container.getLayoutDirection()) & android.view.Gravity.HORIZONTAL_GRAVITY_MASK;
            int popupBodyLeft = 0, popupBodyRight = 0;
            // Finds where the body's left and right edges fall inside the visible frame for its
            // horizontal gravity; anything other than right or centre is treated as left-anchored.
            switch (absoluteHorizontalGravity) {
                case android.view.Gravity.RIGHT: {
                    popupBodyRight = visibleFrame.width() - contentLayoutParams.rightMargin;
                    popupBodyLeft = popupBodyRight - popupWidth;
                    break;
                }
                case android.view.Gravity.CENTER_HORIZONTAL:
                    popupBodyLeft = visibleFrame.width() / 2 - popupWidth / 2 + contentLayoutParams.leftMargin - contentLayoutParams.rightMargin;
                    popupBodyRight = popupBodyLeft + popupWidth;
                    break;
                default: {
                    popupBodyLeft = contentLayoutParams.leftMargin;
                    popupBodyRight = popupBodyLeft + popupWidth;
                    break;
                }
            }
            // Keeps the arrow within the body, at least arrowMargin from each edge: with arrowSize
            // 20 and a highlight centred at x 30, arrowLeft is 20; if the body starts at 16 and
            // arrowMargin is 12, 20 < 28, so the offset becomes 28 minus the highlight's left
            // offset in the frame.
            int arrowLeft = highlightRect.centerX() - arrowSize / 2;
            int newArrowOffset;
            if (arrowLeft < popupBodyLeft + arrowMargin) {
                newArrowOffset = popupBodyLeft + arrowMargin - (highlightRect.left - visibleFrame.left);
            } else if (arrowLeft > popupBodyRight - arrowMargin - arrowSize) {
                newArrowOffset = popupBodyRight - arrowMargin - arrowSize - (highlightRect.left - visibleFrame.left);
            } else {
                // When the arrow already fits, the arrow column keeps whatever offset and gravity
                // it had from an earlier call.
                return;
            }
            final ViewGroup.LayoutParams lp = arrowContainer.getLayoutParams();
            // The offset applies only if the arrow column sits in a LinearLayout, and it is
            // measured from the start of the arrow layout.
            if (lp instanceof LinearLayout.LayoutParams) {
                LinearLayout.LayoutParams lpLinear = (LinearLayout.LayoutParams) lp;
                lpLinear.leftMargin = newArrowOffset;
                lpLinear.gravity = android.view.Gravity.START;
                arrowContainer.setLayoutParams(lpLinear);
            }
        }
    }

    // Builds the highlight view together with the arrow pointing towards the highlighted view.
    public final View createArrowLayout(final Context context, Drawable backgroundDrawable, int color, int gravity, Integer strokeColor) {
        TriangleDrawable backgroundArrow = new TriangleDrawable(color, strokeColor);
        LinearLayout backgroundLayout = (LinearLayout) createIconView(context, backgroundDrawable);
        // For arrow on top
        int arrowGravityTop = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? 1 : 0;
        LinearLayout contentArrow = new LinearLayout(context);
        contentArrow.setOrientation(LinearLayout.VERTICAL);
        ImageView arrowView = new ImageView(context);
        backgroundArrow.setDirection(arrowGravityTop != 0 ? TriangleDrawable.Direction.NORTH : TriangleDrawable.Direction.SOUTH);

        arrowView.setImageDrawable(backgroundArrow);
        final LinearLayout.LayoutParams arrowParams = new LinearLayout.LayoutParams(arrowSize, arrowSize);
        contentArrow.addView(arrowView, arrowParams);

        View colorView = new View(context);
        colorView.setBackgroundColor(color);
        // Index 1 puts the colour block after the triangle, index 0 before it, so the triangle
        // always faces the highlighted view.
        contentArrow.addView(colorView, arrowGravityTop, arrowParams);
        // The column is arrowSize wide and two arrowSize tall, one for the triangle and one for
        // the colour block; getArrowOffset adds space on the side facing the view.
        LinearLayout.LayoutParams backgroundParams = new LinearLayout.LayoutParams(arrowSize, 2 * arrowSize);
        if (arrowGravityTop != 0) {
            backgroundParams.setMargins(0, getArrowOffset(), 0, 0);
        } else {
            backgroundParams.setMargins(0, 0, 0, getArrowOffset());
        }
        // Inserted into the inflated highlight layout at index 1 for top gravity and at index 0
        // otherwise.
        backgroundLayout.addView(contentArrow, arrowGravityTop, backgroundParams);
        backgroundLayout.setElevation(ResUtils.getDimensionPixelSize(DimenRes.tooltip_elevation));
        // Overwritten on every call, so after a flip positionArrow moves the column of the new
        // arrow layout.
        arrowContainer = contentArrow;
        return backgroundLayout;
    }

    /**
     * Subclass hook for extra gap between the highlighted view and the arrow column; zero here.
     */
    public int getArrowOffset() {
        return 0;
    }


    /**
     * A null drawable leaves the highlight image empty, which is how HighlightMode NONE shows no
     * highlight.
     */
    public final View createIconView(final Context context, Drawable backgroundDrawable) {
        final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        final View contentView = inflater.inflate(LayoutIds.tooltip_highlight, null);
        final ImageView backgroundView = contentView.findViewById(ViewIds.highlight_image);
        if (backgroundDrawable != null) {
            backgroundView.setImageDrawable(backgroundDrawable);
        }
        return contentView;
    }

    public final FrameLayout.LayoutParams createLayoutParams(final ViewGroup parent, Rect highlightRect, Rect visibleFrame, View highlighted) {
        final int parentWidth = parent.getWidth();
        final int parentHeight = parent.getHeight();

        // Width is capped at the parent's width and height is unconstrained, so contentHeight is
        // the full height the body wants.
        final int measureSpecW = View.MeasureSpec.makeMeasureSpec(parentWidth, View.MeasureSpec.AT_MOST);
        final int measureSpecH = View.MeasureSpec.UNSPECIFIED;
        contentView.measure(measureSpecW, measureSpecH);
        final int contentHeight = contentView.getMeasuredHeight();
        final int contentMeasuredWidth = contentView.getMeasuredWidth();
        // The default width is two thirds of the parent, or MATCH_PARENT for fullHeight or compact
        // tooltips.
        final FrameLayout.LayoutParams contentLayoutParams = new FrameLayout.LayoutParams(getMaxWidthFor(parentWidth), fullHeight ? ViewGroup.LayoutParams.MATCH_PARENT : ViewGroup.LayoutParams.WRAP_CONTENT);

        Rect finalHightlightRect = highlightRect;
        Rect finalVisibleFrame = visibleFrame;
        if (!fullHeight) {
            int gravityFlags = gravity;
            int absoluteHorizontalGravity = android.view.Gravity.getAbsoluteGravity(gravityFlags, parent.getLayoutDirection()) & android.view.Gravity.HORIZONTAL_GRAVITY_MASK;
            int absoluteVerticalGravity = android.view.Gravity.getAbsoluteGravity(gravityFlags, parent.getLayoutDirection()) & android.view.Gravity.VERTICAL_GRAVITY_MASK;
            switch (absoluteVerticalGravity) {
                case Gravity.TOP: {
                    int bottom = highlightRect.bottom + contentHeight;
                    // Top gravity puts the body below the view; with parentHeight 1000, a
                    // highlight from 850 to 900 and contentHeight 300, bottom is 1200, top is 550
                    // and not negative, so the body moves above.
                    if (bottom >= parentHeight) {//  not enough space below the highlight rect
                        int top = highlightRect.top - contentHeight;
                        // It also flips when both sides overflow but the overflow below is larger
                        // than the overflow above.
                        if (top >= 0 || bottom - parentHeight > -top) {
                            // move the tooltip above; highlight rect and arrow have to be rebuilt for the new gravity
                            gravity = absoluteHorizontalGravity | android.view.Gravity.BOTTOM;
                            // Both the rect and the arrow depend on the new gravity, so both are
                            // rebuilt; this mutates the tooltip's gravity and arrowView as a side
                            // effect.
                            finalHightlightRect = getHighlightRect(highlighted);
                            this.arrowView = createArrowLayout(container.getContext(), backgroundDrawable, arrowColor, gravity, strokeColor);
                            absoluteVerticalGravity = Gravity.BOTTOM;
                        }
                    }
                    break;
                }
                case Gravity.BOTTOM: {
                    int top = highlightRect.top - contentHeight;
                    // Mirror case: the body is meant to sit above, and moves below when top is
                    // zero or less and either the body fits below or the overflow above is larger.
                    if (top <= 0) {//  not enough space above the highlight rect
                        int bottom = highlightRect.bottom + contentHeight;
                        if (bottom <= parentHeight || -top > bottom - parentHeight) {
                            // move the tooltip below; highlight rect and arrow have to be rebuilt for the new gravity
                            gravity = absoluteHorizontalGravity | android.view.Gravity.TOP;
                            finalHightlightRect = getHighlightRect(highlighted);
                            this.arrowView = createArrowLayout(container.getContext(), backgroundDrawable, arrowColor, gravity, strokeColor);
                            absoluteVerticalGravity = Gravity.TOP;
                        }
                    }
                    break;
                }
            }

            switch (absoluteVerticalGravity) {
                case Gravity.BOTTOM:
                    // The body overlaps the highlight rect by getArrowLength so it meets the
                    // arrow; margins are measured inside the host's padding.
                    contentLayoutParams.bottomMargin = parentHeight - parent.getPaddingBottom() - (finalHightlightRect.top + getArrowLength() - finalVisibleFrame.top);
                    break;
                case Gravity.TOP:
                    contentLayoutParams.topMargin = finalHightlightRect.bottom - getArrowLength() - finalVisibleFrame.top - parent.getPaddingTop();
                    break;
            }
            //calculate horizontal gravity and also reset width and margins of content and popup to full width then set final width
            if (compact) {
                // Compact tooltips drop the highlight-relative placement and use the same fixed
                // margin on both sides.
                int p = ResUtils.getDimensionPixelSize(DimenRes.tooltip_compact_margin);
                contentLayoutParams.leftMargin = p;
                contentLayoutParams.rightMargin = p;
            } else {
                switch (absoluteHorizontalGravity) {
                    case Gravity.LEFT:
                        contentLayoutParams.leftMargin = computeLeftMargin(finalHightlightRect, finalVisibleFrame, parent.getPaddingLeft());
                        break;
                    case Gravity.RIGHT: {
                        contentLayoutParams.rightMargin = computeRightMargin(finalVisibleFrame, finalHightlightRect, parent.getPaddingRight());
                        break;
                    }
                    case Gravity.CENTER_HORIZONTAL:
                        // Centred bodies are shifted toward the view and limited to twice its
                        // distance from the frame edge: frame width 1000 with centre 500 and a
                        // view centred at 300 gives diffX -200, leftMargin -200 and a width cap of
                        // 2 x 300 = 600.
                        int highlightCenterX = finalHightlightRect.centerX();
                        int bodyCenterX = finalVisibleFrame.centerX();
                        int diffX = highlightCenterX - bodyCenterX;
                        if (diffX < 0) {
                            contentLayoutParams.leftMargin = diffX;
                            int maxLeftWidth = (finalVisibleFrame.width() / 2) + diffX;
                            if (contentLayoutParams.width > maxLeftWidth * 2) {
                                contentLayoutParams.width = maxLeftWidth * 2;
                            }
                        } else if (diffX > 0) {
                            contentLayoutParams.rightMargin = -diffX;
                            int maxRightWidth = (finalVisibleFrame.width() / 2) - diffX;
                            if (contentLayoutParams.width > maxRightWidth * 2) {
                                contentLayoutParams.width = maxRightWidth * 2;
                            }
                        }
                        // If the subclass's fixed width is larger than the width computed so far,
                        // it is used anyway and the body is re-anchored left or right on the side
                        // the view lies, with the gravity updated to match.
                        if (getFixedWidth() != -1) {
                            // set max fixed width and paddings suitable for gravity
                            int fixedWidth = getFixedWidth();
                            if (fixedWidth > contentLayoutParams.width) {
                                contentLayoutParams.width = fixedWidth;
                                if (diffX < 0) {
                                    absoluteHorizontalGravity = Gravity.LEFT;
                                    contentLayoutParams.leftMargin = computeLeftMargin(finalHightlightRect, finalVisibleFrame, parent.getPaddingLeft());
                                } else {
                                    absoluteHorizontalGravity = Gravity.RIGHT;
                                    contentLayoutParams.rightMargin = computeRightMargin(finalVisibleFrame, finalHightlightRect, parent.getPaddingRight());
                                }
                                gravity = absoluteVerticalGravity | absoluteHorizontalGravity;
                            }
                        }
                        break;

                }
            }
            // Last clamp: if the width, or the measured width for WRAP_CONTENT, exceeds what the
            // margins leave, the body is made one pixel narrower than that space.
            int contentMaxWidth = parentWidth - contentLayoutParams.leftMargin - contentLayoutParams.rightMargin;
            if (contentMaxWidth < (contentLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT || contentLayoutParams.width == ViewGroup.LayoutParams.WRAP_CONTENT ? contentMeasuredWidth : contentLayoutParams.width)
            ) {
                //set max width
                contentLayoutParams.width = contentMaxWidth - 1;
            }
            contentLayoutParams.gravity = gravity;
        }
        return contentLayoutParams;
    }

    public int computeLeftMargin(Rect highlightRect, Rect visibleFrame, int paddingLeft) {
        if (compact) {
            return 0;
        }
        // Places the body 8 pixels to the left of the view, e.g. a view 100 pixels into a frame
        // with no padding gives 92; a left system inset wider than the padding raises it to clear
        // the inset.
        int leftDiff = highlightRect.left - visibleFrame.left - paddingLeft - 8;
        Insets insets = ScreenMetrics.getSystemInsets();
        if (insets != null && insets.left > paddingLeft) {
            leftDiff = Math.max(leftDiff, insets.left - visibleFrame.left - paddingLeft);

        }
        return leftDiff;
    }

    public int computeRightMargin(Rect visibleFrame, Rect highlightRect, int paddingRight) {
        if (compact) {
            return 0;
        }
        // Mirror of computeLeftMargin on the right, but the inset floor subtracts only the
        // padding, not the frame offset.
        int rightDiff = visibleFrame.right - highlightRect.right - paddingRight - 8;
        Insets insets = ScreenMetrics.getSystemInsets();
        if (insets != null && insets.right > paddingRight) {
            rightDiff = Math.max(rightDiff, insets.right - paddingRight);
        }
        return rightDiff;
    }

    public void setCompact(boolean isFast) {
        compact = isFast;
    }

    public int getMaxWidthFor(int parentWidth) {
        // A 900-pixel parent gives 600 as the default width.
        return fullHeight || compact ? ViewGroup.LayoutParams.MATCH_PARENT : parentWidth * 2 / 3;
    }

    public int getArrowLength() {
        // 1.3 times the arrow size, truncated, e.g. 13 for an arrowSize of 10; used as the overlap
        // between body and highlight rect.
        return (int) (arrowSize * 1.3);
    }

    /**
     * -1 means no fixed width; subclasses return a width to force it in the centred case.
     */
    public int getFixedWidth() {
        return -1;
    }

    /**
     * Subclass hook, called on each show after the overlay is cleared and before anything is
     * measured.
     */
    public void onAttach(FrameLayout container) {

    }

    public void setOnDismissListener(Runnable listener) {
        dismissListener = listener;
    }

    public void setOnDismissAction(Runnable action) {
        setOnDismissListener(action);
    }

    /**
     * The window callback and listeners are released first, so no back key or relayout reaches a
     * tooltip being removed.
     */
    public final void dismiss() {
        restoreWindowCallback();
        unregisterListeners();
        final ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
            // The type is recorded as shown only when the overlay was actually attached, so
            // dismissing a tooltip that never appeared records nothing.
            if (type != null) {
                type.saveAsShown();
            }
            state = State.SHOWED;
        }
        // The listener runs even when nothing was attached, so repeated dismiss calls run it each
        // time.
        if (dismissListener != null) {
            dismissListener.run();
        }
    }

    /** The user closed the tooltip: it is dismissed and recorded as shown. */
    public final void hide() {
        dismiss();
    }

    /**
     * Removes the tooltip without marking it as shown.
     */
    public final void dismissQuietly() {
        // Same steps as dismiss except that the type is not recorded as shown.
        restoreWindowCallback();
        unregisterListeners();
        final ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
            state = State.SHOWED;
        }
        if (dismissListener != null) {
            dismissListener.run();
        }
    }

    public final void unregisterListeners() {
        if (attachedGroup != null) {
            final ViewTreeObserver viewTreeObserver = attachedGroup.getViewTreeObserver();
            // A dead ViewTreeObserver throws if listeners are removed from it, so removal is
            // skipped in that case.
            if (viewTreeObserver.isAlive()) {
                if (layoutListener != null) {
                    viewTreeObserver.removeOnGlobalLayoutListener(layoutListener);
                }
                if (scrollListener != null) {
                    viewTreeObserver.removeOnScrollChangedListener(scrollListener);
                }
            }
        }
        // The fields are cleared whether or not removal happened, so a later show starts fresh.
        layoutListener = null;
        scrollListener = null;
        attachedGroup = null;
        highlightRect = null;
    }

    public int getGravity() {
        return gravity;
    }

    /**
     * Unlike dismiss, cancel sets CANCELLED even when not attached, does not record the type and
     * does not run the dismiss listener; doShow then refuses any further show.
     */
    public final void cancel() {
        restoreWindowCallback();
        unregisterListeners();
        ViewParent parent = container.getParent();
        if (parent != null) {
            ((ViewGroup) parent).removeView(container);
        }
        state = State.CANCELLED;
    }

    public final boolean onTouch(boolean consume, View view, MotionEvent event) {
        // Any touch that ends on the overlay dismisses; the consume flag passed at construction
        // decides whether the overlay keeps the touch event.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            dismiss();
        }
        return consume;
    }

    /**
     * Wraps the window callback of the hosting activity so that the back key dismisses the tooltip.
     */
    public final void installBackHandler(final View hostView) {
        // Only dismissable tooltips whose context unwraps to an Activity install the handler.
        Activity activity = isDismissable() ? findActivity(hostView.getContext()) : null;
        if (activity == null) {
            return;
        }
        window = activity.getWindow();
        originalCallback = window.getCallback();
        // setup the keyevent dispatcher
        windowCallback = new WindowCallbackWrapper(originalCallback) {
            @Override
            public boolean dispatchKeyEvent(KeyEvent event) {
                // Every back key event is swallowed while the wrapper is installed; only the key
                // release while SHOWING dismisses, so a back press never reaches the activity
                // during that time.
                if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                    if (event.getAction() == KeyEvent.ACTION_UP && state == State.SHOWING) {
                        Tooltip.this.dismiss();
                    }
                    return true;
                }
                return super.dispatchKeyEvent(event);
            }
        };
        // set the callback capable of dispatching backkey events.
        window.setCallback(windowCallback);
    }

    public final void restoreWindowCallback() {
        // The original callback is restored only if our wrapper is still the window's callback; if
        // something wrapped it later, the chain is left alone, but the saved references are
        // cleared either way.
        if (window != null && window.getCallback() == windowCallback) {
            // Remove ourselves from the chain if possible; if another callback wrapped us on top of our
            // wrapper, this is a no-op.
            window.setCallback(originalCallback);
        }
        window = null;
        windowCallback = originalCallback = null;
    }

    public static Activity findActivity(Context context) {
        // Unwraps nested ContextWrappers until an Activity is found; a context that is not a
        // ContextWrapper, such as the application's base context, gives null.
        while (context instanceof ContextWrapper) {

            if (context instanceof Activity) {
                return (Activity) context;
            }
            context = ((ContextWrapper) context).getBaseContext();
        }
        return null;
    }

    public static State getStateOf(Tooltip tooltip) {
        return tooltip.state;
    }

    public State getState() {
        return state;
    }

    public TooltipType getType() {
        return type;
    }
}
