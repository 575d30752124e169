/*
 * Base dialog fragment whose lifecycle hooks run only while the host activity reports a live
 * state. onCreate, onCreateView, onViewCreated and onActivityResult are final and forward to the
 * overridable Guarded methods only when isAppStarted holds. That requires the activity to be a
 * StateProvider whose getModel2 is alive; otherwise the hooks log and skip, and onAttach dismisses
 * the dialog. Inflation switches to the dialog's themed context when ThemeUtils applies a theme.
 */
package atws.shared.activity.launcher;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.DialogFragment;

import atws.shared.activity.base.ActivityStateMask;
import atws.shared.activity.base.StateProvider;
import atws.shared.util.ThemeUtils;

import utils.CommonUtils;

abstract public class BaseDialogFragment extends DialogFragment {

    // Guards against re-entrant onActivityResult() calls
    public boolean inActivityResult;

    abstract public String getLogTag();

    /**
     * Returns null when there is no activity or it does not implement StateProvider, which makes
     * isAppStarted false.
     */
    private ActivityStateMask getBaseActivityHelper() {
        ActivityStateMask baseActivityHelper = null;
        Activity activity = getActivity();
        if (activity instanceof StateProvider) {
            baseActivityHelper = ((StateProvider) activity).getModel2();
        }
        return baseActivityHelper;
    }

    private boolean isAppStarted() {
        ActivityStateMask model = getBaseActivityHelper();
        return model != null && model.isAlive();
    }

    @Override
    final public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        // A nested call that arrives while a result is being handled is logged and dropped; the
        // flag is cleared only after super.onActivityResult returns.
        if (inActivityResult) {
            CommonUtils.logWarning(getLogTag() + ":invalid onActivityResult() call - children of BaseDialogFragment should override onActivityResultGuarded() only");
            return;
        }
        inActivityResult = true;
        if (isAppStarted()) {
            onActivityResultGuarded3(requestCode, resultCode, data);
        } else {
            Log.e("aTws", getLogTag() + String.format(":ignored [requestCode=%s, resultCode=%s, data=%s] since app didn't start yet", requestCode, resultCode, data));
        }
        // The superclass is called whether or not the guarded hook ran.
        super.onActivityResult(requestCode, resultCode, data);
        inActivityResult = false;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Dismisses straight away when attached to an activity whose state is not alive.
        if (!isAppStarted()) {
            Log.e("aTws", getLogTag() + String.format(":dismissing %s since app didn't start yet", this));
            dismiss();
        }
    }

    @Override
    final public void onCreate(Bundle savedInstanceState) {
        // Any Throwable from super.onCreate or the guarded hook is logged and swallowed rather
        // than passed to the framework.
        try {
            super.onCreate(savedInstanceState);
            if (isAppStarted()) {
                onCreateGuarded(savedInstanceState);

            } else {
                Log.w("aTws", getLogTag() + ":not allowed to create " + this);
            }
        } catch (Throwable e) {
            Log.e("aTws", getLogTag() + ":error in onCreate() on " + this + " : " + e, e);
        }
    }

    @Override
    final public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View mainView = null;
        try {
            // When the app is not started, a blank View is returned in place of the subclass
            // content. If a Throwable is caught, null is returned, since mainView is assigned only
            // after a call succeeds.
            if (isAppStarted()) {
                mainView = onCreateViewGuarded2(inflater, container, savedInstanceState);
            } else {
                Log.w("aTws", getLogTag() + ":not allowed to onCreateView " + this + "; isActivityInValidStateForInit()  = false ; Returning empty view!");
                mainView = new View(getActivity());
            }
        } catch (Throwable e) {
            CommonUtils.logErrorWithCause("Error in onCreateView() on " + this + " : " + e, e);
        }
        return mainView;
    }

    @Override
    public LayoutInflater onGetLayoutInflater(Bundle savedInstanceState) {
        LayoutInflater inflater =  super.onGetLayoutInflater(savedInstanceState);
        Dialog dialog = getDialog();
        // Only when a dialog exists and applyDialogTheme reports true is the inflater cloned into
        // the dialog's context, so inflated views pick up that theme.
        if (dialog != null && ThemeUtils.applyDialogTheme(dialog)) {
            Context stylizedContext = dialog.getContext(); // an actual context with just applied theme
            return inflater.cloneInContext(stylizedContext);
        } else {
            return inflater;
        }
    }

    @Override
    final public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (isAppStarted()) {
            onViewCreatedGuarded(view, savedInstanceState);
        } else {
            Log.w("aTws", getLogTag() + ":not allowed to create isActivityCreatedNotFinished=false");
        }
    }

    public void onCreateGuarded(final Bundle savedInstanceState) {

    }

    /**
     * Default returns null, so a subclass that doesn't override it supplies no content view.
     */
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void onViewCreatedGuarded(final View view, final Bundle savedInstanceState) {

    }

    public void onActivityResultGuarded3(int requestCode, int resultCode, Intent data) {

    }
}
