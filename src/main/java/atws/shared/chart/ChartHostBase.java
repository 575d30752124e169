/*
 * Wires a chart presenter into an activity's layout. attach reads the selected contract from the
 * intent, keeps it as a record, asks the subclass for a presenter and adds its chart layout to the
 * container view. A one-shot global layout listener waits for the container's first layout, then
 * posts a task that subscribes to chart data through the subclass's controller and pushes the
 * container's size to the presenter. detach destroys the presenter and clears the field, and
 * refreshSize and setRecord check that field first, so after detach those calls do nothing.
 */
package atws.shared.chart;

import app.contracts.ContractDescription2;
import app.contract.selection.ContractSelectedParcelable;
import app.resources.ViewIds;

import atws.shared.activity.base.ChartSubscription;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import control.Record;

public abstract class ChartHostBase {
    
    public ViewGroup container;
    public Record    record;
    public View      rootView;

    public ChartPanel presenter;

    public static ChartPanel presenterOf(ChartHostBase host){ return host.presenter;}

    public static ViewGroup containerOf(ChartHostBase host) {
        return host.container;
    }

    public ChartPanel getPresenter() { return presenter; }

    public abstract ChartPanel createPresenter(ViewGroup container);

    public View findView(int id) { return rootView.findViewById(id); }

    public ChartPanel getController() {
        return getPresenter();
    }

    public abstract ChartSubscription getActivityController();

    /**
     * Stores rootView first because findView reads it to locate the chart container; the returned
     * details come from the same intent parcel as the record.
     */
    public ContractDescription2 attach(Activity activity, View rootView) {
        this.rootView = rootView;

        ContractSelectedParcelable cs = ContractSelectedParcelable.requireFromIntent(activity.getIntent());
        record = cs.toRecord();

        container = (ViewGroup)findView(ViewIds.chartContainer);
        presenter = createPresenter(container);
        if (presenter != null) {
            View chartLayout = presenter.getChartLayout();
            container.addView(chartLayout);

            // activated only once
            container.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    // Removing the listener first limits this body to the first layout pass, so
                    // later layouts never subscribe again.
                    containerOf(ChartHostBase.this).getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    if (presenterOf(ChartHostBase.this) == null) {
                        return;
                    }
                    containerOf(ChartHostBase.this).requestLayout();
                    // Posting to the container's queue runs subscription and sizing after the
                    // requested layout, when the container's width and height have been set.
                    containerOf(ChartHostBase.this).post(new Runnable() {
                        public void run() {
                            getActivityController().subscribeToChart();
                            refreshSize();
                        }
                    });
                }
            });
        }

        return cs.getDetails();
    }

    public void detach() {
        if (presenter != null) {
            presenter.destroy();
            presenter = null;
        }
    }

    public Record getRecord() {
        return record;
    }

    /**
     * If the container has not been laid out yet, its zero width and height are passed through
     * unchanged.
     */
    public void refreshSize() {
        if(presenter == null) {
            return;
        }
        int width = container.getWidth();
        int height = container.getHeight();
        
        presenter.setSize(width, height);
    }

    /**
     * Only forwards to the presenter; the stored record field is not replaced.
     */
    public void setRecord( Record record ) {
        if (presenter!=null) {
            presenter.onRecordChanged( record);
        }
    }

}
