/*
 * Host fragment for the direct-debit flow that owns a DirectDebitController: it forwards pause and
 * resume to the controller and passes it the configure view. That view may arrive before or after
 * the controller exists, so setConfigureView and createController2 each attach it, covering
 * whichever runs second.
 */
package atws.activity.lorvavia.directdebit;

import android.os.Bundle;
import android.view.View;

import atws.activity.lorvavia.LorvaViaHostFragment;

import ddmodel.DirectDebitHostModel;

public class LorvaViaDdHostFragment extends LorvaViaHostFragment<DirectDebitController, DirectDebitHostModel> {
    private View configureView;

    @Override
    public void onPauseGuarded() {
        DirectDebitController controller = getController();
        if (controller != null)
            controller.onPause3();
        else
            getLogger().error(".onPauseGuarded Controller is null");
        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        DirectDebitController controller = getController();
        if (controller != null)
            controller.onResume3();
        else
            getLogger().error(".onResumeGuarded Controller is null");
    }

    @Override
    public DirectDebitController createController2(Bundle savedInstanceState, int startedView) {
        DirectDebitController controller = new DirectDebitController(savedInstanceState, this, startedView, getArguments());
        if (configureView != null)
            controller.setAttachedView(configureView);
        return controller;
    }

    public void setConfigureView(View configureView) {
        this.configureView = configureView;
        DirectDebitController controller = getController();
        if (controller != null)
            controller.setAttachedView(configureView);
    }

    @Override
    public String getLogTag() {
        return "LorvaViaDdHostFragment";
    }
}
