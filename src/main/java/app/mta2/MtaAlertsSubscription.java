/*
 * Alert subscription that creates an AlertDialogPresenter as its delegate and forwards dialog
 * building and dismissal, option flags, contract selection, resume and pause, confirmation, alert
 * lookup and configuration to it. Every forwarding method casts getDelegate() back to
 * AlertDialogPresenter. The cast therefore depends on createDelegate being the source of the
 * delegate.
 */
package app.mta2;

import app.fyi.config.FYIConfiguration;

import app.alert.AlertInfo;

import android.app.Dialog;

import atws.activity.alerts.AlertBaseSubscription;
import atws.shared.activity.alerts.AlertSubscription;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import app.alerts.ui.AlertDialogPresenter;
import app.alerts.ui.DialogHost;

import app.contract.selection.ContractSelectedParcelable;

public class MtaAlertsSubscription extends AlertBaseSubscription implements DialogHost {
    public MtaAlertsSubscription(BaseSubscription.SubscriptionKey _key) {
        super(_key);
    }

    @Override
    public void dismissDialog() {
        ((AlertDialogPresenter) getDelegate()).dismiss();
    }

    @Override
    public Boolean getFlag(int key) {
        return ((AlertDialogPresenter) getDelegate()).getFlag(key);
    }

    @Override
    public Dialog createDialog() {
        return ((AlertDialogPresenter) getDelegate()).buildDialog();
    }

    @Override
    public void setFlag(int key, Boolean isOptionFlag) {
        ((AlertDialogPresenter) getDelegate()).setFlag(key, isOptionFlag);
    }

    @Override
    public void onContractSelected(ContractSelectedParcelable conid) {
        ((AlertDialogPresenter) getDelegate()).onContractSelected(conid);
    }

    @Override
    public void onResumed() {
        ((AlertDialogPresenter) getDelegate()).onResumed();
    }

    @Override
    public void onPaused() {
        ((AlertDialogPresenter) getDelegate()).onPaused();
    }

    @Override
    public void onDataReset() {
        // The state is read before the superclass reset runs, so the presenter is handed the value
        // held before the reset.
        StateBoundSubscription.ActivityState state = getTable();
        super.onDataReset();
        ((AlertDialogPresenter) getDelegate()).onStateChanged(state);
    }

    @Override
    public void confirm(boolean skipLoadAttachments, Runnable r2c) {
        ((AlertDialogPresenter) getDelegate()).confirm(skipLoadAttachments, r2c);
    }

    @Override
    public AlertInfo getAlert() {
        return ((AlertDialogPresenter) getDelegate()).getAlertInfo();
    }

    /**
     * Each cast in this class relies on this factory; returning a different type would make the
     * forwarding calls throw ClassCastException.
     */
    @Override
    public AlertDialogPresenter createDelegate(AlertSubscription alertSubscription) {
        return new AlertDialogPresenter(alertSubscription);
    }

    @Override
    public String getSubscriptionName() {
        return "MtaSubscription";
    }

    @Override
    public FYIConfiguration getConfiguration() {
        return ((AlertDialogPresenter) getDelegate()).getConfiguration();
    }
}
