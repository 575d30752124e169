/*
 * A pending-tasks bottom sheet whose caption and layout depend on whether charts are enabled in
 * ConfigStorage. With charts it uses the parent caption and pending_tasks_layout; without charts
 * it uses REVIEW_TASKS and the account-menu layout.
 */
package atws.activity.base;

import resources.StringResources;

import atws.app.R;
import atws.shared.cqe.BaseCqePendingTasksBottomSheetFragment;
import atws.shared.persistent.ConfigStorage;

public class CqePendingTasksBottomSheetFragment extends BaseCqePendingTasksBottomSheetFragment {
    @Override
    public String getLinkCaption() {
        return ConfigStorage.instance.isChartEnabled() ? super.getLinkCaption() : StringResources.getString(R.string.REVIEW_TASKS);
    }

    @Override
    public int getLayoutResId() {
        return (ConfigStorage.instance.isChartEnabled() ? R.layout.pending_tasks_layout : R.layout.pending_tasks_layout_account_menu);
    }

    @Override
    public String getSubscriptionName() {
        return "CqePendingTasksBottomSheetFragment";
    }
}
