/*
 * Drives a two-step enable-user flow inside a host fragment: a login screen, then an activation
 * screen, each shown in the container under the tag "login" or "activation". Input from either
 * screen is first checked by the model's storage validators. Only when every check passes does the
 * controller show progress and call the model's login or activate; the model replies through
 * onApprove or onReject. Subclasses supply the titles, the activation fragment and the step that
 * follows a successful login. registerController and unregisterController attach and detach this
 * controller as the model's callback.
 */
package atws.activity.lorvavia.enableuser;

import android.app.Activity;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.action.BaseModel;
import app.action.CallbackModel;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.app.TwsKeepForegroundService;
import atws.shared.util.BaseUIUtil;

import app.auth2.ApprovalCallback;

import keyapi.callback.KeyErrorInfo;
import keyapi.callback.RenderedValue;

import l10n.L10n;

import timing.ResultTransform;

public abstract class BaseEnableUserController extends LorvaViaFragmentController implements LorvaViaEnableUserLoginFragment.SubmitListener, LorvaViaEnableUserActivationFragment.ActivationListener, ApprovalCallback {

  /**
   * Both fragments are null until they are shown, or until restoreFragments finds them by tag
   * after recreation.
   */
  public LorvaViaEnableUserLoginFragment loginFragment;
  public LorvaViaEnableUserActivationFragment activationFragment;

  /**
   * These hold the results of the last validateCredentials call; LorvaViaPresetText.NO_TEXT marks
   * a field that passed. onSubmit pushes them to the login screen when validation fails.
   */
  public RenderedValue userStatus;
  public RenderedValue accountStatus;

  public BaseEnableUserController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int fragmentContainerId) {
    this(savedInstanceState, hostFragment, fragmentContainerId, null);
  }

  public BaseEnableUserController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int fragmentContainerId, Bundle args) {
    super(savedInstanceState, hostFragment, fragmentContainerId, args);
    restoreFragments(savedInstanceState);
  }

  /**
   * This runs only when state is being restored. The fragments that are found get this controller
   * as their listener again, so their submit events reach the current instance.
   */
  private void restoreFragments(Bundle savedInstanceState) {
    if (savedInstanceState != null) {
      FragmentManager fm = fragmentManager();

      loginFragment = (LorvaViaEnableUserLoginFragment) fm.findFragmentByTag("login");
      if (loginFragment != null) {
        loginFragment.setSubmitListener(this);
      }

      activationFragment = (LorvaViaEnableUserActivationFragment) fm.findFragmentByTag("activation");
      if (activationFragment != null) {
        activationFragment.setListener(this);
      }
    }
  }

  // ApprovalCallback general methods implementation

  @Override
  public void onApprove(BaseModel.ActionResult result) {
    // A null result is ignored, and any progress already shown stays up.
    if (result == null) {
      return;
    }

    hideProgress();

    // hasResult() means error info came back, so the login failed. No result means success:
    // autofill is committed, then the subclass picks the next step.
    if (result.hasResult()) {
      onLoginFailed(result.getResult());
    } else {
      log.log("loginOK", true);
      BaseUIUtil.commitAutofill(hostFragment().requireContext());
      onLoginSucceeded();
    }
  }

  @Override
  public void onReject(BaseModel.ActionResult result) {
    if (result == null) {
      return;
    }

    // Rejection here only stops the foreground service and does not hide progress.
    // RecoveryEnableUserController calls this first and then handles activation results itself.
    TwsKeepForegroundService.stopIfNeeded(hostFragment().getContext());
  }

  @Override
  public void onReaderRequested() {
    log.err("Code Reader is clicked at EnableUser/Activation screen, but (QR) core reader is not supported in common EnableUser workflow.");
  }

  // methods for login step:
  public abstract void onLoginSucceeded(); // implemented by descendant

  public abstract String getLoginTitle(); // implemented by descendant

  public abstract int getInitializeTitle(); // implemented by descendant

  public abstract LorvaViaEnableUserActivationFragment createActivationFragment(); // implemented by descendant

  public LorvaViaEnableUserActivationFragment getActivationFragment() {
    return activationFragment;
  }

  /**
   * Dialog code 3 marks a login error. RecoveryEnableUserController treats a positive click on
   * code 3 as closing the activity.
   */
  public final void onLoginFailed(KeyErrorInfo loginErrorInfo) {
    log.err("loginFailed msgCode - " + loginErrorInfo);
    showErrorDialog(loginErrorInfo, 3, L10n.getString(R.string.AUTH_ERROR), R.string.DONE, 0);
  }

  public void showLoginFragment() {
    // A login fragment that already exists is reused, so its arguments and listener are set only
    // once.
    if (loginFragment == null) {
      loginFragment = new LorvaViaEnableUserLoginFragment();
      loginFragment.setArguments(LorvaViaEnableUserLoginFragment.createArguments(getTitleRes(), getLoginTitle(), getInitializeTitle()));
      loginFragment.setSubmitListener(this);
    }
    showFragment(loginFragment, "login");
  }

  /**
   * Internal function for validating user/password.
   */
  public final boolean validateCredentials(String login, String password) {
    // Both validators always run, even when the username fails, so both statuses are ready to show
    // together.
    userStatus = ((CallbackModel) model()).getStorage().validateUsername(login);
    accountStatus = ((CallbackModel) model()).getStorage().validatePassword(password);
    // Statuses are compared by identity, so a field passes only when the storage returns the
    // NO_TEXT instance itself.
    return userStatus == LorvaViaPresetText.NO_TEXT &&
        accountStatus == LorvaViaPresetText.NO_TEXT;
  }

  // LorvaViaEnableUserLoginFragment.SubmitListener implementation
  @Override
  public void onSubmit(String username, String password) {
    if (validateCredentials(username, password)) {
      // If canShowProgress is false, the submit is dropped with a warning. This stops a repeated
      // tap from sending a second login while one is pending.
      if (canShowProgress()) {
        // showProgress receives the result of applyToModel, whose transform sets this controller
        // as the model's callback and returns true. login is called only after that.
        showProgress(applyToModel((CallbackModel) model(), new ResultTransform<CallbackModel, Boolean>() {
          @Override
          public Boolean apply(CallbackModel model) {
            model.setCallback(BaseEnableUserController.this);
            return true;
          }
        }));
        ((CallbackModel) model()).login(username, password);
      } else {
        log.warning("LorvaViaBaseEnableUserController.login() ignored - progressFragment exist. fast clicks?");
      }
    } else {
      // Both statuses are pushed to the login screen, including the status of a field that passed.
      loginFragment.setUsernameStatus(userStatus);
      loginFragment.setPasswordStatus(accountStatus);
    }
  }

  // methods for activation (initialize key) step:
  public void showActivationFragment() {
    // Unlike the login screen, a new activation fragment is created on every call and replaces the
    // field.
    activationFragment = createActivationFragment();
    activationFragment.setListener(this);
    showFragment(activationFragment, "activation");
  }

  public abstract int getTitleRes(); // implemented by descendant

  /**
   * Overridable: the default accepts only when both statuses are the NO_TEXT instance.
   */
  public boolean validateActivationStatus(RenderedValue activationCode, RenderedValue pin) {
    return activationCode == LorvaViaPresetText.NO_TEXT &&
        pin == LorvaViaPresetText.NO_TEXT;
  }

  // LorvaViaEnableUserActivationFragment.ActivationListener implementation
  @Override
  public void submitCredentials(String activationCode, String pin) {
    RenderedValue activationCodeStatus = ((CallbackModel) model()).getStorage().validateActivationCode(activationCode);
    RenderedValue pinStatus = ((CallbackModel) model()).getStorage().validatePin(pin);
    if (validateActivationStatus(activationCodeStatus, pinStatus)) {
      if (canShowProgress()) {
        showProgress((CallbackModel) model());
        // The PIN is remembered before activate is called.
        rememberPin(pin);
        ((CallbackModel) model()).activate(activationCode, pin);
      } else {
        log.warning("LorvaViaBaseEnableUserController.onActivateClicked() ignored - progressFragment exist. fast clicks?");
      }
    } else {
      activationFragment.setActivationCodeError(activationCodeStatus);
      activationFragment.setPinError(pinStatus);
    }
  }

  @Override
  public void onFinish() {
    // Autofill is cancelled only when the activity is actually finishing, before the base class
    // handles onFinish.
    Activity activity = hostFragment().requireActivity();
    if (activity.isFinishing()) {
      BaseUIUtil.cancelAutofill(activity);
    }
    super.onFinish();
  }

  @Override
  public void registerController() {
    ((CallbackModel) model()).setCallback(this);
  }

  @Override
  public void unregisterController() {
    ((CallbackModel) model()).setCallback(null);
  }
}
