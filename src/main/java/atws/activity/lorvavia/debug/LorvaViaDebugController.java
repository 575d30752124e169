/*
 * Runs the debug screen for the RequestPushModel. It builds LorvaViaDebugFragment with a version
 * string, the API version, and a flag set when a stored "GcmRegistrationId" exists, and it handles
 * that fragment's three callbacks. Version clicks feed a ThresholdCounter that reveals the reset
 * button. Reset asks for confirmation, clears the model state and push registration, and shows
 * alert 15. Request push asks for a PIN, shows progress while startRequestPush runs, and onResult
 * shows alert 14. pushBackStackId and allowReset survive recreation through saveState.
 */
package atws.activity.lorvavia.debug;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPushManager;

import timing.ColorScheme;

import app.lorvavia2.LorvaViaFragmentSetup;

import app.action.BaseModel;
import app.action.RequestPushModel;

import resources.StringResources;

import utils.ThresholdCounter;

public class LorvaViaDebugController extends LorvaViaFragmentSetup implements LorvaViaDebugFragment.LorvaViaDebugListener, RequestPushModel.PushListener {
    /**
     * Only created while reset is still hidden. When it is null, version clicks are ignored.
     */
    public ThresholdCounter resetTimer;
    public boolean allowReset;
    /**
     * -1 means no back stack entry is recorded yet. Otherwise it holds the entry that back from
     * alert 14 pops.
     */
    public int pushBackStackId;

    public LorvaViaDebugController(Bundle inState, LorvaViaHostFragment fragment, int containerResId) {
        super(inState, fragment, containerResId);
        if (inState == null) {
            pushBackStackId = -1;
        } else {
            // Falls back to -1 when the key is missing, so no pop is attempted.
            pushBackStackId = inState.getInt("LorvaViaDebugController.requestPushBackStackId", -1);
        }
    }

    /**
     * Restores allowReset from the saved state and applies it to the fragment before the base
     * setup runs. If reset is already allowed, no counter is built.
     */
    public void setupFragment(LorvaViaDebugFragment f, Bundle inState) {
        f.setListener(this);
        if (inState == null) {
            allowReset = false;
        } else {
            allowReset = inState.getBoolean("LorvaViaDebugController.allowResetLorvaVia");
        }
        f.setResetVisible(allowReset);
        if (!allowReset) {
            // Reset becomes available after repeated clicks on the version button
            resetTimer = new ThresholdCounter(5, new Runnable() {
                @Override
                public void run() {
                    allowReset = true;
                    // The fragment may be gone by the time the counter fires, so the view update
                    // is skipped then. allowReset is still set and is saved later.
                    if (getFragment() != null) {
                        ((LorvaViaDebugFragment) getFragment()).setResetVisible(allowReset);
                    }
                }
            }, 2000L);
        }
        // Calls the base method directly because this class's own onFragmentCreated calls
        // setupFragment, so going through it would recurse.
        super.onFragmentCreated(f, inState);
    }

    @Override
    public void onFragmentCreated(Fragment fragment, Bundle inState) {
        setupFragment((LorvaViaDebugFragment) fragment, inState);
    }

    @Override
    public LorvaViaDebugFragment createFragment() {
        // The push button is enabled only when the storage has a non-null "GcmRegistrationId"
        // value.
        return LorvaViaDebugFragment.newInstance(0, "8.4.918", BaseModel.getApiVersion(), ((RequestPushModel) model()).getStorage().getValue("GcmRegistrationId") != null);
    }

    public final void completeLorvaViaReset() {
        ((RequestPushModel) model()).resetState();
        // Clears the model state before resetting the push registration, then reports success with
        // alert 15, which onAlertDismissed turns into a back press.
        LorvaViaPushManager.resetRegistration();
        showAlert(15, StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_SUCCESS_TITLE, "${keyApp}"), StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_SUCCESS_MESSAGE, "${keyApp}"), LorvaViaAlertFragment.getWarningIcon(), R.string.DONE, 0);
    }

    @Override
    public void onReset() {
        showConfirmDialog(StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_TITLE, "${keyApp}"), StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_MESSAGE, "${keyApp}"), StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_RESETIBKEY_CONFIRM_YES, "${keyApp}"), StringResources.getString(R.string.CANCEL));
    }

    @Override
    public RequestPushModel createModel() {
        return modelProvider().getRequestPushModel(modelKey());
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
        LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
        if (!result.m_handled) {
            // Alert 14 is the request-push result. The popBackStack flag value 1 is
            // FragmentManager.POP_BACK_STACK_INCLUSIVE, so the recorded entry and everything above
            // it are removed. The id is then cleared so it is never popped twice.
            if (currentAlertId() == 14) {
                if (pushBackStackId >= 0) {
                    fragmentManager().popBackStack(pushBackStackId, 1);
                    pushBackStackId = -1;
                    result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                } else {
                    result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
                }
            } else {
                result = LorvaViaFragmentController.BackPressedResult.NOTHANDLED_AND_BACK;
            }
        }
        return result;
    }

    @Override
    public void onVersionClick() {
        if (resetTimer != null) {
            resetTimer.recordHit();
        }
    }

    @Override
    public void onRequestPinResult(int pinType, int progressId, String pin) {
        // If a progress screen already exists, a repeated PIN result is dropped with a warning
        // instead of starting a second push.
        if (canShowProgress()) {
            // The progress entry id is recorded so that back from the result alert can pop it.
            pushBackStackId = progressId;
            // The function passed to applyToModel sets this controller as the model's listener and
            // returns TRUE. That result goes to showProgress, and the listener is in place before
            // startRequestPush runs.
            showProgress(applyToModel((RequestPushModel) model(), new ColorScheme() {
                @Override
                public Object apply(Object o) {
                    return attachListener((RequestPushModel) o);
                }

                public Boolean attachListener(RequestPushModel pushModel) {
                    pushModel.setListener(LorvaViaDebugController.this);
                    return Boolean.TRUE;
                }
            }));
            ((RequestPushModel) model()).startRequestPush(pin);
            return;
        }
        logger.warning("LorvaViaDebugController.onRequestPinResult() for RequestPush is ignored - progressFragment exist. fast clicks?");
    }

    @Override
    public void saveState(Bundle outState) {
        super.saveState(outState);
        // Both values must be written under the same keys that the constructor and setupFragment
        // read back.
        outState.putInt("LorvaViaDebugController.requestPushBackStackId", pushBackStackId);
        outState.putBoolean("LorvaViaDebugController.allowResetLorvaVia", allowReset);
    }

    @Override
    public void onDialogButtonClicked(int requestCode, DialogInterface dialog, int button) {
        // -2 and -1 are the negative and positive dialog buttons. Only confirm runs the reset, and
        // unknown buttons are logged.
        if (button != -2) {
            if (button != -1) {
                logger.error("non supported: " + button);
            } else {
                completeLorvaViaReset();
            }
        }
    }

    @Override
    public void bindModelListener() {
        ((RequestPushModel) model()).setListener(this);
    }

    @Override
    public void unbindModelListener() {
        ((RequestPushModel) model()).setListener(null);
    }

    @Override
    public void onRequestPush() {
        // Only asks for the PIN. The push itself starts in onRequestPinResult.
        requestPin(6, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, R.string.LORVAVIA_DEBUG_REQUESTPUSH_DESCRIPTION, R.string.SUBMIT, true, null);
    }

    @Override
    public void onResult(BaseModel.ActionResult result) {
        // A null result is ignored, and the progress screen is not hidden in that case.
        if (result != null) {
            hideProgress();
            int nextBackStackId;
            if (result.hasResult()) {
                nextBackStackId = showErrorResult(result.getResult(), 14, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, StringResources.getString(R.string.ERROR), R.string.DONE, 0);
            } else {
                nextBackStackId = showSuccessResult(14, true, R.string.LORVAVIA_DEBUG_REQUESTPUSH_LABEL, StringResources.getString(R.string.LORVAVIA_DEBUG_REQUESTPUSH_SUCCESS_TITLE), StringResources.getStringWithToken(R.string.LORVAVIA_DEBUG_REQUESTPUSH_SUCCESS_MESSAGE, "${keyApp}"), null, LorvaViaAlertFragment.getSuccessIcon(), LorvaViaAlertFragment.getSuccessTint(), R.string.DONE, 0);
            }
            // Keeps an id that was already recorded. For example, if onRequestPinResult stored 3
            // and showErrorResult returns 5, the value stays 3. The returned id is used only when
            // none was recorded.
            if (pushBackStackId < 0) {
                pushBackStackId = nextBackStackId;
            }
        }
    }

    @Override
    public String modelTag() {
        return RequestPushModel.TAG;
    }

    @Override
    public void onAlertDismissed(int alertId) {
        // Dismissing either result alert behaves like the user pressing back on the activity.
        if (alertId == 14 || alertId == 15) {
            hostFragment().requireActivity().onBackPressed();
        } else {
            super.onAlertDismissed(alertId);
        }
    }
}
