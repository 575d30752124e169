package atws.activity.lorvavia;

import AlvoVik.KeyCallbackError;

import app.attrs.TwsPlatform;

import app.action.BaseModel;
import model.RecoveryState;

import app.logging.StringUtils;

import atws.activity.lorvavia.debitcard.LorvaViaBasePinFragment;
import atws.activity.lorvavia.debitcard.LorvaViaSimplePinFragment;
import atws.activity.lorvavia.directdebit.DirectDebitController;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.activity.lorvavia.enableuser.LorvaViaUuidRecoveryActivity;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.lorvavia.LorvaViaPushManager;
import atws.lorvavia.LorvaViaStoreAccessor;
import atws.shared.auth.biometric.IbBiometricManager;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.AlertDialogFragment;
import atws.shared.ui.ProgressDialogFragment;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;

import auth.AuthCallback;

import app.lorvavia2.LorvaViaBaseActivity;

import control.AppContext;

import keyapi.KeyError;
import keyapi.callback.RenderedValue;

import strings.StringProvider;

import timing.ColorScheme;

import utils.CommonUtils;
import utils.PrefixedLogger2;

import java.util.regex.Pattern;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;

public abstract class LorvaViaFragmentController implements LorvaViaAlertFragment.AlertActionListener, AlertDialogFragment.AlertDialogListener {

  public BaseModel model;

  public String transactionId;

  public ProgressDialogFragment progressDialog;
  public LorvaViaBasePinFragment pinFragment;
  public FingerprintAuthCallback fingerprintCallback;
  public LorvaViaAlertFragment alertFragment;
  public AlertDialogFragment alertDialogFragment;
  /**
   * getControllerName() runs here, during base construction and before any subclass field is
   * assigned, so it must not depend on subclass instance state.
   */
  public final PrefixedLogger2 logger = new PrefixedLogger2(getControllerName());
  public int pinRequestId;
  public int pinBackstackId;
  public final LorvaViaHostFragment host;
  public int containerType;
  public Bundle arguments;

  public static Bundle createArguments(String controllerName) {
    Bundle args = new Bundle();
    args.putString(TRANSACTION_ID_BUNDLE_KEY, newTransactionId(controllerName));
    return args;
  }

  public static String newTransactionId(String controllerName) {
    // Format is name + ':' + current time in milliseconds, for example "Challenge:12345".
    return controllerName + ":" + System.currentTimeMillis();
  }

  public LorvaViaFragmentController(Bundle savedState, LorvaViaHostFragment host, int containerType) {
    this(savedState, host, containerType, null);
  }

  public LorvaViaFragmentController(Bundle savedState, LorvaViaHostFragment host, int containerType, Bundle args) {
    this.host = host;
    this.containerType = containerType;
    this.arguments = args;
    if (savedState == null) {
      String alreadyExistentTransactionId = (args != null) ? args.getString(TRANSACTION_ID_BUNDLE_KEY) : null;
      // A transaction id passed in the arguments is reused only if it was made for this
      // controller. Otherwise a fresh one is made, so ids never cross between controllers.
      transactionId = isOwnTransactionId(alreadyExistentTransactionId) ? alreadyExistentTransactionId : createTransactionId();
      pinRequestId = -1;
      pinBackstackId = -1;
    } else {
      transactionId = savedState.getString(TRANSACTION_ID_BUNDLE_KEY);
      pinRequestId = savedState.getInt(PIN_REQUEST_ID_BUNDLE_KEY);
      // Defaults to -1 so a state saved without this key means no back-stack entry to pop.
      pinBackstackId = savedState.getInt(PIN_FRAGMENT_BACKSTACK_ID_BUNDLE_KEY, -1);
      // Fragments restored by the FragmentManager lose their listeners, so the listeners are
      // reattached to this controller here.
      final FragmentManager fragMan = getFragmentManager();
      alertFragment = (LorvaViaAlertFragment) fragMan.findFragmentByTag(ALERT_FRAGMENT_TAG);
      if (alertFragment != null) {
        alertFragment.setAlertListener(this);
      }
      alertDialogFragment = (AlertDialogFragment) fragMan.findFragmentByTag(ALERT_DIALOG_TAG);
      if (alertDialogFragment != null) {
        alertDialogFragment.setListener(this);
      }
      progressDialog = (ProgressDialogFragment) fragMan.findFragmentByTag(PROGRESS_DIALOG_TAG);
      pinFragment = (LorvaViaBasePinFragment) fragMan.findFragmentByTag(PIN_FRAGMENT_TAG);
      if (pinFragment != null) {
        pinFragment.setPinListener(new PinListenerImpl());
      }
      Bundle fingerprintStateBundle = savedState.getBundle(FINGERPRINT_FRAGMENT_CALLBACK_BUNDLE_KEY);
      if (fingerprintStateBundle != null) {
        fingerprintCallback = new FingerprintAuthCallback(fingerprintStateBundle);
      }
    }
    // createModel() is called from the base constructor, so subclass implementations must not rely
    // on their own fields being set yet.
    model = createModel();
    // Push registration is skipped when the platform is not yet initialized. It is only logged.
    if (TwsPlatform.isInitialized()) {
      LorvaViaPushManager.registerForPushIfNeeded();
    } else {
      CommonUtils.logWithFlag("LorvaViaFragmentController: Platform is missing, skipped 'registerForPushIfNeeded'", true);
    }
  }

  public Bundle getArguments() {
    return arguments;
  }

  public void onStart() {
    logger.log(getClass().getSimpleName() + ".onStart()");
  }

  public void onResume() {
    logger.log(getClass().getSimpleName() + ".onResume()");
    onViewUnbound();
    // A new callback is made on every resume, so the prompt restarts with a new biometric manager
    // and a new uid each time.
    if (fingerprintCallback != null) {
      fingerprintCallback = new FingerprintAuthCallback(fingerprintCallback);
    }
  }

  public void onPause() {
    logger.log(getClass().getSimpleName() + ".onPause()");
    prepareForActivity();
  }

  public void onStop() {
    logger.log(getClass().getSimpleName() + ".onStop()");
  }

  public void onDestroy(boolean isFinal) {
    logger.log(getClass().getSimpleName() + ".onDestroy()");
    // Pending model work is cancelled only on the final destroy. A destroy for recreation keeps it
    // running.
    if (isFinal) {
      BaseModel model = getModel();
      if (model != null) {
        model.cancelPending();
      }
      logger.info(getClass().getSimpleName() + ".onFinalDestroy() " + model);
    }
  }

  /**
   * The subclass hook runs first. Base keys written afterwards overwrite any subclass value stored
   * under the same key.
   */
  public void saveState(Bundle state) {
    onSaveInstanceState(state);
    state.putString(TRANSACTION_ID_BUNDLE_KEY, transactionId);
    state.putInt(PIN_REQUEST_ID_BUNDLE_KEY, pinRequestId);
    state.putInt(PIN_FRAGMENT_BACKSTACK_ID_BUNDLE_KEY, pinBackstackId);
    if (fingerprintCallback != null) {
      state.putParcelable(FINGERPRINT_FRAGMENT_CALLBACK_BUNDLE_KEY, fingerprintCallback.toBundle());
    }
  }

  public void onSaveInstanceState(Bundle state) {
    logger.log(getClass().getSimpleName() + ".onSaveInstanceStateInt()");
  }

  /**
   * There is no "not handled and no back" result. An unhandled press always goes back.
   */
  public enum BackPressedResult {
    HANDLED_AND_BACK(true, true),
    HANDLED_AND_NOTBACK(true, false),
    NOTHANDLED_AND_BACK(false, true);
    
    public final boolean m_handled;
    public final boolean m_backNeeded;
    BackPressedResult(boolean handled, boolean backNeeded) {
      m_handled = handled;
      m_backNeeded = backNeeded;
    }

  }

  public BackPressedResult onBackPressed() {
    if (pinFragment != null && pinFragment.isVisible()) {
      boolean needPopBackStack = pinBackstackId >= 0;
      if (needPopBackStack) {
        getFragmentManager().popBackStack(pinBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
      // The non-short-circuit '|' makes onRequestPinCancelled run even after the back stack was
      // popped, so subclasses always learn of the cancel.
      boolean needKillActivity = needPopBackStack | onRequestPinCancelled(pinRequestId);
      pinRequestId = -1;
      pinBackstackId = -1;
      // Popping the PIN entry or a subclass that handled the cancel consumes the back press.
      // Otherwise the host performs a normal back.
      return needKillActivity ? BackPressedResult.HANDLED_AND_NOTBACK : BackPressedResult.HANDLED_AND_BACK;
    } else {
      return BackPressedResult.NOTHANDLED_AND_BACK;
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.log(getClass().getSimpleName() + ".onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
  }

  public boolean onRequestPinCancelled(int requestId) {
    return false;
  }

  @Override
  public void onDialogButtonClicked(int dialogRequestCode, DialogInterface dialog, int buttonNumber) {
  }

  @Override
  public void onPositiveClick(int requestCode) {
    // Request code 1 is the alert shown by handleError(KeyError): confirming it leaves the screen
    if (requestCode == 1) {
      getHost().requireActivity().onBackPressed();
    } else {
      CommonUtils.logError(getClass().getSimpleName() + ".onPositiveClick(...) is called with unexpected id = " + requestCode);
    }
  }

  @Override
  public void onDialogDismissed(int dialogRequestCode, DialogInterface dialog) {
  }

  @Override
  public void onDialogCancelled(int dialogRequestCode, DialogInterface dialog) {
  }

  @Override
  public void onNegativeClick(int requestCode) {
  }

  public void showErrorMessage(String text) {
    showAlertWithTitle(null, text);
  }

  public void showAlertWithTitle(String title, String message) {
    showAlertWithButtons(title, message, null, null);
  }

  public void showAlertWithButtons(String title, String text, String btn1text, String btn2text) {
    // Plain alerts use request code 0, unlike the code 1 used by handleError(KeyError).
    showAlertDialog(0, title, text, btn1text, btn2text);
  }

  public int showSimpleAlert(int requestCode, String title, String message, String linkText, int iconId, int buttonTextId, int optionsLinkTextId) {
    return showAlertExtended(requestCode, 0, false, title, message, linkText, iconId, buttonTextId, optionsLinkTextId);
  }

  public int showAlertWithFragment(int iconId, String text) {
    alertFragment = createActivatedFragment(iconId, text);
    alertFragment.setAlertListener(this);
    return replaceFragment(alertFragment, ALERT_FRAGMENT_TAG, false);
  }

  public int showAlert(int requestCode, boolean addToBackstack, int messageTextId, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    return showAlertFragment(requestCode, addToBackstack, messageTextId, false, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public int showAlertExtended(int requestCode, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int buttonTextId, int optionsLinkTextId) {
    return showAlertFragment(requestCode, false, messageTextId, hideIcon, title, message, linkText, iconId, 0, buttonTextId, optionsLinkTextId);
  }

  public int showAlertFragment(int requestCode, boolean addToBackstack, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    alertFragment = createAlertFragment(requestCode, messageTextId, title, hideIcon, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
    alertFragment.setAlertListener(this);
    return replaceFragment(alertFragment, ALERT_FRAGMENT_TAG, addToBackstack);
  }

  public LorvaViaAlertFragment createAlertFragment(int requestCode, int messageTextId, String title, boolean hideIcon, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    return LorvaViaSimpleAlertFragment.newInstance(requestCode, messageTextId, title, hideIcon, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public LorvaViaActivatedFragment createActivatedFragment(int imageId, String requestMessage) {
    return LorvaViaActivatedFragment.newInstance(imageId, requestMessage);
  }

  public int showDefaultAlert(int requestCode, boolean addToBackstack, String title, String message, int iconId, int buttonTextId, int optionsLinkTextId) {
    return showAlert(requestCode, addToBackstack, 0, title, message, null, iconId, 0, buttonTextId, optionsLinkTextId);
  }

  public int showSimpleAlertWithIds(int requestCode, String title, String message, int iconId, int buttonTextId, int optionsLinkTextId) {
    return showSimpleAlert(requestCode, title, message, null, iconId, buttonTextId, optionsLinkTextId);
  }

  public int replaceFragment(Fragment fragment, String tag, boolean addToBackstack) {
    return replaceFragmentInternal(fragment, tag, addToBackstack, null);
  }


  public int replaceFragmentNoBackStack(Fragment fragment, String tag) {
    return replaceFragment(fragment, tag, false);
  }


  public int replaceFragmentInternal(Fragment fragment, String tag, boolean addToBackstack, String backstackStateName) {
    // Committing after the host saved its state would throw, so the call is skipped. -1 matches
    // the "no back-stack entry" sentinel used for pinBackstackId.
    if (getHost().isStateSaved()) {
      CommonUtils.logError("replaceFragment ignored: call on host fragment with saved state: " + getHost());
      return -1;
    }
    if (getHost().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      CommonUtils.logError("replaceFragment ignored: call on destroyed host fragment: " + getHost());
      return -1;
    }
    FragmentTransaction transaction = getFragmentManager()
        .beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .replace(getContainerType(), fragment, tag);
    if (addToBackstack) {
      transaction.addToBackStack(backstackStateName);
    }
    try {
      // commit() returns the back-stack entry id only when addToBackStack was called, otherwise a
      // negative number.
      return transaction.commit();
    } catch (RuntimeException e) {
      CommonUtils.logError("replaceFragment() FragmentTransaction.commit() fail: " + getHost() + "; state=" + getHost().getLifecycle().getCurrentState());
      // Rethrown after logging the lifecycle state, so the caller still sees the failure.
      throw e;
    }
  }

  public LorvaViaBasePinFragment createPinFragment(int pinRequestId, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId) {
    return LorvaViaSimplePinFragment.newInstance(windowTitleTextId, titleTextId, actionTextId, actionTintId);
  }

  public class FingerprintAuthCallback implements AuthCallback {

    /**
     * Creation time in milliseconds, different for each instance including copies.
     */
    public final long uid;
    public final int windowTitleTextId;
    public final int titleTextId;
    public final int actionTextId;
    public final int actionTintId;
    public final boolean addToBackstack;
    public final String backstackStateName;
    public final IbBiometricManager biometricManager;

    public FingerprintAuthCallback(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
      uid = System.currentTimeMillis();
      this.windowTitleTextId = windowTitleTextId;
      this.titleTextId = titleTextId;
      this.actionTextId = actionTextId;
      this.actionTintId = actionTintId;
      this.addToBackstack = addToBackstack;
      this.backstackStateName = backstackStateName;
      biometricManager = createBiometricManager(getHost(), this);
      biometricManager.startAuthentication();
    }

    /**
     * Restoring from a Bundle does not start authentication. onResume replaces this instance with
     * a copy that does.
     */
    public FingerprintAuthCallback(Bundle state) {
      uid = System.currentTimeMillis();
      windowTitleTextId = state.getInt("windowTitleTextId");
      titleTextId = state.getInt("titleTextId");
      actionTextId = state.getInt("actionTextId");
      actionTintId = state.getInt("actionTintId");
      addToBackstack = state.getBoolean("addToBackstack");
      backstackStateName = state.getString("backstackStateName");
      biometricManager = createBiometricManager(getHost(), this);
    }

    public FingerprintAuthCallback(FingerprintAuthCallback another) {
      uid = System.currentTimeMillis();
      windowTitleTextId = another.windowTitleTextId;
      titleTextId = another.titleTextId;
      actionTextId = another.actionTextId;
      actionTintId = another.actionTintId;
      addToBackstack = another.addToBackstack;
      backstackStateName = another.backstackStateName;
      biometricManager = createBiometricManager(getHost(), this);
      biometricManager.startAuthentication();
    }

    @Override
    public long getUid() {
      return uid;
    }

    /**
     * Only the values needed to show the PIN fragment later are saved. The uid and the biometric
     * manager are rebuilt on restore.
     */
    private Bundle toBundle() {
      Bundle state = new Bundle();
      state.putInt("windowTitleTextId", windowTitleTextId);
      state.putInt("titleTextId", titleTextId);
      state.putInt("actionTextId", actionTextId);
      state.putInt("actionTintId", actionTintId);
      state.putBoolean("addToBackstack", addToBackstack);
      state.putString("backstackStateName", backstackStateName);
      return state;
    }

    @Override
    public void onLoadError(int errorMessageId, String errorMsg, long uid, boolean tryAuthWithNoneFingerTokens) {
      logger.warning("FingerprintAuthController.authFailed() errorMsg=" + errorMsg + "; uid=" + uid + "; tryAuthWithNoneFingerTokens=" + tryAuthWithNoneFingerTokens);
      showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
    }

    @Override
    public void onTstTokenLoaded(long uid) {
      logger.log("FingerprintAuthController.authSucceedWithFingerprint() uid=" + uid);
      BaseModel model = getModel();
      if (model != null) {
        String encryptedData = model.getPlatform().getString(ENCRYPTED_ACCESS_KEY);
        if (StringUtils.isNotEmpty(encryptedData)) {
          String pin = LorvaViaStoreAccessor.decryptString(encryptedData);
          if (StringUtils.isNotEmpty(pin)) {
            logger.logFlagged("proceed with decrypted", true);
            finishPinRequest(pin);
          } else {
            logger.warning("unable to decrypt");
            // Clears the stored PIN that cannot be decrypted, so the next request skips
            // biometrics.
            model.getPlatform().putString(ENCRYPTED_ACCESS_KEY, null);
            showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
          }
        } else {
          logger.warning("no encrypted");
          showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
        }
      } else {
        // No model means the controller was detached, so the result is dropped without showing
        // anything.
        logger.warning("fingerprint ignored: no model - controller detached");
      }
    }

    @Override
    public void onTstPinTokenLoaded(long uid) {
      // A device-credential success does not supply the PIN, so PIN entry is still required.
      logger.warning("FingerprintAuthController.authSucceedWithPin() uid=" + uid + "; We did't want PIN auth, only fingerprint.");
      showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
    }
  }

  public IbBiometricManager createBiometricManager(Fragment fragment, AuthCallback callback) {
    // BIOMETRY_ONLY keeps device PIN or pattern out of the system prompt. The decrypted app PIN is
    // released only after a biometric match.
    return new IbBiometricManager(fragment, callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
  }

  public void requestPin(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    requestPinInternal(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, 0, addToBackstack, backstackStateName);
  }

  public void requestPinSimple(int requestId, boolean allowBiometricAuth, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    requestPin(requestId, allowBiometricAuth, 0, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void requestPinDefault(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId) {
    requestPin(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, false, null);
  }

  public void requestPinInternal(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
    // pinRequestId == -1 means no PIN request is open. Only one request is served at a time, and
    // later calls are logged and dropped. A requestId of -1 would leave the controller looking
    // idle.
    if (pinRequestId == -1) {
      pinRequestId = requestId;
      // Biometric unlock is offered only while the stored PIN can still be decrypted
      if (allowBiometricAuth && IbBiometricManager.isBiometricAvailable()) {
        String encryptedPin = getModel().getPlatform().getString(ENCRYPTED_ACCESS_KEY);
        if (StringUtils.isNotEmpty(encryptedPin)) {
          String pin = LorvaViaStoreAccessor.decryptString(encryptedPin);
          if (StringUtils.isNotEmpty(pin)) {
            BaseUIUtil.hideKeyboard(getHost().getActivity());
            // The callback starts the system prompt as it is built. The return skips the PIN
            // fragment, which is shown only if biometrics fail.
            fingerprintCallback = new FingerprintAuthCallback(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
            return;
          } else {
            logger.warning("can not decrypt - remove key");
            // An undecryptable entry is cleared so later requests go straight to PIN entry instead
            // of failing again.
            getModel().getPlatform().putString(ENCRYPTED_ACCESS_KEY, null);
          }
        } else {
          logger.debug("no Encrypted");
        }
      }
      showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
    } else {
      logger.warning("requestPin(Id = " + requestId + ") is called while it is already in progress (Id = " + pinRequestId + ")");
    }
  }

  public final void showPinFragment(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
    // Clearing the callback stops onResume from restarting the biometric prompt once PIN entry is
    // shown.
    fingerprintCallback = null;
    // A PIN fragment that is already visible is kept, so repeated calls do not stack fragments.
    if (pinFragment == null || !pinFragment.isVisible()) {
      pinFragment = createPinFragment(pinRequestId, windowTitleTextId, titleTextId, actionTextId, actionTintId);
      pinFragment.setPinListener(new PinListenerImpl());
      // Stays -1 unless the fragment was added to the back stack and the commit happened.
      pinBackstackId = replaceFragmentInternal(pinFragment, PIN_FRAGMENT_TAG, addToBackstack, backstackStateName);
    }
  }

  public void onRequestPinResult(int requestId, int pinBackStackId, String result) {
  }

  public int getContainerType() {
    return containerType;
  }

  public FragmentManager getFragmentManager() {
    // All tags and back-stack ids used here are scoped to the host's child fragment manager.
    return getHost().getChildFragmentManager();
  }

  public class PinListenerImpl implements LorvaViaBasePinFragment.PinListener {

    @Override
    public void onPinEntered(String pin) {
      logPinEntry(pin);
      RenderedValue val = getModel().getStorage().getValue(pin);
      pinFragment.updateState(val);
      // The request completes only when the lookup returns the NO_TEXT instance, compared by
      // identity. Any other value is shown in the fragment and the request stays open.
      if (val == LorvaViaPresetText.NO_TEXT) {
        finishPinRequest(pin);
      }
    }

  }

  /**
   * onRequestPinResult still sees the current ids. A requestPin issued from inside that callback
   * is refused, because pinRequestId is reset only after it returns.
   */
  public final void finishPinRequest(String pin) {
    onRequestPinResult(pinRequestId, pinBackstackId, pin);
    pinRequestId = -1;
    pinBackstackId = -1;
    fingerprintCallback = null;
  }

  /**
   * Needs at least one digit: "0123" matches, while "12a" and "" do not.
   */
  public static final Pattern NUMERIC_PATTERN = Pattern.compile("\\d+");

  public static void logPinEntry(String pin) {
    boolean isPinNumeric = isPinNumeric(pin);
    AppContext.instance().setPinNumeric(isPinNumeric);
  }

  public static boolean isPinNumeric(String pin) {
    boolean res;
    try {
      // null is treated as empty, so it is reported as not numeric.
      res = NUMERIC_PATTERN.matcher(StringUtils.nullToEmpty(pin)).matches();
    } catch (Exception e) {
      res = false;
      CommonUtils.logDebug("LorvaViaChallengeController.isPinNumeric");
    }
    return res;
  }

  public abstract void prepareForActivity();

  public abstract void onViewUnbound();

  public boolean isDialogVisible() {
    return alertDialogFragment != null && alertDialogFragment.isVisible();
  }

  public int handleError(KeyError err) {
    // Request code 1 is the one onPositiveClick treats as "leave the screen".
    return handleError(err, 1, false);
  }

  public int handleError(KeyError err, int requestCode, boolean addToBackstack) {
    logger.log("handleError error=" + err.getErrorCode() + "; isFinal=" + err.isFinal() + "; Description=" + err.getDescription());
    return handleError(err, requestCode, addToBackstack, R.string.DONE);
  }

  public int handleErrorWithTitle(KeyError err, int requestCode, String title, int buttonTextId, int optionsLinkTextId) {
    return handleErrorInternal(err, requestCode, false, 0, title, buttonTextId, optionsLinkTextId);
  }

  public int handleError(KeyError err, int requestCode, boolean addToBackstack, int buttonTextId) {
    return handleErrorInternal(err, requestCode, addToBackstack, 0, err.getTitle(), buttonTextId, 0);
  }

  /**
   * Final errors cancel pending model work, except in DirectDebitController, which shows progress
   * instead. A changed UUID opens recovery. Other final errors show an alert fragment and return
   * its commit result. Non-final errors show a dialog. -1 means no back-stack entry was created.
   */
  public int handleErrorInternal(KeyError err, int requestCode, boolean addToBackstack, int messageTextId, String title, int buttonTextId, int optionsLinkTextId) {
    if (err.isFinal()) {
      if (getModel() != null) {
        if (this instanceof DirectDebitController) {
          ((DirectDebitController) this).showProgress();
        } else {
          getModel().cancelPending();
        }
      }
      if (KeyCallbackError.UUID_CHANGED == err.getCallbackError()) {
        resetAndShowRecovery();
      } else {
        return showAlert(requestCode, addToBackstack, messageTextId, title, err.getMessage(), null,
            LorvaViaAlertFragment.getCancelIcon(), R.attr.colorError, buttonTextId, optionsLinkTextId);
      }
    } else {
      showErrorMessage(err.getMessage());
    }
    return -1;
  }

  /**
   * The activity is finished before recovery starts. The UUID-changed flag is set and any earlier
   * decline is cleared, so recovery is offered again.
   */
  public final void resetAndShowRecovery() {
    Activity activity = getHost().getActivity();
    activity.finish();
    ConfigStorage cs = ConfigStorage.instance;
    cs.setUuidChanged(true);
    cs.setLorvaViaUuidRecoveryDeclined(false);
    if (activity instanceof LorvaViaBaseActivity && ((LorvaViaBaseActivity) activity).isLorvaViaEnabled()) {
      Intent intent = LorvaViaUuidRecoveryActivity.createIntent(activity, false);
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } else {
      LorvaViaUuidRecoveryActivity.startLorvaViaEnableActivityForUuidRecovery(getHost(), false);
    }
  }

  /**
   * UUID recovery takes precedence over general recovery, and each is skipped if the user declined
   * it. After one starts, canOfferRecovery is cleared so neither is offered again until it is set
   * back to true.
   */
  public static boolean startMigrationOrRecoveryIfNeeded(Context context) {
    if (RecoveryState.canOfferRecovery) {
      if (!ConfigStorage.instance.isLorvaViaUuidRecoveryDeclined() && RecoveryState.isUuidRecoveryNeeded()) {
        CommonUtils.logWithFlag("Starting LorvaViaUuidRecoveryActivity...", true);
        LorvaViaUuidRecoveryActivity.start(context, false);
        RecoveryState.canOfferRecovery = false;
        return true;
      } else if (!ConfigStorage.instance.isLorvaViaRecoveryDeclined() && RecoveryState.isRecoveryNeeded()) {
        CommonUtils.logWithFlag("Starting LorvaViaRecoveryActivity...", true);
        LorvaViaRecoveryActivity.start(context, false);
        RecoveryState.canOfferRecovery = false;
        return true;
      }
    } else {
      CommonUtils.logWithFlag("startMigrationOrRecoveryIfNeeded canOfferRecovery=false", true);
    }
    return false;
  }

  private static final String TRANSACTION_ID_BUNDLE_KEY = "atws.lorvavia.transactionid";
  private static final String ALERT_FRAGMENT_TAG = "alert";
  private static final String ALERT_DIALOG_TAG = "alertDialog";
  private static final String PROGRESS_DIALOG_TAG = "progress";
  private static final String PIN_FRAGMENT_TAG = "LorvaViaFragmentController.pin";
  private static final String PIN_REQUEST_ID_BUNDLE_KEY = "LorvaViaFragmentController.pinRequest";
  private static final String PIN_FRAGMENT_BACKSTACK_ID_BUNDLE_KEY = "LorvaViaFragmentController.pinBackstack";
  private static final String FINGERPRINT_FRAGMENT_CALLBACK_BUNDLE_KEY = "LorvaViaFragmentController.fingerprint";
  // Preference key of the encrypted PIN used for biometric unlock
  private static final String ENCRYPTED_ACCESS_KEY = "encryptedAccess";

  public final String createTransactionId() {
    return newTransactionId(getControllerName());
  }

  public final boolean isOwnTransactionId(String alreadyExistentTransactionId) {
    // The ':' is part of the prefix, so a controller named "Pin" does not claim "PinReset:12345",
    // but does claim "Pin:12345".
    return alreadyExistentTransactionId != null && alreadyExistentTransactionId.startsWith(getControllerName() + ":");
  }

  public abstract String getControllerName();

  public BaseModel refreshModelIfExpired(BaseModel oldModel, ColorScheme colorScheme) {
    BaseModel newModel;
    if (oldModel.expireIfNeeded()) {
      // The transaction id is regenerated before createModel(), so a new model built after expiry
      // sees the new id. An unexpired model is returned unchanged.
      regenerateTransactionId();
      newModel = createModel();
      colorScheme.apply(newModel);
    } else {
      newModel = oldModel;
    }
    return newModel;
  }

  public final String regenerateTransactionId() {
    transactionId = createTransactionId();
    return transactionId;
  }

  public BaseModel getModel() {
    return model;
  }

  public void setModel(BaseModel model) {
    this.model = model;
  }

  public abstract BaseModel createModel();

  public String getTransactionId() {
    return transactionId;
  }

  public StringProvider getStringProvider() {
    return StringProvider.forResources(getHost().getResources());
  }

  @SuppressWarnings("BooleanMethodIsAlwaysInverted")
  public final boolean showProgressIfNeeded() {
    boolean res;
    if (progressDialog == null) {
      progressDialog = createProgressDialog();
      progressDialog.setCancelOptions(false, null);
      progressDialog.show(getFragmentManager(), PROGRESS_DIALOG_TAG);
      res = true;
    } else {
      res = false;
    }
    return res;
  }

  public final void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      // Nulling the field lets the next showProgressIfNeeded show a new dialog.
      progressDialog = null;
    }
  }

  public final ProgressDialogFragment createProgressDialog() {
    return new ProgressDialogFragment();
  }

  /**
   * -1 when no alert fragment is visible.
   */
  public int getAlertId() {
    return alertFragment != null && alertFragment.isVisible() ? alertFragment.getRequestCode() : -1;
  }

  public void showAlertDialog(int id, String title, String message, String positiveBtnTxt, String negativeBtnTxt) {
    // Any earlier dialog is dismissed first, so at most one alert dialog is shown by this
    // controller.
    dismissAlertDialog();
    alertDialogFragment = createAlertDialogFragment();
    Bundle args = new AlertDialogFragment.AlertDialogArgs()
        .setRequestCode(id)
        .setTitle(title)
        .setMessage(message)
        .setPositiveButtonText(positiveBtnTxt)
        .setNegativeButtonText(negativeBtnTxt)
        .toBundle();
    alertDialogFragment.setArguments(args);
    alertDialogFragment.setListener(this);
    alertDialogFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
  }

  public void dismissAlertDialog() {
    if (alertDialogFragment != null) {
      alertDialogFragment.dismiss();
    }
  }

  public AlertDialogFragment createAlertDialogFragment() {
    return new AlertDialogFragment();
  }

  public TwsToolbar getToolbar() {
    return getHost().getBaseActivity().getToolbar();
  }

  public LorvaViaHostFragment getHost() {
    return host;
  }
}
