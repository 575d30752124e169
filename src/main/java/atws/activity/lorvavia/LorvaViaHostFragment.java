/*
 * Base host fragment that owns one screen controller and passes the fragment's lifecycle, state
 * saving, activity results and back handling on to it. The controller is built in onCreateGuarded2
 * through createController2, which by default falls through to createController; a subclass must
 * override one of them, or creation throws. Every relay checks m_controller for null, so callbacks
 * that arrive with no controller do nothing. Pause, stop and destroy reach the controller before
 * the base class runs; resume, start, state saving and activity results reach it after.
 */
package atws.activity.lorvavia;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;

import app.action.BaseModel;

import utils.PrefixedLogger2;

public abstract class LorvaViaHostFragment<T extends LorvaViaFragmentController, M extends BaseModel> extends BaseFragment {

    public static final PrefixedLogger2 log = new PrefixedLogger2("IB_Key");

    public LorvaViaFragmentController m_controller;
    /**
     * Captured once at attach. The platform reports a calling activity only when the host activity
     * was started for a result, so this tells whether it was.
     */
    public boolean m_hasCallingActivity;

    @Override
    public void onAttachGuarded2(Context context) {
        super.onAttachGuarded2(context);

        m_hasCallingActivity = requireActivity().getCallingActivity() != null;
    }

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // The controller gets only the id of the container it should fill, not a view.
        m_controller = createController2(savedInstanceState, R.id.fragment_holder);
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.lorvavia_activity, container, false);
    }

    @Override
    public void onPauseGuarded() {
        // The controller is paused before the base pause hook runs.
        if (m_controller != null) {
            m_controller.onPause();
        }

        super.onPauseGuarded();
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();

        if (m_controller != null) {
            m_controller.onResume();
        }
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);

        if (m_controller != null) {
            m_controller.saveState(outState);
        }
    }

    public boolean canHandleBack() {
        // Calls the controller's handleBackPressed on every check, so any work it does runs here.
        // Returns true only when a controller exists and the result's m_backNeeded is false; with
        // no controller it returns false.
        return m_controller != null && !m_controller.handleBackPressed().m_backNeeded;
    }

    @SuppressWarnings("unchecked")
    public T getController() {
        return (T) m_controller;
    }

    /**
     * The title view of the activity's toolbar.
     */
    public View getTitleView() {
        return getBaseActivity().getToolbar().getTitleView();
    }

    /**
     * The screen's controller; a host overrides this or createController.
     */
    public LorvaViaFragmentController createController2(Bundle savedInstanceState, int containerViewId) {
        return createController(savedInstanceState, containerViewId);
    }

    public LorvaViaFragmentController createController(Bundle savedInstanceState, int containerViewId) {
        // Reached only when a subclass overrides neither factory, so a host cannot get past
        // onCreateGuarded2 without a controller.
        throw new IllegalStateException(getClass().getSimpleName() + " overrides neither createController2 nor createController");
    }

    public boolean isCallingActivityPresent() {
        return m_hasCallingActivity;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (m_controller != null) {
            m_controller.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onDestroy() {
        if (m_controller != null) {
            // isFinishing lets the controller tell a final teardown from a recreation such as a
            // configuration change.
            m_controller.onDestroy(requireActivity().isFinishing());
        }
        super.onDestroy();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (m_controller != null) {
            m_controller.onStart();
        }
    }

    @Override
    public void onStop() {
        if (m_controller != null) {
            m_controller.onStop();
        }
        super.onStop();
    }

    public void setActivityResult(int resultCode, Intent data) {
        this.requireActivity().setResult(resultCode, data);
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... args) {
        return BaseSubscription.EMPTY;
    }
}
