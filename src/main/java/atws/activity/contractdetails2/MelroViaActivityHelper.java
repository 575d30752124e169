/*
 * Ties a MelroViaTableModel to the lifecycle of the MelroViaSection table section. Attaching links
 * the model to the section's table adapter and resets it. Showing or refreshing submits the
 * model's records. Unsubscribing queues a row clear on the UI thread. The model comes in through
 * setModel, which MelroViaSection.bindData calls with the table's own model, and every hook leaves
 * the model alone while it is null.
 */
package atws.activity.contractdetails2;

import android.app.Activity;

import atws.shared.persistent.CdSectionWrapperId;
import atws.shared.ui.table.BaseFixedColumnTableModelAdapter;

public class MelroViaActivityHelper extends BaseCdSectionSubscription {

    /**
     * Null until setModel runs; each hook below checks it before use.
     */
    public MelroViaTableModel model;

    public MelroViaActivityHelper(Activity activity) {
        super(activity, CdSectionWrapperId.REMOVABLE_RELATED_POSITIONS.getId());
    }

    /**
     * True only when a wrapper exists and is expanded; subscribeRecord uses it to decide whether
     * to submit records.
     */
    private boolean hasVisibleSection() {
        BaseCdSectionWrapper section = getWrapper();
        return section != null && section.isExpanded();
    }

    @Override
    public void attachWrapper(ContractDetailsActivity2 activity) {
        super.attachWrapper(activity);
        BaseFixedColumnTableModelAdapter adapter = null;
        // The cast requires the wrapper to be a MelroViaSection.
        MelroViaSection section = (MelroViaSection) getWrapper();
        if (section != null) {
            adapter = section.getTable();
        }
        // Both a table and a model are needed. setListener rebuilds the model's column list from
        // the adapter, and onDataReset then redraws from the current rows.
        if (adapter != null && model != null) {
            model.setListener(adapter);
            adapter.onDataReset();
        }
    }

    @Override
    public void onAttach(Activity hostActivity) {
        attachWrapper((ContractDetailsActivity2) hostActivity);
    }

    @Override
    public void refreshWrapper(BaseCdSectionWrapper wrapper) {
        if (model != null) {
            model.refreshIfNeeded();
        }
    }

    @Override
    public void onStateChanged(boolean do_stop) {
        // The flag passes straight through as the model's active state, which gates
        // refreshIfNeeded and the forced submit in updateSymbol.
        if (model != null) {
            model.setActive(do_stop);
        }
    }

    @Override
    public void subscribeRecord(boolean as_snapshot) {
        super.subscribeRecord(as_snapshot);
        // Records are submitted only for an expanded section; onShow posts submitRecords to the UI
        // thread.
        if (hasVisibleSection() && model != null) {
            model.onShow();
        }
    }

    @Override
    public void detachWrapper(ContractDetailsActivity2 activity) {
        super.detachWrapper(activity);
        // Scrolling ends on the activity's holder adapter, not on the section's table.
        BaseFixedColumnTableModelAdapter active = activity.getMelroViaHolder();
        if (active != null) {
            active.onScrollEnd();
        }
    }

    @Override
    public void unsubscribeRecord(boolean isStopping) {
        super.unsubscribeRecord(isStopping);
        MelroViaTableModel model = this.model;
        if (model != null) {
            // A stop passes false, so rows detach without sending records and stay in the list.
            // Any other unsubscribe passes true, which sends the detach records and empties the
            // rows.
            model.scheduleClear(!isStopping);
        }
    }

    public MelroViaTableModel getModel() {
        return model;
    }

    public void setModel(
            MelroViaTableModel model) {
        this.model = model;
    }

    @Override
    public void onDetach(Activity hostActivity) {
        detachWrapper((ContractDetailsActivity2) hostActivity);
    }
}
