/*
 * Runs the step of the LorvaVia new-password flow that fetches a challenge for a PIN, asks the
 * user to enter the PIN, submits it with the challenge and then shows the new-password screen. The
 * controller talks to a presenter that it takes from the presenter cache, and register and
 * unregister attach and detach it as that presenter's listener. Each request runs behind a
 * progress indicator. A click that comes while the indicator is already showing is logged and
 * dropped. The challenge and the shown fragment are kept across recreation, through saved state
 * and through the "newPassword" fragment tag.
 */
package lorvavia.newpassword;

import AlvoVik.KeyCallbackError;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.newpassword.LorvaViaNewPasswordFragment;
import atws.app.R;

import ibkeybase.LorvaViaModel;

import ibkeydata.PasswordData;

import app.action.LorvaViaNewPasswordCallbacks;
import resources.StringResources;

public class LorvaViaNewPasswordController extends LorvaViaFragmentController implements LorvaViaNewPasswordCallbacks.Listener {
    public static final String screenId = LorvaViaNewPasswordCallbacks.SCREEN_ID;
    
    /**
     * PIN passed in at construction; the challenge request and its retry send this value.
     */
    public String pin;
    /**
     * Challenge from the last successful challenge result; it is submitted with the entered PIN
     * and saved for recreation.
     */
    public String challenge;
    public LorvaViaNewPasswordFragment newPasswordFragment;

    public LorvaViaNewPasswordController(Bundle savedState, LorvaViaHostFragment fragment, int commandType, String pin) {
        super(savedState, fragment, commandType);
        this.pin = pin;
        // A fresh start requests a challenge, but only when a PIN was given; a null PIN leaves the
        // progress indicator shown with no request made.
        if (savedState == null) {
            showProgress();
            if (pin != null) {
                ((LorvaViaNewPasswordCallbacks)getPresenter()).requestChallenge(this.pin);
            }
        } else {
            // On recreation nothing is requested again; the fragment and challenge are taken back
            // from the tag and the key used when they were stored.
            this.newPasswordFragment = (LorvaViaNewPasswordFragment)fragmentManager().findFragmentByTag("newPassword");
            this.challenge = savedState.getString("LorvaViaNewPasswordController.challenge");
        }
    }

    @Override
    public LorvaViaNewPasswordCallbacks createPresenter() {
        // Takes the presenter from the shared cache by key rather than building a new one.
        return presenterCache().get(presenterKey());
    }

    @Override
    public void register() {
        ((LorvaViaNewPasswordCallbacks)getPresenter()).setController(this);
    }

    @Override
    public void unregister() {
        ((LorvaViaNewPasswordCallbacks)getPresenter()).setController(null);
    }

    @Override
    public void onChallengeResult(LorvaViaNewPasswordCallbacks.ChallengeResult result) {
        if (result != null) {
            hideProgress();
            if (result.isFailed()) {
                // Only a network failure gets the retry dialog, tagged 10, which the click
                // handlers below match; every other error goes to handleError.
                if (KeyCallbackError.NO_NETWORK_CONNECTIVITY == result.getError().getCallbackError()) {
                    showAlert(10, StringResources.getString(R.string.ERROR), result.getError().getMessage(), LorvaViaAlertFragment.getWarningIcon(), R.string.TRY_AGAIN, R.string.CANCEL);
                } else {
                    handleError(result.getError());
                }
            } else {
                // The challenge is stored before the PIN prompt opens, so onPinResult has it when
                // it submits.
                this.challenge = result.getValue();
                requestPin(3, true, 0, R.string.LORVAVIA_NEW_PASSWORD_PIN_TITLE, R.string.SUBMIT);
            }
        }
    }

    @Override
    public String getScreenId() {
        return screenId;
    }

    @Override
    public void onUpdateResult(LorvaViaModel.UpdateResult result) {
        if (result != null) {
            if (result.isFailed()) {
                hideProgress();
                handleError(result.getError());
            } else {
                ((LorvaViaNewPasswordCallbacks)getPresenter()).showError(result.getValue());
            }
        }

    }

    @Override
    public void onNewPasswordResult(LorvaViaNewPasswordCallbacks.NewPasswordResult result) {
        if (result != null) {
            hideProgress();
            if (result.isFailed()) {
                handleError(result.getError());
            } else {
                this.showNewPasswordFragment(result.getValue());
            }
        }

    }

    @Override
    public void onPinResult(int tag, int resultCode, String pin) {
        // showProgress returning false means a request is already running, so a repeated submit is
        // ignored.
        if (showProgress()) {
            ((LorvaViaNewPasswordCallbacks)getPresenter()).submitPin(pin, this.challenge);
        } else {
            logger.debug("LorvaViaNewPasswordController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }

    }

    @Override
    public void onPositiveClick(int tag) {
        // Tag 10 is the no-network alert, and its positive button retries the challenge request
        // with the same PIN.
        if (tag == 10) {
            if (showProgress()) {
                ((LorvaViaNewPasswordCallbacks)getPresenter()).requestChallenge(this.pin);
            } else {
                logger.debug("LorvaViaNewPasswordController.onPositiveButtonClicked() ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onPositiveClick(tag);
        }

    }

    @Override
    public void onNegativeClick(int tag) {
        if (tag == 10) {
            // Cancelling the no-network alert closes the whole activity.
            hostFragment().requireActivity().finish();
        } else {
            super.onNegativeClick(tag);
        }

    }

    @Override
    public void onCancel3() {
        hostFragment().requireActivity().finish();
    }

    public final void showNewPasswordFragment(PasswordData passwordData) {
        this.newPasswordFragment = LorvaViaNewPasswordFragment.newInstance(passwordData);
        // The "newPassword" tag is the one the constructor looks up on recreation.
        this.showFragment(this.newPasswordFragment, "newPassword");
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // With no challenge yet, nothing is written and a restore reads back null.
        if (this.challenge != null) {
            outState.putString("LorvaViaNewPasswordController.challenge", this.challenge);
        }
    }
}
