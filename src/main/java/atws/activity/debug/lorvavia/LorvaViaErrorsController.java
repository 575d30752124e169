/*
 * Switches the debug errors screen between its error list and an alert for one error. On first
 * creation it adds a new list fragment tagged "errors"; after recreation it looks up both
 * fragments by tag and re-attaches itself as their listener. Selecting an error shows its alert,
 * the alert's positive button returns to the list, and an unhandled back press does the same.
 */
package atws.activity.debug.lorvavia;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.lorvavia.LorvaViaCallbackErrorInfo;

import app.action.BaseModel;

public class LorvaViaErrorsController extends LorvaViaFragmentController implements LorvaViaErrorsFragment.ErrorSelectionListener {

    /**
     * Registered once per class load through BaseModel.registerId and returned as this
     * controller's tag.
     */
    public static final String ERROR_TAG = BaseModel.registerId("DBG_ERROR");
    public LorvaViaErrorsFragment m_errorsFragment;
    public LorvaViaAlertFragment m_errorAlertFragment;

    public LorvaViaErrorsController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int containerId) {
        super(savedInstanceState, hostFragment, containerId);

        // Saved state means the fragments were restored, so they are looked up by tag; adding
        // again would put a second list in the container.
        boolean isRecreated = savedInstanceState != null;
        FragmentManager fm = getFragmentManager();
        if (isRecreated) {
            m_errorsFragment = (LorvaViaErrorsFragment) fm.findFragmentByTag("errors");
            m_errorAlertFragment = (LorvaViaAlertFragment) fm.findFragmentByTag("alert");
            if (m_errorAlertFragment != null) {
                m_errorAlertFragment.setAlertListener(this);
            }
        }
        else {
            m_errorsFragment = new LorvaViaErrorsFragment();
            fm.beginTransaction().add(containerId, m_errorsFragment, "errors").commit();
        }
        if (m_errorsFragment != null) {
            m_errorsFragment.setListener(this);
        }
    }

    @Override
    public BaseModel getModel() {
        return null;
    }

    @Override
    public void onFragmentReady() {
    }

    @Override
    public void onResumeFragment() {
    }

    @Override
    public void onPositiveClick(int dlgId) {
        showErrorsFragment();
    }

    @Override
    public void onNegativeClick(int dlgId) {
    }

    public final void showErrorsFragment() {
        // Recreates the list fragment lazily when recreation found none.
        if (m_errorsFragment == null) {
            m_errorsFragment = new LorvaViaErrorsFragment();
            m_errorsFragment.setListener(this);
        }
        showFragment(m_errorsFragment, "errors");
    }

    @Override
    public BackPressedResult onBackPressed() {
        BackPressedResult result = super.onBackPressed();
        // Acts only when the base class left back unhandled and the list is not attached;
        // HANDLED_AND_NOTBACK then reports the press as handled.
        if (!result.m_handled &&
            (m_errorsFragment == null || !m_errorsFragment.isAdded())) {
            // Return to errors screen
            showErrorsFragment();
            result = BackPressedResult.HANDLED_AND_NOTBACK;
        }
        return result;
    }

    @Override
    public String getControllerTag() {
        return ERROR_TAG;
    }

    @Override
    public void onErrorSelected(LorvaViaCallbackErrorInfo error) {
        showAlert(error);
    }
}
