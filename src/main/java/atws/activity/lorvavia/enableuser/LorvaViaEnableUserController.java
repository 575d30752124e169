/*
 * Runs the enable-user screen sequence inside a host fragment: a first screen (streamline or
 * info), then login, choice of authentication, second factor, phone choice or entry, SMS sending
 * and activation, with fragments swapped under fixed tags. Model callbacks (showItems, showPrompt,
 * showResult, onReject) hide the progress and move to the next screen, while fragment listener
 * callbacks pass user input to the EnableUserModel. After recreation, fragments are found again by
 * tag and get this controller as listener, and the second-factor list travels in the saved-state
 * bundle. Several user actions are dropped while a progress indicator is shown.
 */
package atws.activity.lorvavia.enableuser;

import AlvoVik.SecondFactorType;

import app.auth.AuthToken;
import app.attrs.Client;
import app.nav.AppFacade;
import keyapi.callback.KeyErrorInfo;
import keyapi.callback.RenderedValue;
import app.action.BaseModel;
import app.action.EnableUserModel;
import resources.StringResources;
import app.auth2.SecondFactorCallback;
import app.logging.StringUtils;

import control.AllowedFeatures;

import utils.CommonUtils2;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import atws.activity.base.ActivityCollapser;
import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.enableuser.sessionid.LorvaViaSIdEnableUserActivity;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.activity.login.SelectAuthFragment;
import atws.shared.app.TwsKeepForegroundService;
import atws.shared.auth.AuthLogic;
import atws.shared.persistent.ConfigStorage;

import com.google.android.material.snackbar.Snackbar;
import com.ib.lorvavia.model.enableuser.PhoneNumber;

import java.util.ArrayList;
import java.util.List;

/**
 * Controls UI and contains API of Ib key Enable User flow.
 */
public class LorvaViaEnableUserController extends BaseEnableUserController implements LorvaViaEnableUserInfoFragment.InfoListener,
    SelectAuthFragment.AuthSelectionListener,
    SecondFactorFragment.SecondFactorListener,
    LorvaViaEnableUserPhoneFragment.PhoneSelectionCallback,
    LorvaViaAddPhoneFragment.PhoneNumberCallback,
    SecondFactorCallback,
    LorvaViaEnableUserStreamlineFragment.ContinueListener {

  /**
   * Fragment fields stay null until an ensure or show method creates them, or until
   * restoreFragments finds them by tag.
   */
  public LorvaViaEnableUserInfoFragment infoFragment;
  public SelectAuthFragment selectAuthFragment;
  public LorvaViaEnableUserPhoneFragment phoneFragment;
  public LorvaViaAddPhoneFragment addPhoneFragment;
  public LorvaViaEnableUserStreamlineFragment streamlineFragment;
  /**
   * Filled by showItems and kept across recreation. Its size decides the anyUser flag passed to
   * the second-factor screen.
   */
  public ArrayList secondFactorList;
  public SecondFactorFragment secondFactorFragment;

  public LorvaViaEnableUserController(final Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int containerId) {
    super(savedInstanceState, hostFragment, containerId);
    CommonUtils2.logInfo("LorvaViaEnableUserController<>");

    // Runs after the base constructor, because it uses the fragment manager, the model and the
    // host activity.
    restoreFragments(savedInstanceState, containerId);
  }

  @Override
  public void onAuthSelected(SelectAuthFragment fragment, AuthToken authToken) {
    CommonUtils2.logInfo("onAuthTokenSelected() authToken=" + authToken);
    fragment.dismiss();

    if (isNoProgressShown()) {
      // Clearing the field makes showSecondFactor build a new fragment even if the next prompt
      // arrives with a null factor type.
      secondFactorFragment = null; // reset to allow create fragment
      ((EnableUserModel) getModel()).chooseSecondFactor(authToken);
    }
    else {
      log.debug("LorvaViaEnableUserController.onAuthTokenSelected() ignored - progressFragment exist. fast clicks?");
    }
  }

  @Override
  public void onLoginSucceeded() {
    List phoneNumbers = ((EnableUserModel) getModel()).getPhoneNumbers();
    // With no known phone, the list screen is skipped and the add-phone screen opens directly.
    if (phoneNumbers == null || phoneNumbers.isEmpty()) {
      onAddPhone();
    }
    else {
      showPhoneFragment();
    }
  }

  @Override
  public void onPrimaryClicked() {

    // In streamline mode the auth state is finished and the allowed features are reset before the
    // login screen shows again.
    if (isEnableUserFlow()) {
      AuthLogic.finishAuth(false);

      control.Control.getInstance().allowedFeatures().reset();
    }
    showLoginFragment();
  }

  @Override
  public void onContinue() {

    ensureInfoFragment();
    showFragmentWithTag(infoFragment, "info");
  }

  @Override
  public LorvaViaFragmentController.BackPressedResult onBackPressed() {
    LorvaViaFragmentController.BackPressedResult result = super.onBackPressed();
    if (!result.m_handled) {
      // && binds tighter than ||, so this reads: add-phone screen added, or activation screen
      // added while no session token is set (the SMS-code path). Back then returns to the phone
      // list and drops the add-phone fragment, so the next onAddPhone builds a new one.
      if (addPhoneFragment != null && addPhoneFragment.isAdded() || getActivationFragment() != null && getActivationFragment().isAdded() && ((EnableUserModel) getModel()).getSessionToken() == null) {
        showPhoneFragment();
        addPhoneFragment = null;
        result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
      }
      else if (isEnableUserFlow()) {
        // Streamline mode only: back from info returns to the streamline screen, and back from any
        // screen other than the streamline one closes the flow. With the streamline screen
        // visible, the result from super is kept.
        if (infoFragment != null && infoFragment.isVisible()) {
          ensureStreamlineFragment();
          showFragmentWithTag(streamlineFragment, "streamline");
          result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
        }
        else if (streamlineFragment == null || !streamlineFragment.isVisible()) {
          // close whole flow
          FragmentActivity activity = getHostFragment().requireActivity();
          ActivityCollapser.getInstance().collapse(activity, AppFacade.getAlertIntents().getAlertActivityClass());
          TwsKeepForegroundService.stopIfNeeded(activity);
          result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
        }
      }
    }
    return result;
  }

  private void restoreFragments(Bundle savedInstanceState, int containerId) {
    // Without saved state this is a fresh start, so the first screen is added. Otherwise the
    // fragments already exist and only need their listeners set on this new controller.
    if (savedInstanceState == null) {
      addFirstFragment(containerId);
    }
    else {
      FragmentManager fm = getFragmentManager();
      streamlineFragment = (LorvaViaEnableUserStreamlineFragment) fm.findFragmentByTag("streamline");
      if (streamlineFragment != null) {
        streamlineFragment.setCallback(this);
      }

      infoFragment = (LorvaViaEnableUserInfoFragment) fm.findFragmentByTag("info");
      if (infoFragment != null) {
        // The restored fragment is not null, so this only sets the listener and keeps its
        // arguments. ensurePhoneFragment also reloads the phone numbers from the model.
        ensureInfoFragment();
      }

      selectAuthFragment = (SelectAuthFragment) fm.findFragmentByTag("selectAuth");
      if (selectAuthFragment != null) {
        selectAuthFragment.setListener(this);
      }

      secondFactorFragment = (SecondFactorFragment) fm.findFragmentByTag("secondFactor");
      if (secondFactorFragment != null) {
        secondFactorFragment.setListener(this);
      }

      phoneFragment = (LorvaViaEnableUserPhoneFragment) fm.findFragmentByTag("phone");
      if (phoneFragment != null) {
        ensurePhoneFragment();
      }

      addPhoneFragment = (LorvaViaAddPhoneFragment) fm.findFragmentByTag("addPhone");
      if (addPhoneFragment != null) {
        ensureAddPhoneFragment();
      }
      // Same key as in onSaveInstanceState. Null if nothing was saved.
      secondFactorList = (ArrayList) savedInstanceState.getSerializable("atws.auth.second_factor.list");
    }
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    outState.putSerializable("atws.auth.second_factor.list", secondFactorList);
  }

  /**
   * Builds the fragment at most once, but sets the listener on every call so a restored instance
   * reports to this controller.
   */
  public final void ensureStreamlineFragment() {
    if (streamlineFragment == null) {
      streamlineFragment = new LorvaViaEnableUserStreamlineFragment();
    }
    streamlineFragment.setCallback(this);
  }

  /**
   * Streamline mode starts on the streamline screen, other modes on the info screen.
   */
  public final void addFirstFragment(int containerId) {
    if (isEnableUserFlow()) {
      addStreamlineFragment(containerId);
    }
    else {
      addInfoFragment(containerId);
    }
  }

  public final void addInfoFragment(int containerId) {
    ensureInfoFragment();
    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(containerId, infoFragment, "info");
    ft.commit();
  }

  public final void addStreamlineFragment(int containerId) {
    ensureStreamlineFragment();

    FragmentManager fm = getFragmentManager();
    FragmentTransaction ft = fm.beginTransaction();
    ft.add(containerId, streamlineFragment, "streamline");
    ft.commit();
  }

  public final boolean isSessionIdFlow() {
    // The session-id variant depends on the platform held by the model.
    return AllowedFeatures.isLorvaViaSessionEnabled(((EnableUserModel) getModel()).getPlatform());
  }

  public final boolean isEnableUserFlow() {
    return LorvaViaEnableUserActivity.isStreamlineMode(getHostFragment().requireActivity());
  }

  public final void ensureInfoFragment() {
    if (infoFragment == null) {
      infoFragment = new LorvaViaEnableUserInfoFragment();
      // Arguments are set only when the fragment is created, so a restored fragment keeps the ones
      // it had.
      Bundle args = createArgs();
      infoFragment.setArguments(args);
    }
    infoFragment.setListener(this);
  }

  private Bundle createArgs() {
    Bundle res;
    // Three cases: streamline mode uses the instructions title and first/additional-user text; the
    // session-id flow adds a secondary button; otherwise simplified first/additional-user text.
    boolean isFirstUser = ((EnableUserModel) getModel()).isFirstUser();
    if (isEnableUserFlow()) {
      res = LorvaViaEnableUserInfoFragment.createArguments(R.string.INSTRUCTIONS, isFirstUser ?
          R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_EARL :
          R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_EARL, R.string.CONTINUE);
    }
    else {
      if (isSessionIdFlow()) {
        res = LorvaViaEnableUserInfoFragment.createArgumentsWithSecondary(LorvaViaEnableUserActivity.getActivityTitleId(),
            R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_COMMON_2,
            R.string.LORVAVIA_ENABLE_USER_INFO_CREDENTIALS,
            R.string.LORVAVIA_ENABLE_USER_INFO_SESSIONID);
      }
      else {
        res = LorvaViaEnableUserInfoFragment.createArguments(LorvaViaEnableUserActivity.getActivityTitleId(),
            isFirstUser ? R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_FIRSTUSER_SIMPLIFIED :
                R.string.LORVAVIA_ENABLE_USER_INSTRUCTIONS_ADDITIONALUSER_SIMPLIFIED,
            R.string.CONTINUE);
      }
    }
    return res;
  }

  public final void showPhoneFragment() {
    ensurePhoneFragment();
    showFragmentWithTag(phoneFragment, "phone");
  }

  public final void ensureAddPhoneFragment() {
    if (addPhoneFragment == null) {
      addPhoneFragment = new LorvaViaAddPhoneFragment();
    }
    addPhoneFragment.setListener(this);
  }

  public final void ensurePhoneFragment() {
    if (phoneFragment == null) {
      phoneFragment = new LorvaViaEnableUserPhoneFragment();
    }
    // Phone numbers are set again on each call, so the list follows the model even for a reused
    // fragment.
    phoneFragment.setPhoneNumbers(((EnableUserModel) getModel()).getPhoneNumbers());
    phoneFragment.setCallback(this);
  }

  @Override
  public void showItems(ArrayList authenticatedLogins) {
    hideProgress();
    // Kept for the selection dialog and for the anyUser flag on later second-factor screens.
    secondFactorList = authenticatedLogins;
    showSelectAuth();
  }

  public final void showSelectAuth() {
    // The dialog is built once, so its arguments hold the list from its first showing, and later
    // calls show that same instance.
    if (selectAuthFragment == null) {
      selectAuthFragment = new SelectAuthFragment();
      selectAuthFragment.setArguments(SelectAuthFragment.createArguments(secondFactorList));
      selectAuthFragment.setListener(this);
    }
    selectAuthFragment.show(getFragmentManager(), "selectAuth");
  }

  /**
   * The step before the activation is done (the code was sent to the phone, or the SMS second
   * factor was typed): the progress goes and the activation screen (code and PIN) shows.
   */
  @Override
  public void clearProgress() {
    hideProgress();
    showActivationFragment();
  }

  @Override
  public void onDismissed() {
    // nothing to do
  }

  @Override
  public void onPhoneNumber(PhoneNumber phoneNumber) {
    // trimToEmpty makes a null or all-blank number fail this check, and the add-phone screen shows
    // the error instead.
    if (StringUtils.trimToEmpty(phoneNumber.getNumber()).length() > 0) {
      if (isNoProgressShown()) {
        ((EnableUserModel) getModel()).sendSms(phoneNumber);
      }
      else {
        log.debug("LorvaViaEnableUserController.onActivationClicked() ignored - progressFragment exist. fast clicks?");
      }
    }
    else {
      addPhoneFragment.showPhoneError(StringResources.getString(R.string.LORVAVIA_ADD_PHONE_NUMBER));
    }
  }

  @Override
  public void onAddPhone() {
    ensureAddPhoneFragment();
    showFragmentWithTag(addPhoneFragment, "addPhone");
  }

  @Override
  public void onSecondaryClicked() {
    if (isSessionIdFlow()) {
      // Starts the session-id activity, then backs out of the current one.
      LorvaViaSIdEnableUserActivity.startWithSessionId(getHostFragment(), null);
      getHostFragment().getActivity().onBackPressed();
    }
    else {
      log.warning("Secondary action of Info screen is clicked while is should be hidden, because \"EnableUser via SessionID\" is disabled.");
    }
  }

  @Override
  public void onChangeAuthClicked() {
    showSelectAuth();
  }

  @Override
  public void showPrompt(SecondFactorType secondFactorType, String prompt, Bitmap qrCode, String errorMsg) {
    CommonUtils2.logInfo("LorvaViaEnableUserController.loginSecondFactor() secondFactorType=" + secondFactorType);
    hideProgress();
    showSecondFactor(secondFactorType, prompt, qrCode);
  }

  @Override
  public void onPositiveClick(int requestCode) {
    // Request codes 3 to 6 close the activity through back, for example the activation-succeeded
    // message (4) or the send-phone-failed alert (6). Other codes go to the base class.
    switch (requestCode) {
      case 3:
      case 4: // activation succeeded
      case 5: // activation failed
      case 6: // send phone failed
        getHostFragment().requireActivity().onBackPressed();
        break;
      default:
        super.onPositiveClick(requestCode);
    }
  }

  @Override
  public void showResult(EnableUserModel.SendPhoneResult sendPhoneResult) {
    // A null result is ignored and the progress is left as it is.
    if (sendPhoneResult == null)
      return;

    hideProgress();
    if (sendPhoneResult.hasError()) {
      showSendPhoneFailed(sendPhoneResult.getError());
    }
    else {
      showSendPhoneOk(sendPhoneResult.isValidPhone(), sendPhoneResult.getFormattedNumber());
    }
  }

  public final void showSendPhoneFailed(KeyErrorInfo errorInfo) {
    log.warning("sendPhoneFailed - " + errorInfo);
    showErrorResult(errorInfo, 6, StringResources.getString(R.string.LORVAVIA_ENABLE_USER_SELECT_PHONE_FAILED), R.string.DONE, 0);
  }

  public final void showSendPhoneOk(boolean validPhone, String formattedNumber) {
    log.event("sendPhoneOK", true);
    // A null session token makes createActivationFragment use SMS_CODE mode with the first-user
    // note, and makes validateActivationStatus require an empty old status.
    getPresenter().setSessionToken(null);
    clearProgress();
    // "change number" option is added only if the phone is not valid
    Snackbar snackbar = Snackbar.make(getHostFragment().getView(), StringResources.getFormattedString(R.string.LORVAVIA_ENABLE_USER_TARGET_PHONE, formattedNumber), Snackbar.LENGTH_LONG);
    // The Edit action appears only when the phone was reported invalid. It returns to the phone
    // list and drops the add-phone fragment.
    if (!validPhone) {
      snackbar.setAction(R.string.EDIT, new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          showPhoneFragment();
          addPhoneFragment = null;
        }
      });
    }
    snackbar.show();
  }

  @Override
  public void onReject(BaseModel.ActionResult result) {
    // The base handling runs first, and a null result then stops here.
    super.onReject(result);
    if (result == null)
      return;

    hideProgress();
    // A result present means error info, so activation failed. No result means success.
    if (result.hasResult()) {
      showActivationFailed(result.getResult());
    }
    else {
      showActivationSucceeded();
    }
  }

  private void showActivationFailed(KeyErrorInfo errorInfo) {
    log.warning("activationFailed - " + errorInfo);
    String title = StringResources.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_FAILED_TITLE);
    // Without a session token (SMS-code path) the standard error result shows. With one (SMS
    // second factor) a plain alert shows the error message with the cancel icon.
    if (getPresenter().getSessionToken() == null) {
      showErrorResult(errorInfo, 5, title, R.string.DONE, 0);
    }
    else {
      showAlert(5, false, 0, title, errorInfo.getMessage(), null, LorvaViaAlertFragment.getCancelIcon(), R.attr.colorError, R.string.DONE, 0);
    }
  }

  private void showActivationSucceeded() {
    // show success msg
    log.event("activationOK", true);

    ConfigStorage.instance.setUuidChanged(false);

    String title;
    // Streamline mode uses a title with company and key-app placeholders, other modes a fixed
    // success title.
    if (isEnableUserFlow()) {
      title = StringResources.getStringWithPlaceholders(R.string.LORVAVIA_ACTIVATED, "${companyNameShort}", "${keyApp}");
    }
    else {
      title = StringResources.getString(R.string.LORVAVIA_ENABLE_USER_ACTIVATION_SUCCEEDED_TITLE);
    }
    showMessage(4, title);
  }

  @Override
  public void onSubmit(SecondFactorType secondFactorType, String prompt) {
    // The prompt is checked through the model's storage and the fragment shows the result. Only
    // LorvaViaPresetText.NO_TEXT lets the submit go on.
    RenderedValue newTextStatus = ((EnableUserModel) getModel()).getStorage().getRenderedValue(prompt);
    secondFactorFragment.showValidationResult(newTextStatus);
    if (newTextStatus == LorvaViaPresetText.NO_TEXT) {
      // For SMS the typed value becomes the session token and the activation screen opens with no
      // model call. Other factor types are sent to the model unless a progress is shown.
      if (secondFactorType == SecondFactorType.SMS) {
        ((EnableUserModel) getModel()).setSessionToken(prompt);
        clearProgress();
      }
      else {
        if (isNoProgressShown()) {
          ((EnableUserModel) getModel()).sendSecondFactor(secondFactorType, prompt);
        }
        else {
          log.debug("LorvaViaEnableUserController.onSubmitClicked() ignored - progressFragment exist. fast clicks?");
        }
      }
    }
  }

  public final void showSecondFactor(SecondFactorType secondFactorType, String title, Bitmap qr) {
    CommonUtils2.logInfo("initSecondFactorFragment() secondFactorType=" + secondFactorType + "; secondFactorFragment=" + secondFactorFragment);
    // A non-null type always builds a new fragment with fresh arguments. A null type reuses the
    // existing fragment if there is one.
    if (secondFactorFragment == null || secondFactorType != null) {
      secondFactorFragment = new SecondFactorFragment();
      // True only for more than one entry. For example, a list of 2 gives true, while 1 or null
      // gives false.
      boolean anyUser = secondFactorList != null && secondFactorList.size() > 1;
      Bundle args = SecondFactorFragment.createArguments(secondFactorType, title, qr, anyUser);
      secondFactorFragment.setArguments(args);
    }
    secondFactorFragment.setListener(this);

    showFragmentWithTag(secondFactorFragment, "secondFactor");
  }

  @Override
  public int getTitleRes() {
    return isEnableUserFlow() ? R.string.LOGIN : LorvaViaEnableUserActivity.getActivityTitleId();
  }

  @Override
  public int getInitializeTitle() {
    return isEnableUserFlow() ? R.string.LOG_IN : R.string.CONTINUE;
  }

  @Override
  public EnableUserModel getPresenter() {
    return getModelProvider().getEnableUserModel(getModelKey());
  }

  @Override
  public String getFlowTag() {
    return EnableUserModel.FLOW_TAG;
  }

  @Override
  public LorvaViaEnableUserActivationFragment createActivationFragment() {
    LorvaViaEnableUserActivationFragment res = new LorvaViaEnableUserActivationFragment();
    // No session token means the code still has to come by SMS, so the screen asks for it and
    // shows the first-user note.
    boolean firstMessage = getPresenter().getSessionToken() == null;
    LorvaViaEnableUserActivationFragment.ActivationMode mode = firstMessage ? LorvaViaEnableUserActivationFragment.ActivationMode.SMS_CODE : LorvaViaEnableUserActivationFragment.ActivationMode.NONE;
    boolean firstUser = ((EnableUserModel) getModel()).isFirstUser();
    Bundle args = LorvaViaEnableUserActivationFragment.createArgumentsWithEnhancedPin(
        isEnableUserFlow() ? R.string.LORVAVIA_PIN : LorvaViaEnableUserActivity.getActivityTitleId(),
        mode, firstUser, R.string.ACTIVATE, firstUser ? R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_ : 0,
        firstMessage ? R.string.LORVAVIA_ENABLE_USER_NOTE_FIRSTUSER : 0);
    res.setArguments(args);
    return res;
  }

  @Override
  public boolean validateActivationStatus(RenderedValue oldStatus, RenderedValue newStatus) {
    // The new status must be NO_TEXT, and the old one must be NO_TEXT too unless a session token
    // exists. Example: old status not NO_TEXT with a null token gives false, and with a token set
    // gives true.
    return newStatus == LorvaViaPresetText.NO_TEXT &&
        (oldStatus == LorvaViaPresetText.NO_TEXT || getPresenter().getSessionToken() != null);
  }

  @Override
  public String getLoginTitle() {
    // After placeholder substitution, each double space becomes a single one.
    return StringResources.getStringWithPlaceholders(R.string.LORVAVIA_ENABLE_USER_LOGIN_LONG_TITLE_2, "${companyNameLocal}").replace("  ", " ");
  }
}
