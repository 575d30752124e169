package cymerex;

import android.view.View;
import android.widget.TextView;

import app.model.ColumnItem;
import app.partition.portfolio.CymeRexRow;
import app.partition.portfolio.PartitionedRowsAnimation;

import atws.app.R;
import atws.shared.activity.partitions.CymeRexRowType;
import atws.shared.ui.table.ColumnRenderer;
import atws.util.UiUtil;

/**
 * Base of the holders of the partitioned portfolio's section and subsection rows: the row view,
 * the content part that expands and collapses inside its parent, and the title, subtitle and
 * loading views every group row has.
 */
public abstract class AccountRelatedData extends ColumnRenderer {

    public final View rootView;
    /** The row view, under the name row holders use for it. */
    public final View itemView;
    public final View contentView;
    public final View rowParent;
    public final TextView titleView;
    public final TextView subtitleView;
    public final View progressView;
    /** The group's values; rows that show a button in their place hide them. */
    public final View primaryValue;
    public final View secondaryValue;

    public AccountRelatedData(View view) {
        super(view);
        rootView = view;
        itemView = view;
        View content = view.findViewById(R.id.row_content);
        contentView = content != null ? content : view;
        rowParent = contentView != view && contentView.getParent() instanceof View ? (View) contentView.getParent() : view;
        titleView = view.findViewById(R.id.title);
        subtitleView = view.findViewById(R.id.subtitle);
        progressView = view.findViewById(R.id.progress);
        primaryValue = view.findViewById(R.id.primary_value);
        secondaryValue = view.findViewById(R.id.secondary_value);
    }

    /** The view of the row's content under its section header row. */
    public View getContentView(View sectionHeaderRow, int position) {
        return contentView;
    }

    /**
     * Called when the row takes part in an animation that another row's tap started; the base
     * row moves with the animation as it is.
     */
    public void onSharedAnimation(AnimationHelper.SharedAnimation sharedAnim, PartitionedRowsAnimation animation, CymeRexRow row) {
    }

    /** The title as the row shows it; the base shows the group's title unchanged. */
    public String adjustTitle(String header) {
        return header;
    }

    /**
     * The view that moves when the row changes to the given state.
     */
    public abstract View getAnimatedView(View baseView, int toStateResourceId);

    /**
     * Called on each frame of a running animation with the share of the row that is shown.
     */
    public abstract void onAnimationProgress(RowAnimator.Target target, PartitionedRowsAnimation animation, float ratio);

    /**
     * Called once when an animation that includes this row starts.
     */
    public abstract void prepareAnimation(RowAnimator.Target target, PartitionedRowsAnimation animation, CymeRexRow row);

    /**
     * Fills the row; returns the view to animate while an animation is attached to the row, else
     * null.
     */
    public abstract View bindView(CymeRexRow row, CymeRexRowType rowType);

    /** Shows the row as selected or not (the selected state of its root view). */
    public void setSelectedState(boolean isSelected) {
        rootView.setSelected(isSelected);
    }

    /** Fills the row of the given type; rows that add to the base filling override this. */
    public View bindRow(CymeRexRow row, CymeRexRowType rowType) {
        return bindView(row, rowType);
    }

    @Override
    public void bindData(ColumnItem data) {
        if (data instanceof CymeRexRow) {
            CymeRexRow row = (CymeRexRow) data;
            bindRow(row, row.resolveType());
        }
    }

    /**
     * Shows the group's title and subtitle (a missing one hides its view), the loading indicator
     * while the group loads, and lets only selectable groups take clicks.
     */
    public void bindAccountData(CymeRexRow.PositionGroupRow group) {
        bindText(titleView, adjustTitle(group.getGroupTitle()));
        bindText(subtitleView, group.getGroupSubtitle());
        if (progressView != null) {
            UiUtil.setVisibleOrGone(progressView, group.isGroupLoading());
        }
        rootView.setClickable(group.isGroupSelectable());
    }

    private static void bindText(TextView view, String text) {
        if (view != null) {
            boolean hasText = text != null && !text.isEmpty();
            view.setText(hasText ? text : "");
            UiUtil.setVisibleOrGone(view, hasText);
        }
    }
}
