/*
 * Puts a start screen and an info screen in front of the inherited login and activation steps. The
 * path runs start, then info via onRecover, then login via onPrimaryClicked, then activation via
 * onLoginSucceeded. The activation result arrives through onReject, while the login result arrives
 * through the base class's onApprove. Dialog codes 3 (login error), 4 (activation success) and 5
 * (activation failure) decide whether a click closes the activity. The "fallback" argument decides
 * whether dismissing the flow relaunches the enable-user activity.
 */
package atws.activity.lorvavia.enableuser;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import app.action.BaseModel;

import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;

import keyapi.callback.KeyErrorInfo;

import l10n.L10n;

/**
 * Controller of the IB Key recovery workflow: start, info, login and activation steps.
 */
public abstract class RecoveryEnableUserController extends BaseEnableUserController implements LorvaViaStartRecoveryFragment.RecoveryListener, LorvaViaEnableUserInfoFragment.InfoListener {

  /**
   * For code 5, a positive click ("try again") calls onFallbackRequested and then finishes; a
   * negative click ("cancel") just finishes.
   */
  private static final int DIALOG_CODE_EXIT_RECOVERY = 5;

  public LorvaViaStartRecoveryFragment startFragment;
  public LorvaViaEnableUserInfoFragment infoFragment;

  public RecoveryEnableUserController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int fragmentContainerId, Bundle args) {
    super(savedInstanceState, hostFragment, fragmentContainerId, args);
    // On a fresh start, the start fragment is added directly, not through showFragment. On
    // recreation it and the info fragment are found by tag; the base constructor has already
    // restored the login and activation screens.
    if (savedInstanceState == null) {
      startFragment = createStartFragment();
      fragmentManager().beginTransaction().add(fragmentContainerId, startFragment, "start").commit();
    } else {
      FragmentManager fm = fragmentManager();
      startFragment = (LorvaViaStartRecoveryFragment) fm.findFragmentByTag("start");

      infoFragment = (LorvaViaEnableUserInfoFragment) fm.findFragmentByTag("info");
      if (infoFragment != null) {
        infoFragment.setListener(this);
      }
    }
    // startFragment can be null if no fragment with the "start" tag survived recreation.
    if (startFragment != null) {
      startFragment.setCallback(this);
    }
  }

  /**
   * The "fallback" key is read back through getArgs in onPositiveClick and onDismiss2.
   */
  public static Bundle createArguments(boolean isFallback) {
    Bundle bundle = new Bundle();
    bundle.putBoolean("fallback", isFallback);
    return bundle;
  }

  @Override
  public void onLoginSucceeded() {
    showActivationFragment();
  }

  private void onActivationSucceeded() {
    // Dialog code 4's positive click only finishes the activity. onRecoveryActivated runs right
    // after the dialog is shown and does nothing unless a subclass overrides it.
    showMessageDialog(4, L10n.format(R.string.LORVAVIA_RECOVERY_ACTIVATED, "${companyNameShort}", "${keyApp}"));
    onRecoveryActivated();
  }

  public void onRecoveryActivated() {
  }

  public final void onActivationFailed(KeyErrorInfo activationErrorInfo) {
    log.err("activationFailed - " + activationErrorInfo);
    showErrorDialog(activationErrorInfo, DIALOG_CODE_EXIT_RECOVERY, L10n.getString(R.string.LORVAVIA_RECOVERY_FAILED), R.string.TRY_AGAIN, R.string.LORVAVIA_RECOVERY_CANCEL);
  }

  @Override
  public LorvaViaEnableUserActivationFragment createActivationFragment() {
    LorvaViaEnableUserActivationFragment f = new LorvaViaEnableUserActivationFragment();
    // Recovery activation uses SMS code mode with a Submit button and the first-user note.
    f.setArguments(LorvaViaEnableUserActivationFragment.createArguments(R.string.LORVAVIA_RECOVERY_TITLE, LorvaViaEnableUserActivationFragment.ActivationMode.SMS_CODE,
        R.string.SUBMIT, R.string.LORVAVIA_ENABLE_USER_NOTE_FIRSTUSER));
    return f;
  }

  // methods for start step
  public abstract LorvaViaStartRecoveryFragment createStartFragment();

  // LorvaViaStartRecoveryFragment.RecoveryListener implementation
  @Override
  public void onRecover() {
    showInfoFragment();
  }

  public final void showInfoFragment() {
    // The info fragment is built once and then reused on later calls.
    if (infoFragment == null) {
      infoFragment = new LorvaViaEnableUserInfoFragment();
      Bundle infoBundle = LorvaViaEnableUserInfoFragment.createArguments(R.string.LORVAVIA_RECOVERY_TITLE, R.string.LORVAVIA_RECOVERY_INSTRUCTIONS_SIMPLIFIED,
          R.string.CONTINUE);
      infoFragment.setArguments(infoBundle);
      infoFragment.setListener(this);
    }
    showFragment(infoFragment, "info");
  }

  // LorvaViaEnableUserInfoFragment.InfoListener implementation
  @Override
  public void onPrimaryClicked() {
    showLoginFragment();
  }

  @Override
  public void onSecondaryClicked() {
    log.err(
        "Secondary action button should not be clicked on info screen of Recovery workflow, because it doesn't have secondary action.");
  }

  @Override
  public void onPositiveClick(int dialogCode) {
    // Codes 3 and 4 fall through to finishing the activity. Code 5 first calls onFallbackRequested
    // with the stored flag, then finishes. Any other code goes to the base class and returns
    // without finishing.
    switch (dialogCode) {
      case 3:
      case 4:
        break;
      case DIALOG_CODE_EXIT_RECOVERY:
        onFallbackRequested(getArgs().getBoolean("fallback"));
        break;
      default:
        super.onPositiveClick(dialogCode);
        return;
    }
    hostFragment().requireActivity().finish();
  }

  @Override
  public void onNegativeClick(int dialogCode) {
    if (dialogCode == DIALOG_CODE_EXIT_RECOVERY) {
      hostFragment().requireActivity().finish();
    } else {
      super.onNegativeClick(dialogCode);
    }
  }

  @Override
  public void onDismiss() {
    onDismiss2();
  }

  public void onDismiss2() {
    // when started as fallback - show LorvaViaEnableUserActivity again
    if (getArgs().getBoolean("fallback")) {
      LorvaViaEnableUserActivity.launchFromFragment(hostFragment(), false);
    }
    hostFragment().requireActivity().finish();
  }

  /**
   * Called when the user chooses to try again after a failed recovery activation.
   */
  public abstract void onFallbackRequested(boolean isFallback);

  @Override
  public int getInitializeTitle() {
    return R.string.LORVAVIA_RECOVERY_INITIALIZE;
  }

  @Override
  public int getTitleRes() {
    return R.string.LORVAVIA_RECOVERY_TITLE;
  }

  @Override
  public String getLoginTitle() {
    return L10n.format(R.string.LORVAVIA_RECOVERY_LOGIN_TITLE, "${companyName}");
  }

  @Override
  public void onReject(BaseModel.ActionResult result) {
    // The base call stops the foreground service before the null check, so it runs even for a null
    // result.
    super.onReject(result);

    if (result == null) {
      return;
    }

    hideProgress();
    // The same convention as login applies: error info means the activation failed and opens
    // dialog 5, and its absence means success.
    if (result.hasResult()) {
      onActivationFailed(result.getResult());
    } else {
      onActivationSucceeded();
    }
  }
}
