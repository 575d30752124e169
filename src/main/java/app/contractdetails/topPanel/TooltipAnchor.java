/*
 * Shows a tooltip describing a Record next to an anchor view inside a parent ViewGroup. show()
 * snapshots the anchor into a bitmap used as the tooltip background, then builds a RecordTooltip
 * with market-data and trading-permission rows and displays it through Tooltip.show. A layout
 * listener registered in the constructor forwards anchor layout changes to the tooltip only while
 * it is showing. hideTooltip and hideIfShowing cancel the tooltip and drop the reference.
 */
package app.contractdetails.topPanel;

import app.resources.ColorIds;
import app.resources.DimenRes;
import app.resources.LayoutIds;
import app.resources.ViewIds;
import resources.ResourceUtils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.transition.TransitionManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import atws.activity.contractdetails.TradingPermissionUtils;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.util.BaseUIUtil;

import control.Record;

/**
 * Shows a record tooltip anchored to a view.
 */
public class TooltipAnchor {

    public final ViewGroup parent;
    public final View anchor;
    /**
     * Current tooltip; null before the first show and after hideTooltip.
     */
    public RecordTooltip tooltip;
    /**
     * Record last passed to show; it is kept after the tooltip is hidden.
     */
    public Record record;

    public TooltipAnchor(ViewGroup parent, View anchor) {
        this.parent = parent;
        this.anchor = anchor;

        // Registered once for the lifetime of this object, so a tooltip shown later still follows
        // anchor layout changes.
        anchor.addOnLayoutChangeListener(
                (v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom)
                        -> onAnchorLayoutChanged(v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom));
    }

    /**
     * Renders the content of the anchor view and returns it as a BitmapDrawable.
     */
    public final BitmapDrawable captureAnchorDrawable() {
        Context context = parent.getContext();
        // The anchor must already be laid out, since Bitmap.createBitmap throws
        // IllegalArgumentException for a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(anchor.getWidth(), anchor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bitmap);
        // Drawing fills the bitmap the drawable already wraps, so the drawable shows the anchor's
        // current look.
        anchor.draw(canvas);
        return drawable;
    }

    public void hideTooltip() {
        if (tooltip != null) {
            tooltip.cancel();
            // Clearing the field makes isShowing false right away and lets the next show start
            // from a fresh tooltip.
            tooltip = null;
        }
    }

    public final boolean isShowing() {
        // Only the SHOWING state counts; a tooltip in any other state is treated as hidden.
        return tooltip != null
                && tooltip.getState() == Tooltip.State.SHOWING;
    }

    public final void onAnchorLayoutChanged(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        if (isShowing()) {
            tooltip.onLayoutChanged(parent, anchor);
        }
    }

    /**
     * Hides the tooltip, returns true if it was shown.
     */
    public boolean hideIfShowing() {
        if (isShowing()) {
            hideTooltip();
            return true;
        } else {
            return false;
        }
    }

    public void show(Record record) {
        this.record = record;
        // Starts a delayed transition on parent so the view changes made while the tooltip
        // attaches are animated.
        TransitionManager.beginDelayedTransition(parent);
        BitmapDrawable background = captureAnchorDrawable();
        tooltip = new RecordTooltip(parent.getContext(), background, this.record);
        Tooltip.show(parent, tooltip, anchor);
    }

    public static class RecordTooltip extends Tooltip {

        /**
         * Resolved once at class initialisation and used both as the arrow offset and as extra
         * height in getHighlightRect.
         */
        public static final int ARROW_SIZE = ResourceUtils.getDimensionPixelSize(DimenRes.tooltipArrowSize);

        public RecordTooltip(Context context, Drawable background, Record rec) {
            // Anchors the bubble at top-left, or top-right in right-to-left layouts, with the
            // captured anchor image as background and the theme tooltip colour.
            super(context, LayoutIds.tooltipContent, background,
                    BaseUIUtil.getThemeColor(context, ColorIds.tooltipColor),
                    (BaseUIUtil.isRtlLayout() ? Gravity.RIGHT : Gravity.LEFT) | Gravity.TOP,
                    false, null, true);
            View rootView = getContentView();
            View attributesView = rootView.findViewById(ViewIds.attributesContainer);
            ImageView attributesIconView = rootView.findViewById(ViewIds.attributesIcon);
            TextView attributesTextView = rootView.findViewById(ViewIds.attributesText);
            // The market-data row needs both a non-zero icon and a non-zero status text; if either
            // is 0 the whole row is hidden.
            int mktDataLevel = BaseUIUtil.getMktDataShowModeForRecord(rec, rec.getMktDataAvailability(), true);
            int attributesIconResId = BaseUIUtil.getImpactIconResByType(mktDataLevel);
            int orderStatusRes = BaseUIUtil.getOrderStatusRes(mktDataLevel);
            if (attributesIconResId != 0 && orderStatusRes != 0) {
                attributesIconView.setImageResource(attributesIconResId);
                attributesTextView.setText(orderStatusRes);
            } else {
                attributesView.setVisibility(View.GONE);
            }
            View tradingPermissionView = rootView.findViewById(ViewIds.tradingPermissionContainer);
            // The restriction row is shown only when the record has restriction reasons, whose
            // text is then rendered as HTML.
            boolean hasRestrictionReasons = TradingPermissionUtils.hasRestrictionReasons(rec);
            BaseUIUtil.setVisibleOrGone(tradingPermissionView, hasRestrictionReasons);
            if (hasRestrictionReasons) {
                TextView restrictionMessage = rootView.findViewById(ViewIds.restrictionMessage);
                restrictionMessage.setText(TradingPermissionUtils.toHtmlText(rec.getRestrictionReasons()));
            }
        }

        @Override public void onAttach(FrameLayout layout) {
            // Inflates the overlay layout and stretches it over the whole tooltip frame.
            View view = LayoutInflater.from(layout.getContext()).inflate(LayoutIds.tooltipOverlay, null);
            layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
        }

        @Override public int getArrowOffset() {
            return ARROW_SIZE;
        }

        /**
         * In left-to-right layouts the margin is the side margin resource minus location, e.g. 16
         * px minus 4 gives 12; in right-to-left layouts the parent's right-margin rule is used
         * instead.
         */
        @Override public int computeLeftMargin(Rect highlight, Rect bubble, int location) {
            return BaseUIUtil.isRtlLayout()
                    ? super.computeRightMargin(highlight, bubble, location)
                    : ResourceUtils.getDimensionPixelSize(DimenRes.tooltipSideMargin) - location;
        }

        /**
         * Mirror of computeLeftMargin: right-to-left layouts use side margin minus location,
         * left-to-right ones keep the parent's rule.
         */
        @Override public int computeRightMargin(Rect highlight, Rect bubble, int location) {
            return BaseUIUtil.isRtlLayout()
                    ? ResourceUtils.getDimensionPixelSize(DimenRes.tooltipSideMargin) - location
                    : super.computeRightMargin(highlight, bubble, location);
        }

        /**
         * Ignores the available width, so the bubble always wraps its content.
         */
        @Override public int getMaxWidthFor(int width) {
            return ViewGroup.LayoutParams.WRAP_CONTENT;
        }

        /**
         * @return the anchor's visible rect, extended on the side of the tooltip.
         */
        @Override public Rect getHighlightRect(View anchor) {
            Rect rect = new Rect();
            anchor.getGlobalVisibleRect(rect);

            // Converts the relative gravity to absolute using the content's layout direction, then
            // examines only its vertical part.
            int gravity = Gravity.getAbsoluteGravity(this.getGravity(), getContentView().getLayoutDirection());
            switch (gravity & Gravity.VERTICAL_GRAVITY_MASK) {
                // Top
                case Gravity.TOP:
                    // With TOP the rect grows downward by the inherited arrowSize plus ARROW_SIZE,
                    // e.g. 10 + 8 adds 18 px; BOTTOM grows it upward the same way, and other
                    // gravities leave it unchanged.
                    rect.bottom += arrowSize + ARROW_SIZE;
                    break;
                // Bottom
                case Gravity.BOTTOM:
                    rect.top -= arrowSize + ARROW_SIZE;
                    break;
            }

            return rect;
        }
    }

}
