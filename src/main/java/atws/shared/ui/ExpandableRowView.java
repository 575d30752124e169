/*
 * Drives a row that shows or hides a content view, swapping a collapsed and an expanded indicator
 * and, when opened by the user, moving focus into the content. The constructor finds the views by
 * id inside the given row view, wires the toggle, and applies the initial state without moving
 * focus. Later toggles go through setExpanded, which does request focus. Subclasses supply
 * initViews, which runs before any of the final view fields are assigned.
 */
package atws.shared.ui;

import app.resources.ViewIds;

import android.view.View;
import android.widget.TextView;

import atws.shared.util.BaseUIUtil;

public abstract class ExpandableRowView {

    public boolean expanded;
    public final TextView titleView;
    public final View collapsedView;
    public final View expandedView;
    public final View toggleView;
    public final View view;
    public final View contentView;
    public final View focusView;

    /**
     * setInitialFocusId names the view to focus after an expand; if no view has that id, focus is
     * left alone.
     */
    public ExpandableRowView(View view, int contentViewId, int setInitialFocusId, String title, boolean expanded) {
        this.view = view;
        // Called from the constructor, so a subclass override runs before this class's view fields
        // are set and before the subclass's own field initialisers.
        initViews();
        // Used without a null check, so the row layout must contain the title id.
        titleView = view.findViewById(ViewIds.title);
        titleView.setText(title);
        collapsedView = view.findViewById(ViewIds.collapsed_indicator);
        expandedView = view.findViewById(ViewIds.expanded_indicator);
        contentView = view.findViewById(contentViewId);
        toggleView = view.findViewById(ViewIds.toggle);
        // The toggle view is optional; without it the row can only change through setExpanded or
        // applyExpanded.
        if ( toggleView != null ) {
            toggleView.setOnClickListener(toggleClickListener);
        }
        focusView = view.findViewById(setInitialFocusId);
        applyExpanded(expanded, false);
    }

    public abstract void initViews();

    /**
     * Declared after the constructor but initialised before the constructor body runs, since field
     * initialisers come first, so the listener exists when it is attached.
     */
    public final View.OnClickListener toggleClickListener = new View.OnClickListener() {
        @Override public void onClick(View v) { setExpanded(!expanded); }
    };

    public View getView() { return view; }

    public void setExpanded(boolean expanded) { applyExpanded(expanded, true); }

    public void applyExpanded(boolean expanded, boolean setFocusAfterExpand) {
        this.expanded = expanded;

        BaseUIUtil.setVisibleOrGone(collapsedView, !expanded);
        BaseUIUtil.setVisibleOrGone(expandedView, expanded);

        BaseUIUtil.setVisibleOrGone(contentView, expanded);
        // Focus moves only on an expand that asks for it, never on a collapse or on the
        // constructor's initial apply.
        if (expanded && setFocusAfterExpand) {
            requestFocusOnView();
        }
    }

    public boolean isExpanded() { return expanded; }

    public void requestFocusOnView() {
        if ( focusView == null )
            return;
        // Posted to the view's queue, so the focus request runs after the current call returns,
        // once the content has been made visible.
        focusView.post(new Runnable() {
            @Override
            public void run() {
                focusView.requestFocus();
            }
        });
    }

    public void setVisible(boolean visible) { getView().setVisibility(visible ? View.VISIBLE:View.GONE); }

    // When read-only, the row can no longer be toggled and its expand indicators are hidden
    public void setReadOnly(boolean readOnly) {
        // While read-only, the expanded indicator is INVISIBLE rather than GONE, so it keeps its
        // space. Turning read-only off restores the listener and sets the indicators from the
        // current flag. The content view is not changed either way.
        if (readOnly) {
            if (toggleView != null)
                toggleView.setOnClickListener(null);
            if (collapsedView != null)
                collapsedView.setVisibility(View.GONE);
            if (expandedView != null)
                expandedView.setVisibility(View.INVISIBLE);
        } else {
            if (toggleView != null)
                toggleView.setOnClickListener(toggleClickListener);
            BaseUIUtil.setVisibleOrGone(collapsedView, !expanded);
            BaseUIUtil.setVisibleOrGone(expandedView, expanded);
        }
    }
}
