/*
 * Binds the views of a row layout and routes their clicks to a RowCallbacks listener. The
 * set...Visible methods call toggleClick, which does nothing when the view's visibility already
 * matches the request; otherwise bindClick sets visibility and the listener, and updateVisibility
 * recomputes the status icon and status row. Each bindClick also adds a one-shot layout listener
 * on root that calls updateLabelText after the next layout, choosing between the full label and a
 * short "  +  " text.
 */
package app.quoteinfo.ui;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import resources.StringResources;

import app.resources.StringIds;
import app.resources.ViewIds;

import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.BaseUIUtil;

import control.Control;

public class RowButtonsHolder {
    public final TextView primaryText;
    public final TextView secondaryText;
    public final View primaryRow;
    public final View primaryIcon;

    public final TextView actionText;
    public final View actionIcon;
    public final TextView badgeText;
    public final View badgeIcon;
    public final View statusIcon;
    public final View statusRow;

    public final TextView labelText;
    public final View trailingView;

    public final ViewGroup root;

    public RowCallbacks callbacks;
    /**
     * Widest label width seen so far. It never shrinks, so once the label has been too wide the
     * short text stays until the room beside the trailing view grows.
     */
    public int maxLabelWidth = 0;

    public RowButtonsHolder(ViewGroup root, RowCallbacks callbacks) {
        this.root = root;
        primaryText = root.findViewById(ViewIds.primaryText);
        secondaryText = root.findViewById(ViewIds.secondaryText);
        primaryRow = root.findViewById(ViewIds.primaryRow);
        primaryIcon = root.findViewById(ViewIds.primaryIcon);
        actionText = root.findViewById(ViewIds.actionText);
        actionIcon = root.findViewById(ViewIds.actionIcon);
        badgeText = root.findViewById(ViewIds.badgeText);
        badgeIcon = root.findViewById(ViewIds.badgeIcon);
        statusIcon = root.findViewById(ViewIds.statusIcon);
        statusRow = root.findViewById(ViewIds.statusRow);
        labelText = root.findViewById(ViewIds.labelText);
        UserPersistentStorage.instance();
        trailingView = root.findViewById(ViewIds.trailingView);
        this.callbacks = callbacks;
    }

    /**
     * Used by the anonymous listeners to read the callbacks field at click time, so assigning new
     * callbacks later takes effect for listeners already bound.
     */
    public static RowCallbacks getCallbacks(RowButtonsHolder holder) {
        return holder.callbacks;
    }

    public static void relayout(RowButtonsHolder holder) {
        holder.updateLabelText();
    }

    /** Shortens the label when it does not fit next to the trailing view */
    public final void updateLabelText() {
        int parentWidth = root.getWidth();
        int labelWidth = labelText.getWidth();
        maxLabelWidth = Math.max(maxLabelWidth, labelWidth);
        // Example: root 300 wide, trailing view 120, widest label 200 gives 180 < 200, so the
        // short text is used; with root 400 the room is 280 and the full label returns.
        if (parentWidth - trailingView.getWidth() < maxLabelWidth){
            labelText.setText("  +  ");
        } else {
            labelText.setText(StringResources.getString(StringIds.moreLabel));
        }
        // Widths come from the last layout pass, so the choice depends on the views already being
        // measured; requestLayout lets the new text be measured.
        labelText.requestLayout();
    }

    public final void updateVisibility () {
        // The status icon shows only when the badge text and at least one of the action or
        // secondary texts are visible.
        boolean hasWarning = badgeText.getVisibility() == View.VISIBLE;
        boolean hasAction = actionText.getVisibility() == View.VISIBLE || secondaryText.getVisibility() == View.VISIBLE;
        if (hasWarning && hasAction) {
            statusIcon.setVisibility(View.VISIBLE);
        } else {
            statusIcon.setVisibility(View.GONE);
        }

        /* should the row be visible */
        hasWarning = badgeText.getVisibility() == View.VISIBLE;
        hasAction = actionText.getVisibility() == View.VISIBLE || secondaryText.getVisibility() == View.VISIBLE;

        // The status row needs the badge icon visible plus any visible badge, action or secondary
        // text.
        if ((hasAction || hasWarning) && badgeIcon.getVisibility() == View.VISIBLE) {
            statusRow.setVisibility(View.VISIBLE);
        } else {
            statusRow.setVisibility(View.GONE);
        }
    }

    public final void onFirstClick(View v) {
        callbacks.onHelpClicked();
    }

    public final void onSecondClick(View v) {
        callbacks.onDetailsClicked();
    }

    /**
     * Label clicks call onPrimaryClicked, and passing true always makes the label visible.
     */
    public void bindClicks() {
        bindClick(labelText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallbacks(RowButtonsHolder.this).onPrimaryClicked();
            }
        }, true);
    }

    /**
     * Badge text clicks reach onHelpClicked through onFirstClick.
     */
    public void setBadgeVisible(boolean timeSharted) {
        toggleClick(badgeText, this::onFirstClick, timeSharted);
    }

    /**
     * Badge icon clicks call onClose.
     */
    public void setActionVisible(boolean show) {
        toggleClick(badgeIcon, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallbacks(RowButtonsHolder.this).onClose();
            }
        }, show);
    }

    /**
     * Action text clicks call onActionClicked.
     */
    public void setPrimaryVisible(boolean isNotTrading) {
        toggleClick(actionText, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getCallbacks(RowButtonsHolder.this).onActionClicked();
            }
        }, isNotTrading);
    }

    /**
     * A null view is ignored. The click listener is replaced on each call, but a new layout
     * listener is added each time, so several calls before one layout pass queue several
     * relayouts.
     */
    public final void bindClick(View clickedView, View.OnClickListener listener, final boolean visible) {
        if (clickedView != null) {
            BaseUIUtil.setVisibleOrGone(clickedView, visible);
            clickedView.setOnClickListener(listener);
            root.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    relayout(RowButtonsHolder.this);
                    // Unregister self
                    v.removeOnLayoutChangeListener(this);
                }
            });
        }
    }

    public final void toggleClick(View v, View.OnClickListener listener, boolean show) {
        // A call that would not change visibility returns early, so the listener passed with it is
        // not installed.
        if ((v.getVisibility() == View.VISIBLE) == show) {
            return;
        }
        bindClick(v, listener, show);
        updateVisibility();
    }

    /**
     * secondaryText is always hidden here. The primary text and icon appear only when the row is
     * shown and the auth store reports the feature enabled, and then primary text clicks go to
     * onDetailsClicked.
     */
    public void setRowVisible(boolean show) {
        primaryRow.setVisibility(show ? View.VISIBLE : View.GONE);
        secondaryText.setVisibility(View.GONE);
        if (show && Control.getInstance().getAuthStore().isFeatureEnabled()) {
            primaryText.setVisibility(View.VISIBLE);
            primaryIcon.setVisibility(View.VISIBLE);
            primaryText.setOnClickListener(this::onSecondClick);
        } else {
            primaryText.setVisibility(View.GONE);
            primaryIcon.setVisibility(View.GONE);
        }
    }
}
