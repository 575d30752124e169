/*
 * Base controller for screens of the LorvaVia flow that run inside a host fragment: it holds the
 * screen's model, a transaction id, and the alert, dialog, progress and PIN fragments shown in the
 * host's child fragment manager. The constructor either starts fresh or restores ids and fragments
 * saved by saveState, then re-attaches itself as listener to each restored fragment. The lifecycle
 * methods forward to chains of hook methods, and each chain ends in a default that a screen
 * overrides. A PIN request goes from requestPinInternal either to a biometric prompt
 * (FingerprintAuthCallback) or to the PIN fragment (PinListenerImpl), and both end in
 * finishPinRequest, which reports the PIN through the onRequestPinResult chain. Errors become
 * alerts whose request code 1 makes onPositiveClick leave the screen, and many alias methods lead
 * to one worker method each.
 */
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

/**
 * Listens both to its alert fragments and to its alert dialog, so all button and dismiss events of
 * the screen come back here. Subclasses change behaviour by overriding the hook methods at the end
 * of each forwarding chain.
 */
public abstract class LorvaViaFragmentController implements LorvaViaAlertFragment.AlertActionListener, AlertDialogFragment.AlertDialogListener {

  /**
   * The screen's model, made by createModel in the constructor and replaced by
   * refreshModelIfExpired. It may be null, because the default factory returns null; the
   * fingerprint callback treats null as a detached controller.
   */
  public BaseModel model;

  /**
   * Has the form "<controllerName>:<millis>", survives recreation through saveState, and doubles
   * as the model key (getModelKey).
   */
  public String transactionId;

  /**
   * References to child fragments found again by tag after recreation, so the controller can
   * dismiss them or reattach listeners to them.
   */
  public ProgressDialogFragment progressDialog;
  public LorvaViaBasePinFragment pinFragment;
  public FingerprintAuthCallback fingerprintCallback;
  public LorvaViaAlertFragment alertFragment;
  public AlertDialogFragment alertDialogFragment;
  /**
   * The initializer runs before any subclass constructor body, so getControllerName and its
   * overrides must not depend on subclass fields.
   */
  public final PrefixedLogger2 logger = new PrefixedLogger2(getControllerName());
  /**
   * log and LOG are the same object as logger.
   */
  public final PrefixedLogger2 log = logger;
  public final PrefixedLogger2 LOG = logger;
  /**
   * -1 means no PIN request is in progress. requestPinInternal accepts a new request only then,
   * and finishPinRequest and onBackPressed reset it.
   */
  public int pinRequestId;
  /**
   * The back stack id returned by the commit that showed the PIN fragment. It is negative when
   * that commit was not added to the back stack or was refused, and onBackPressed pops to it only
   * when it is 0 or more.
   */
  public int pinBackstackId;
  public final LorvaViaHostFragment host;
  /**
   * View id of the container in the host whose content replaceFragmentInternal swaps.
   */
  public int containerType;
  /**
   * May be null; getArgs substitutes an empty bundle.
   */
  public Bundle arguments;

  /**
   * The id is later accepted by the constructor only for a controller with the same name. Example:
   * createArguments("Card") gives "Card:12345", which a controller named "Card" keeps.
   */
  public static Bundle createArguments(String controllerName) {
    Bundle args = new Bundle();
    args.putString(TRANSACTION_ID_BUNDLE_KEY, newTransactionId(controllerName));
    return args;
  }

  /**
   * Makes the models the authenticator screens share, before the first controller of a screen
   * asks for them.
   */
  public static void prepareController(Context context) {
    app.action.ModelProvider.getInstance(context.getResources());
  }

  public static String newTransactionId(String controllerName) {
    // Two ids made for the same name within the same millisecond are equal.
    return controllerName + ":" + System.currentTimeMillis();
  }

  public LorvaViaFragmentController(Bundle savedState, LorvaViaHostFragment host, int containerType) {
    this(savedState, host, containerType, null);
  }

  /**
   * Ids must be set before createModel runs, because a model factory may key the model by
   * getModelKey, which is the transaction id.
   */
  public LorvaViaFragmentController(Bundle savedState, LorvaViaHostFragment host, int containerType, Bundle args) {
    this.host = host;
    this.containerType = containerType;
    this.arguments = args;
    // Fresh start: no PIN request is pending, and the transaction id comes from the args or is
    // new.
    if (savedState == null) {
      String alreadyExistentTransactionId = (args != null) ? args.getString(TRANSACTION_ID_BUNDLE_KEY) : null;
      // An id from the args is reused only if it carries this controller's name as prefix;
      // anything else, null included, gets a new id.
      transactionId = isOwnTransactionId(alreadyExistentTransactionId) ? alreadyExistentTransactionId : createTransactionId();
      pinRequestId = -1;
      pinBackstackId = -1;
    } else {
      transactionId = savedState.getString(TRANSACTION_ID_BUNDLE_KEY);
      pinRequestId = savedState.getInt(PIN_REQUEST_ID_BUNDLE_KEY);
      pinBackstackId = savedState.getInt(PIN_FRAGMENT_BACKSTACK_ID_BUNDLE_KEY, -1);
      // The child fragments outlive recreation, but their listeners are not saved, so each one
      // found by tag gets this controller as listener again.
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
        // A new listener, because the old one belonged to the previous controller instance.
        pinFragment.setPinListener(new PinListenerImpl());
      }
      Bundle fingerprintStateBundle = savedState.getBundle(FINGERPRINT_FRAGMENT_CALLBACK_BUNDLE_KEY);
      if (fingerprintStateBundle != null) {
        // The Bundle constructor does not start authentication; onResume replaces this callback
        // with a copy that does.
        fingerprintCallback = new FingerprintAuthCallback(fingerprintStateBundle);
      }
    }
    model = createModel();
    // Push registration needs the platform; without it the step is only logged.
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
    // Hook for subclasses, called after the log line.
    onStart3();
  }

  /**
   * Order on resume: attach the model listener, restart a pending biometric prompt, then run the
   * onResume2 hook.
   */
  public void onResume() {
    logger.log(getClass().getSimpleName() + ".onResume()");
    onViewUnbound();
    // A biometric prompt that was pending when the screen paused or was recreated is started again
    // through a fresh copy with a new uid; the old one is dropped.
    if (fingerprintCallback != null) {
      fingerprintCallback = new FingerprintAuthCallback(fingerprintCallback);
    }
    onResume2();
  }

  public void onPause() {
    logger.log(getClass().getSimpleName() + ".onPause()");
    // Detaches the model listener that onResume attached.
    prepareForActivity();
  }

  public void onStop() {
    logger.log(getClass().getSimpleName() + ".onStop()");
  }

  /**
   * isFinal false keeps the model and its pending requests. Only a final destroy cancels them and
   * calls onFinish.
   */
  public void onDestroy(boolean isFinal) {
    logger.log(getClass().getSimpleName() + ".onDestroy()");
    if (isFinal) {
      // Read through getModel, so a subclass override of the getter decides which model is
      // cancelled.
      BaseModel model = getModel();
      if (model != null) {
        model.cancelPending();
      }
      logger.info(getClass().getSimpleName() + ".onFinalDestroy() " + model);
      onFinish();
    }
  }

  public void saveState(Bundle state) {
    // The subclass hook runs first, and the controller's own keys are written after it, so they
    // win over any equal keys the hook put.
    onSaveInstanceState(state);
    state.putString(TRANSACTION_ID_BUNDLE_KEY, transactionId);
    state.putInt(PIN_REQUEST_ID_BUNDLE_KEY, pinRequestId);
    state.putInt(PIN_FRAGMENT_BACKSTACK_ID_BUNDLE_KEY, pinBackstackId);
    // Only the prompt's texts and back stack settings are saved. The biometric manager is rebuilt
    // on restore.
    if (fingerprintCallback != null) {
      state.putParcelable(FINGERPRINT_FRAGMENT_CALLBACK_BUNDLE_KEY, fingerprintCallback.toBundle());
    }
  }

  public void onSaveInstanceState(Bundle state) {
    logger.log(getClass().getSimpleName() + ".onSaveInstanceStateInt()");
  }

  /**
   * m_handled tells whether the controller consumed the press, and m_backNeeded whether the caller
   * should still go back. The combination (false, false) does not exist.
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
    // Back is handled only while the PIN fragment is visible; otherwise the caller goes back as
    // usual.
    if (pinFragment != null && pinFragment.isVisible()) {
      boolean needPopBackStack = pinBackstackId >= 0;
      if (needPopBackStack) {
        // Removes the PIN fragment and everything added after it. Example: pinBackstackId 3 pops
        // entries down to and including 3.
        getFragmentManager().popBackStack(pinBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
      }
      // The non-short-circuit | makes the cancel hooks run even when the stack was popped, so a
      // screen sees every cancel. Example: pinBackstackId 3 gives HANDLED_AND_NOTBACK whatever the
      // hook returns. pinBackstackId -1 with the default hook (false) gives HANDLED_AND_BACK.
      boolean needKillActivity = needPopBackStack | onRequestPinCancelled(pinRequestId);
      // Clears the request so that a later requestPin is accepted.
      pinRequestId = -1;
      pinBackstackId = -1;
      return needKillActivity ? BackPressedResult.HANDLED_AND_NOTBACK : BackPressedResult.HANDLED_AND_BACK;
    } else {
      return BackPressedResult.NOTHANDLED_AND_BACK;
    }
  }

  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    logger.log(getClass().getSimpleName() + ".onActivityResult(requestCode = " + requestCode + ", resultCode = " + resultCode + ")");
    // Start of the result chain onActivityResult4 → onActivityResult5.
    onActivityResult4(requestCode, resultCode, data);
  }

  /**
   * onCancel3 runs first, then the chain onRequestPinCancelled2 → onPinCancelled. Returning true
   * tells onBackPressed not to go back.
   */
  public boolean onRequestPinCancelled(int requestId) {
    onCancel3();
    return onRequestPinCancelled2(requestId);
  }

  public boolean onRequestPinCancelled2(int requestId) {
    return onPinCancelled(requestId);
  }

  /**
   * The last of the PIN-cancel hooks: the screen goes on, and back is not consumed.
   */
  public boolean onPinCancelled(int requestId) {
    return false;
  }

  /**
   * Button clicks of the alert dialog are not acted on here; only dismissal reaches a hook.
   */
  @Override
  public void onDialogButtonClicked(int dialogRequestCode, DialogInterface dialog, int buttonNumber) {
  }

  @Override
  public void onPositiveClick(int requestCode) {
    // Request code 1 is the alert shown by handleError(KeyError): confirming it leaves the screen
    if (requestCode == 1) {
      // requireActivity throws IllegalStateException when the host is not attached to an activity.
      getHost().requireActivity().onBackPressed();
    } else {
      onAlertAction(requestCode);
    }
  }

  @Override
  public void onDialogDismissed(int dialogRequestCode, DialogInterface dialog) {
    // Passes the dialog's request code to the onDialogClosed hook.
    onDialogClosed(dialogRequestCode);
  }

  @Override
  public void onDialogCancelled(int dialogRequestCode, DialogInterface dialog) {
  }

  @Override
  public void onNegativeClick(int requestCode) {
  }

  public void showErrorMessage(String text) {
    // These three lead to showAlertDialog with request code 0, so none of them is told apart when
    // the dialog is dismissed.
    showAlertWithTitle(null, text);
  }

  public void showAlertWithTitle(String title, String message) {
    showAlertWithButtons(title, message, null, null);
  }

  public void showAlertWithButtons(String title, String text, String btn1text, String btn2text) {
    showAlertDialog(0, title, text, btn1text, btn2text);
  }

  public int showSimpleAlert(int requestCode, String title, String message, String linkText, int iconId, int buttonTextId, int optionsLinkTextId) {
    // No back stack entry and no icon tint. The return value is the commit result of
    // replaceFragmentInternal.
    return showAlertExtended(requestCode, 0, false, title, message, linkText, iconId, buttonTextId, optionsLinkTextId);
  }

  public int showAlertWithFragment(int iconId, String text) {
    // The activated fragment carries no request code of its own. It is kept in alertFragment like
    // the other alerts, so getAlertId and restore by tag cover it too.
    alertFragment = createActivatedFragment(iconId, text);
    alertFragment.setAlertListener(this);
    return replaceFragment(alertFragment, ALERT_FRAGMENT_TAG, false);
  }

  public int showAlert(int requestCode, boolean addToBackstack, int messageTextId, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    // Same as showAlertFragment with the icon shown.
    return showAlertFragment(requestCode, addToBackstack, messageTextId, false, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public int showAlertExtended(int requestCode, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int buttonTextId, int optionsLinkTextId) {
    return showAlertFragment(requestCode, false, messageTextId, hideIcon, title, message, linkText, iconId, 0, buttonTextId, optionsLinkTextId);
  }

  /**
   * The single worker of the alert-fragment family. The listener is set before the commit, and the
   * fragment is kept in alertFragment so getAlertId and the restoring constructor find it.
   */
  public int showAlertFragment(int requestCode, boolean addToBackstack, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    alertFragment = createAlertFragment(requestCode, messageTextId, title, hideIcon, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
    alertFragment.setAlertListener(this);
    return replaceFragment(alertFragment, ALERT_FRAGMENT_TAG, addToBackstack);
  }

  /**
   * Factory a screen can override to show another alert fragment with the same arguments.
   */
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

  /**
   * Replace with no back stack state name.
   */
  public int replaceFragment(Fragment fragment, String tag, boolean addToBackstack) {
    return replaceFragmentInternal(fragment, tag, addToBackstack, null);
  }


  public int replaceFragmentNoBackStack(Fragment fragment, String tag) {
    return replaceFragment(fragment, tag, false);
  }


  /**
   * Returns -1 without changing anything when the host has saved its state or is destroyed, since
   * a commit then would throw. Otherwise it returns the commit's back stack id, or a negative
   * number when the transaction was not added to the back stack.
   */
  public int replaceFragmentInternal(Fragment fragment, String tag, boolean addToBackstack, String backstackStateName) {
    if (getHost().isStateSaved()) {
      CommonUtils.logError("replaceFragment ignored: call on host fragment with saved state: " + getHost());
      return -1;
    }
    if (getHost().getLifecycle().getCurrentState() == Lifecycle.State.DESTROYED) {
      CommonUtils.logError("replaceFragment ignored: call on destroyed host fragment: " + getHost());
      return -1;
    }
    // replace removes whatever fragment is in the container, so only one of the alert, PIN or
    // screen fragments is shown at a time.
    FragmentTransaction transaction = getFragmentManager()
        .beginTransaction()
        .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
        .replace(getContainerType(), fragment, tag);
    if (addToBackstack) {
      transaction.addToBackStack(backstackStateName);
    }
    try {
      return transaction.commit();
    } catch (RuntimeException e) {
      CommonUtils.logError("replaceFragment() FragmentTransaction.commit() fail: " + getHost() + "; state=" + getHost().getLifecycle().getCurrentState());
      throw e;
    }
  }

  /**
   * Factory a screen can override to show another PIN fragment. The default builds the simple one
   * from the text ids.
   */
  public LorvaViaBasePinFragment createPinFragment(int pinRequestId, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId) {
    return LorvaViaSimplePinFragment.newInstance(windowTitleTextId, titleTextId, actionTextId, actionTintId);
  }

  /**
   * Holds the texts of the PIN screen, so every failure path of biometric unlock falls back to
   * showPinFragment with the same texts. Two of its constructors start authentication at once; the
   * one built from a Bundle does not.
   */
  public class FingerprintAuthCallback implements AuthCallback {

    public final long uid;
    public final int windowTitleTextId;
    public final int titleTextId;
    public final int actionTextId;
    public final int actionTintId;
    public final boolean addToBackstack;
    public final String backstackStateName;
    public final IbBiometricManager biometricManager;

    public FingerprintAuthCallback(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
      // Creation time in millis, so each instance, copies included, has its own uid.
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
     * Reads the keys written by toBundle. Authentication is not started here; onResume's copy
     * starts it.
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

    /**
     * Copy used by onResume: same texts and a new biometric manager that starts a new prompt.
     */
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
     * Keys must match those read by the Bundle constructor.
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
      // Any load error falls back to the PIN fragment.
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
            // Drops the stored value, so requestPinInternal no longer offers biometric unlock
            // until rememberPin stores a new one.
            model.getPlatform().putString(ENCRYPTED_ACCESS_KEY, null);
            showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
          }
        } else {
          logger.warning("no encrypted");
          showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
        }
      } else {
        // No model means the screen has left; nothing is shown.
        logger.warning("fingerprint ignored: no model - controller detached");
      }
    }

    @Override
    public void onTstPinTokenLoaded(long uid) {
      // A PIN-based token is not accepted as biometric success, so the user is sent to the PIN
      // fragment instead.
      logger.warning("FingerprintAuthController.authSucceedWithPin() uid=" + uid + "; We did't want PIN auth, only fingerprint.");
      showPinFragment(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
    }
  }

  public IbBiometricManager createBiometricManager(Fragment fragment, AuthCallback callback) {
    // Only biometric authenticators are used. A screen can override this to build the manager
    // differently.
    return new IbBiometricManager(fragment, callback, IbBiometricManager.AUTHENITATORS_TO_USE.BIOMETRY_ONLY);
  }

  public void requestPin(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    // These three forwarders fill defaults: tint 0, window title 0, and no back stack entry
    // respectively.
    requestPinInternal(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, 0, addToBackstack, backstackStateName);
  }

  public void requestPinSimple(int requestId, boolean allowBiometricAuth, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    requestPin(requestId, allowBiometricAuth, 0, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void requestPinDefault(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId) {
    requestPin(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, false, null);
  }

  /**
   * One PIN request at a time. Example: with pinRequestId -1 and requestId 7, the id becomes 7 and
   * a biometric prompt or the PIN fragment appears; a second call with 8 before the result is
   * logged and ignored.
   */
  public void requestPinInternal(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
    if (pinRequestId == -1) {
      // Set before either path so that finishPinRequest and onBackPressed report this id.
      pinRequestId = requestId;
      // Biometric unlock is offered only while the stored PIN can still be decrypted
      if (allowBiometricAuth && IbBiometricManager.isBiometricAvailable()) {
        // getModel must be non-null here whenever biometric unlock is allowed and available.
        String encryptedPin = getModel().getPlatform().getString(ENCRYPTED_ACCESS_KEY);
        if (StringUtils.isNotEmpty(encryptedPin)) {
          // The decrypt only checks that the stored PIN is still readable. The callback decrypts
          // again on success.
          String pin = LorvaViaStoreAccessor.decryptString(encryptedPin);
          if (StringUtils.isNotEmpty(pin)) {
            BaseUIUtil.hideKeyboard(getHost().getActivity());
            // The constructor starts authentication, and its callbacks finish the request or fall
            // back to showPinFragment.
            fingerprintCallback = new FingerprintAuthCallback(windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
            return;
          } else {
            logger.warning("can not decrypt - remove key");
            // An unreadable stored PIN is removed, and the PIN fragment is shown below.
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

  /**
   * Clearing the biometric callback keeps onResume and saveState from restarting a prompt once the
   * PIN fragment is chosen. A visible PIN fragment is left as it is, keeping its back stack id.
   */
  public final void showPinFragment(int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
    fingerprintCallback = null;
    if (pinFragment == null || !pinFragment.isVisible()) {
      pinFragment = createPinFragment(pinRequestId, windowTitleTextId, titleTextId, actionTextId, actionTintId);
      pinFragment.setPinListener(new PinListenerImpl());
      // Negative when there was no back stack entry or the replace was refused, so onBackPressed
      // then skips the pop.
      pinBackstackId = replaceFragmentInternal(pinFragment, PIN_FRAGMENT_TAG, addToBackstack, backstackStateName);
    }
  }

  public void onRequestPinResult(int requestId, int pinBackStackId, String result) {
    // Start of the PIN result chain onPasscodeSubmitted → onRequestPinResult2 → onPinResult →
    // onPinPassed.
    onPasscodeSubmitted(requestId, pinBackStackId, result);
  }

  public int getContainerType() {
    return containerType;
  }

  public FragmentManager getFragmentManager() {
    // The host's child manager, so every fragment of this controller lives in and is restored with
    // the host.
    return getHost().getChildFragmentManager();
  }

  /**
   * Each PIN typed is checked by the model's storage, and the fragment shows the returned state.
   * Only the NO_TEXT result finishes the request; any other result leaves the fragment up for
   * another try.
   */
  public class PinListenerImpl implements LorvaViaBasePinFragment.PinListener {

    @Override
    public void onPinEntered(String pin) {
      logPinEntry(pin);
      // getModel must be non-null while a PIN fragment is in use.
      RenderedValue val = getModel().getStorage().getValue(pin);
      pinFragment.updateState(val);
      // Reference comparison: only the very NO_TEXT instance counts as accepted.
      if (val == LorvaViaPresetText.NO_TEXT) {
        finishPinRequest(pin);
      }
    }

  }

  public final void finishPinRequest(String pin) {
    // The hook runs while pinRequestId still holds the old id, so a requestPin made from inside
    // the hook is logged and ignored. The ids are cleared only afterwards.
    onRequestPinResult(pinRequestId, pinBackstackId, pin);
    pinRequestId = -1;
    pinBackstackId = -1;
    fingerprintCallback = null;
  }

  /**
   * Matches a whole string of one or more digits.
   */
  public static final Pattern NUMERIC_PATTERN = Pattern.compile("\\d+");

  public static void logPinEntry(String pin) {
    boolean isPinNumeric = isPinNumeric(pin);
    // Only whether the PIN is numeric is recorded in the app context.
    AppContext.instance().setPinNumeric(isPinNumeric);
  }

  /**
   * Examples: "1234" gives true, "12a4" false, and null becomes "" and gives false. Any exception
   * from matching also gives false.
   */
  public static boolean isPinNumeric(String pin) {
    boolean res;
    try {
      res = NUMERIC_PATTERN.matcher(StringUtils.nullToEmpty(pin)).matches();
    } catch (Exception e) {
      res = false;
      CommonUtils.logDebug("LorvaViaChallengeController.isPinNumeric");
    }
    return res;
  }

  /**
   * Detaches the model listener on pause, through the first of its names that the screen uses.
   */
  public void prepareForActivity() {
    unregisterListener();
  }

  /**
   * Attaches the model listener on resume, through the first of its names that the screen uses.
   */
  public void onViewUnbound() {
    registerListener();
  }

  public boolean isDialogVisible() {
    // False when no dialog was shown or it is no longer visible.
    return alertDialogFragment != null && alertDialogFragment.isVisible();
  }

  public int handleError(KeyError err) {
    // Request code 1 is the one onPositiveClick treats as "leave the screen".
    return handleError(err, 1, false);
  }

  /**
   * Logs the error, then uses DONE as the button text.
   */
  public int handleError(KeyError err, int requestCode, boolean addToBackstack) {
    logger.log("handleError error=" + err.getErrorCode() + "; isFinal=" + err.isFinal() + "; Description=" + err.getDescription());
    return handleError(err, requestCode, addToBackstack, R.string.DONE);
  }

  public int handleErrorWithTitle(KeyError err, int requestCode, String title, int buttonTextId, int optionsLinkTextId) {
    // Caller supplies the title; no back stack entry and no message text id.
    return handleErrorInternal(err, requestCode, false, 0, title, buttonTextId, optionsLinkTextId);
  }

  public int handleError(KeyError err, int requestCode, boolean addToBackstack, int buttonTextId) {
    // Title taken from the error, no options link.
    return handleErrorInternal(err, requestCode, addToBackstack, 0, err.getTitle(), buttonTextId, 0);
  }

  /**
   * Final errors stop the model's pending work and end in an alert whose commit result is
   * returned. A UUID change goes to recovery instead and returns -1. Non-final errors show a
   * dialog with the message and also return -1.
   */
  public int handleErrorInternal(KeyError err, int requestCode, boolean addToBackstack, int messageTextId, String title, int buttonTextId, int optionsLinkTextId) {
    if (err.isFinal()) {
      if (getModel() != null) {
        // The direct debit screen shows progress here instead of cancelling its pending model
        // requests.
        if (this instanceof DirectDebitController) {
          ((DirectDebitController) this).showProgress();
        } else {
          getModel().cancelPending();
        }
      }
      if (KeyCallbackError.UUID_CHANGED == err.getCallbackError()) {
        // The device id changed, so the activity is finished and recovery starts; no alert is
        // shown.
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

  public final void resetAndShowRecovery() {
    // finish only schedules the end of the activity, so it can still start the recovery activity
    // below.
    Activity activity = getHost().getActivity();
    activity.finish();
    ConfigStorage cs = ConfigStorage.instance;
    // Marking the change and clearing the declined flag lets startMigrationOrRecoveryIfNeeded
    // offer id recovery again.
    cs.setUuidChanged(true);
    cs.setLorvaViaUuidRecoveryDeclined(false);
    // An enabled LorvaVia activity launches recovery in a new task; otherwise recovery starts from
    // the host fragment.
    if (activity instanceof LorvaViaBaseActivity && ((LorvaViaBaseActivity) activity).isLorvaViaEnabled()) {
      Intent intent = LorvaViaUuidRecoveryActivity.createIntent(activity, false);
      // setFlags replaces any flags the intent already had.
      intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      activity.startActivity(intent);
    } else {
      LorvaViaUuidRecoveryActivity.startFromFragment(getHost(), false);
    }
  }

  /**
   * Offers at most one recovery screen per canOfferRecovery being true: after starting one it
   * clears the flag, so later calls return false. Id recovery is checked first, and each kind is
   * skipped once the user has declined it.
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
  /**
   * Fragment tags and bundle keys; the tags must stay equal to those used when the fragments were
   * added, or restore by tag finds nothing.
   */
  private static final String PIN_FRAGMENT_TAG = "LorvaViaFragmentController.pin";
  private static final String PIN_REQUEST_ID_BUNDLE_KEY = "LorvaViaFragmentController.pinRequest";
  private static final String PIN_FRAGMENT_BACKSTACK_ID_BUNDLE_KEY = "LorvaViaFragmentController.pinBackstack";
  private static final String FINGERPRINT_FRAGMENT_CALLBACK_BUNDLE_KEY = "LorvaViaFragmentController.fingerprint";
  // Preference key of the encrypted PIN used for biometric unlock
  private static final String ENCRYPTED_ACCESS_KEY = "encryptedAccess";

  public final String createTransactionId() {
    return newTransactionId(getControllerName());
  }

  /**
   * Example: a controller named "Card" accepts "Card:12345" but rejects "CardList:12345" and null.
   */
  public final boolean isOwnTransactionId(String alreadyExistentTransactionId) {
    return alreadyExistentTransactionId != null && alreadyExistentTransactionId.startsWith(getControllerName() + ":");
  }

  /**
   * The controller's name, which is also the tag of its model's kind: the first of the names
   * below that the screen overrides, else the class name.
   */
  public String getControllerName() {
    return getControllerTag();
  }

  /**
   * When the model reports that it expired, the controller moves to a new transaction id and a new
   * model, and the color scheme is applied to the new one. Otherwise the old model is returned as
   * is.
   */
  public BaseModel refreshModelIfExpired(BaseModel oldModel, ColorScheme colorScheme) {
    BaseModel newModel;
    if (oldModel.expireIfNeeded()) {
      // The new model gets a new key, since getModelKey is the transaction id.
      regenerateTransactionId();
      // Must be cleared before createModel: getPresenter returns the current model when there is
      // one, so the expired model would come back.
      model = null;
      newModel = createModel();
      model = newModel;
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

  /**
   * The screen's model, from the first of the factory names that the screen overrides; none by
   * default.
   */
  public BaseModel createModel() {
    // Chain createPresenter → getPresenter → getChallengeHandler → obtainModel, which returns null
    // by default.
    return createPresenter();
  }

  public String getTransactionId() {
    return transactionId;
  }

  public StringProvider getStringProvider() {
    // Built from the host's resources, so the host must be attached.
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
      // The reference is cleared, so the next showProgressIfNeeded shows a new dialog.
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  public final ProgressDialogFragment createProgressDialog() {
    return new ProgressDialogFragment();
  }

  public int getAlertId() {
    // -1 when there is no alert or it is not visible.
    return alertFragment != null && alertFragment.isVisible() ? alertFragment.getAlertId() : -1;
  }

  public void showAlertDialog(int id, String title, String message, String positiveBtnTxt, String negativeBtnTxt) {
    // At most one alert dialog at a time: any earlier one is dismissed first.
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
    // Set after the arguments, and the constructor sets it again after recreation.
    alertDialogFragment.setListener(this);
    alertDialogFragment.show(getFragmentManager(), ALERT_DIALOG_TAG);
  }

  public void dismissAlertDialog() {
    if (alertDialogFragment != null) {
      // The reference is kept, so isDialogVisible checks the old fragment's visibility.
      alertDialogFragment.dismiss();
    }
  }

  public AlertDialogFragment createAlertDialogFragment() {
    return new AlertDialogFragment();
  }

  public TwsToolbar getToolbar() {
    // Needs the host's activity to expose a toolbar through getBaseActivity.
    return getHost().getBaseActivity().getToolbar();
  }

  public LorvaViaHostFragment getHost() {
    return host;
  }

  // ---- The screens built on this class call its members by several names. Each name below leads
  // to the member above that does the work; where a name is a hook, the screen overrides the one
  // it uses and the others lead to it.

  public String getControllerTag() {
    // Name chain getControllerTag → getScreenId → getControllerKey → getFlowTag → modelTag →
    // modelName → getPageTitle → getTagName → getFragmentTag → getControllerType, which gives the
    // class's simple name.
    return getScreenId();
  }

  public String getScreenId() {
    return getControllerKey();
  }

  public String getControllerKey() {
    return getFlowTag();
  }

  public String getFlowTag() {
    return modelTag();
  }

  public String modelTag() {
    return modelName();
  }

  public String modelName() {
    return getPageTitle();
  }

  public String getPageTitle() {
    return getTagName();
  }

  public String getTagName() {
    return getFragmentTag();
  }

  public String getControllerType() {
    // Default end of the name chain. Example: a subclass CardController is named "CardController",
    // and its transaction ids start with "CardController:".
    return getClass().getSimpleName();
  }

  public BaseModel createPresenter() {
    return getPresenter();
  }

  /**
   * The model; while it is being made, the screen's own factory (getChallengeHandler).
   */
  public BaseModel getPresenter() {
    // While the constructor runs, model is still null, so the screen's factory is asked. Later
    // calls return the existing model.
    return model != null ? model : getChallengeHandler();
  }

  public BaseModel getChallengeHandler() {
    return obtainModel();
  }

  /**
   * The last of the model factories: a screen without a model has none.
   */
  public BaseModel obtainModel() {
    return null;
  }

  public BaseModel model() {
    return getModel();
  }

  public void registerModel(BaseModel model) {
    setModel(model);
  }

  /**
   * The app's models, each found by its key and made on first use.
   */
  public app.action.ModelProvider getModelProvider() {
    // All the provider names below return this same instance, found from the host's resources.
    return app.action.ModelProvider.getInstance(getHost().getResources());
  }

  public app.action.ModelProvider modelProvider() {
    return getModelProvider();
  }

  public app.action.ModelProvider getModelStorage() {
    return getModelProvider();
  }

  public app.action.ModelProvider getModelRegistry() {
    return getModelProvider();
  }

  public app.action.ModelProvider presenterCache() {
    return getModelProvider();
  }

  public app.action.ModelProvider getPresenterManager() {
    return getModelProvider();
  }

  public app.action.ModelProvider getCallbackFactory() {
    return getModelProvider();
  }

  /**
   * The key of this screen's model: the transaction id, which starts with the model's tag.
   */
  public String getModelKey() {
    return getTransactionId();
  }

  public String modelKey() {
    return getModelKey();
  }

  public String getModelId() {
    return getModelKey();
  }

  public String presenterKey() {
    return getModelKey();
  }

  public String getPresenterTag() {
    return getModelKey();
  }

  public String getSubscriptionId() {
    return getModelKey();
  }

  /**
   * Applies the function to the model and returns the model, so a listener can be attached inline.
   */
  public <T> T applyToModel(T model, callback.ModelFunction<? super T, ?> function) {
    // A null model skips the function and returns null.
    if (model != null) {
      function.apply(model);
    }
    return model;
  }

  public <T> T applyOrDefault(T model, callback.ModelFunction<? super T, ?> function) {
    return applyToModel(model, function);
  }

  // model listener: attached on resume

  public void registerListener() {
    // Attach chain run from onResume: registerListener → … → onHostReady → updateFromModel. A
    // screen overrides one link; links after it run only if the override calls super.
    registerController();
  }

  public void registerController() {
    registerCallbacks();
  }

  public void registerCallbacks() {
    register();
  }

  public void register() {
    attachToPresenter();
  }

  public void attachToPresenter() {
    bindModel();
  }

  public void bindModel() {
    bindModelListener();
  }

  public void bindModelListener() {
    bindView();
  }

  public void bindView() {
    requestCards();
  }

  public void requestCards() {
    onResumeFragment();
  }

  public void onResumeFragment() {
    onFragmentReady();
  }

  public void onFragmentReady() {
    onHostReady();
  }

  public void onHostReady() {
    // Last forwarder before the default end of the attach chain.
    updateFromModel();
  }

  /**
   * The last of the attach hooks: a screen without a model listener has nothing to attach.
   */
  public void updateFromModel() {
    logger.log(getClass().getSimpleName() + ".updateFromModel()");
  }

  // model listener: detached on pause

  public void unregisterListener() {
    // Detach chain run from onPause: unregisterListener → … → clearCardSelection →
    // onViewDestroyed. As with attach, an override stops the later links unless it calls super.
    unregisterController();
  }

  public void unregisterController() {
    unregisterCallbacks();
  }

  public void unregisterCallbacks() {
    unregister();
  }

  public void unregister() {
    detachFromPresenter();
  }

  public void detachFromPresenter() {
    unbindModel();
  }

  public void unbindModel() {
    unbindModelListener();
  }

  public void unbindModelListener() {
    detachView();
  }

  public void detachView() {
    clearCardSelection();
  }

  public void clearCardSelection() {
    onViewDestroyed();
  }

  /**
   * The last of the detach hooks: a screen without a model listener has nothing to detach.
   */
  public void onViewDestroyed() {
    logger.log(getClass().getSimpleName() + ".onViewDestroyed()");
  }

  // lifecycle hooks

  /**
   * The name of the page this controller shows, for the logs.
   */
  public String getPageName() {
    // Same value as getControllerName unless overridden.
    return getControllerName();
  }

  /**
   * The host was hidden (hosts that call it).
   */
  public void onHide() {
    logger.log(getClass().getSimpleName() + ".onHide()");
  }

  public void onStart3() {
    // Default of the hook onStart calls.
    logger.log(getClass().getSimpleName() + ".onStart3()");
  }

  /**
   * The host resumed (hosts that call it).
   */
  public void onResume3() {
    logger.log(getClass().getSimpleName() + ".onResume3()");
  }

  /**
   * The host paused (hosts that call it).
   */
  public void onPause3() {
    logger.log(getClass().getSimpleName() + ".onPause3()");
  }

  public void onResume2() {
    // Last step of onResume, forwarding to onResume4.
    onResume4();
  }

  public void onResume4() {
    logger.log(getClass().getSimpleName() + ".onResume4()");
  }

  public void onActivityResult4(int requestCode, int resultCode, Intent data) {
    // Forwards to onActivityResult5, whose default only logs the request code.
    onActivityResult5(requestCode, resultCode, data);
  }

  public void onActivityResult5(int requestCode, int resultCode, Intent data) {
    logger.log(getClass().getSimpleName() + ".onActivityResult5(" + requestCode + ")");
  }

  /**
   * The PIN request was cancelled.
   */
  public void onCancel3() {
    logger.log(getClass().getSimpleName() + ".onCancel3()");
  }

  public BackPressedResult handleBackPressed() {
    // Back chain handleBackPressed → onBackPressed7 → onBackPressed2 → onBackPressed, which
    // handles only the visible PIN fragment.
    return onBackPressed7();
  }

  public BackPressedResult onBackPressed7() {
    return onBackPressed2();
  }

  public BackPressedResult onBackPressed2() {
    return onBackPressed();
  }

  // PIN

  public void showPasscodeDialog(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    // Alias of requestPin with the same arguments.
    requestPin(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void onPasscodeSubmitted(int requestId, int pinBackStackId, String pin) {
    // Middle links of the PIN result chain; a screen overrides the one it uses.
    onRequestPinResult2(requestId, pinBackStackId, pin);
  }

  public void onRequestPinResult2(int requestId, int pinBackStackId, String pin) {
    onPinResult(requestId, pinBackStackId, pin);
  }

  public void onPinResult(int requestId, int pinBackStackId, String pin) {
    onPinPassed(requestId, pinBackStackId, pin);
  }

  /**
   * The last of the PIN result hooks: a screen that asks for no PIN gets none.
   */
  public void onPinPassed(int requestId, int pinBackStackId, String pin) {
    logger.warning(getClass().getSimpleName() + ".onPinResult(" + requestId + ") not handled");
  }

  // host

  public LorvaViaHostFragment getHostFragment() {
    return getHost();
  }

  public LorvaViaHostFragment hostFragment() {
    return getHost();
  }

  public Activity hostActivity() {
    // Throws IllegalStateException when the host is not attached to an activity.
    return getHost().requireActivity();
  }

  public FragmentManager fragmentManager() {
    return getFragmentManager();
  }

  public Bundle getArgs() {
    // With no arguments a new empty bundle is returned on each call, so values put into it are not
    // kept.
    return getArguments() != null ? getArguments() : new Bundle();
  }

  public int showFragment(Fragment fragment, String tag) {
    // Both names replace the content with no back stack entry.
    return replaceFragment(fragment, tag, false);
  }

  public int showFragmentWithTag(Fragment fragment, String tag) {
    return replaceFragment(fragment, tag, false);
  }

  // progress

  public boolean showProgress() {
    return showProgressIfNeeded();
  }

  public boolean showProgress(BaseModel model) {
    // Shows progress the same way as the version without a model.
    return showProgressIfNeeded();
  }

  public boolean canShowProgress() {
    // True while no progress dialog is tracked, the same condition under which
    // showProgressIfNeeded would show one.
    return progressDialog == null;
  }

  public boolean isNoProgressShown() {
    return progressDialog == null;
  }

  public void hideProgress() {
    // All three names dismiss and forget the progress dialog.
    dismissProgressDialog();
  }

  public void dismissProgress() {
    dismissProgressDialog();
  }

  public void clearProgress() {
    dismissProgressDialog();
  }

  // alerts

  public int currentAlertId() {
    return getAlertId();
  }

  /**
   * The button of an alert other than the one of handleError was pressed.
   */
  public void onAlertAction(int requestCode) {
    // The default end only logs an error, so a screen that shows alerts with its own request codes
    // must override onAlertAction or onAlertDismissed.
    onAlertDismissed(requestCode);
  }

  /**
   * The last of the alert hooks: a screen that shows no other alert gets none.
   */
  public void onAlertDismissed(int alertId) {
    CommonUtils.logError(getClass().getSimpleName() + ".onPositiveClick(...) is called with unexpected id = " + alertId);
  }

  public int showAlert(int requestCode, String title, String message, int iconId, int buttonTextId, int optionsLinkTextId) {
    // No back stack entry, no link text and no icon tint.
    return showDefaultAlert(requestCode, false, title, message, iconId, buttonTextId, optionsLinkTextId);
  }

  public void showConfirmDialog(String title, String message, String positiveText, String negativeText) {
    // Both dialog helpers go through showAlertDialog, so an earlier dialog is dismissed first.
    showAlertWithButtons(title, message, positiveText, negativeText);
  }

  public void showQuestionDialog(int requestCode, String title, String message, String positiveText, String negativeText) {
    showAlertDialog(requestCode, title, message, positiveText, negativeText);
  }

  public void showMessageDialog(int requestCode, String message) {
    // Request code is kept so onDialogDismissed reports it; no title or button texts are set.
    showAlertDialog(requestCode, null, message, null, null);
  }

  public void showMessage(int requestCode, String message) {
    showMessageDialog(requestCode, message);
  }

  /**
   * A failed action: final errors end the flow with an alert, others show a message.
   */
  public void showError(keyapi.callback.KeyErrorInfo error) {
    // Final errors get request code 1, so their DONE button leaves the screen through
    // onPositiveClick. Unlike handleErrorInternal, this neither cancels the model's work nor
    // checks for a changed device id.
    if (error.isFinal()) {
      showAlert(1, false, 0, error.getLabel(), error.getMessage(), null, LorvaViaAlertFragment.getCancelIcon(), R.attr.colorError, R.string.DONE, 0);
    } else {
      showErrorMessage(error.getMessage());
    }
  }

  public void onActionFailed(keyapi.callback.KeyErrorInfo error) {
    showError(error);
  }

  public void showResult(keyapi.callback.KeyErrorInfo error) {
    showError(error);
  }

  public int showErrorDialog(keyapi.callback.KeyErrorInfo error, int requestCode, String title, int buttonTextId, int optionsLinkTextId) {
    // Never added to the back stack, and no message text id.
    return showAlertFragment(requestCode, false, 0, false, title, error.getMessage(), null, LorvaViaAlertFragment.getCancelIcon(), R.attr.colorError, buttonTextId, optionsLinkTextId);
  }

  public int showErrorResult(keyapi.callback.KeyErrorInfo error, int requestCode, boolean addToBackstack, int windowTitleTextId, String title, int buttonTextId, int optionsLinkTextId) {
    // The window title id is passed in the message-text-id position of showAlertFragment.
    return showAlertFragment(requestCode, addToBackstack, windowTitleTextId, false, title, error.getMessage(), null,
        LorvaViaAlertFragment.getCancelIcon(), R.attr.colorError, buttonTextId, optionsLinkTextId);
  }

  public int showSuccessResult(int requestCode, boolean addToBackstack, int windowTitleTextId, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    // The caller chooses the icon and tint.
    return showAlertFragment(requestCode, addToBackstack, windowTitleTextId, false, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public static void checkPin(String pin) {
    // Only records whether the PIN is numeric; no check against stored data is made.
    logPinEntry(pin);
  }

  public void requestPin(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId) {
    // Same as requestPinDefault: no back stack entry and no tint.
    requestPinDefault(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId);
  }

  public int showAlert(int requestCode, boolean addToBackstack, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    // Full alert with every option; same as showAlertFragment.
    return showAlertFragment(requestCode, addToBackstack, messageTextId, hideIcon, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public int showErrorResult(keyapi.callback.KeyErrorInfo error, int requestCode, String title, int buttonTextId, int optionsLinkTextId) {
    // No back stack entry.
    return showErrorDialog(error, requestCode, title, buttonTextId, optionsLinkTextId);
  }

  public String getFragmentTag() {
    // Link of the name chain that ends in the class's simple name.
    return getControllerType();
  }

  /**
   * A dialog of this screen closed.
   */
  public void onDialogClosed(int requestCode) {
    logger.log(getClass().getSimpleName() + ".onDialogClosed(" + requestCode + ")");
  }

  /**
   * The screen is finishing for good.
   */
  public void onFinish() {
    logger.log(getClass().getSimpleName() + ".onFinish()");
  }

  /**
   * A result may be handled now: no other is in progress; progress is shown from here on.
   */
  public boolean canHandleResult() {
    // Same as showProgressIfNeeded.
    return showProgressIfNeeded();
  }

  public int showAlert(keyapi.callback.KeyErrorInfo error) {
    // Request code 0, so its button reaches onAlertAction(0) rather than leaving the screen.
    return showErrorDialog(error, 0, error.getLabel(), R.string.DONE, 0);
  }

  /**
   * Keeps the PIN sealed by the Android key store, so a fingerprint can stand for it later (see
   * requestPinInternal); only where biometrics can be used.
   */
  public void rememberPin(String pin) {
    // Without a model or biometrics nothing is stored. A null result of the encryption also leaves
    // any earlier value in place.
    BaseModel model = getModel();
    if (model != null && IbBiometricManager.isBiometricAvailable()) {
      String sealed = LorvaViaStoreAccessor.encryptString(pin);
      if (sealed != null) {
        // Read back by requestPinInternal and by the fingerprint callback after a biometric
        // success.
        model.getPlatform().putString(ENCRYPTED_ACCESS_KEY, sealed);
      }
    }
  }

  // ---- names the card, direct debit and check deposit screens use

  public static Bundle createBaseArgs(String controllerName) {
    // Same as createArguments.
    return createArguments(controllerName);
  }

  public Fragment getFragment() {
    // The host fragment is returned as the screen's fragment.
    return getHost();
  }

  public int getContainerId() {
    // Both names return the container view id used by replaceFragmentInternal.
    return getContainerType();
  }

  public int containerId() {
    return getContainerType();
  }

  public Bundle arguments() {
    // Never null: an empty bundle when no arguments were given.
    return getArgs();
  }

  public app.action.ModelProvider modelCache() {
    return getModelProvider();
  }

  public BaseModel getSubscription() {
    // The current model, which may be null.
    return getModel();
  }

  public void attachModel(BaseModel model) {
    setModel(model);
  }

  public <T> T callSubscription(T model, callback.ModelFunction<? super T, ?> function) {
    // Same as applyToModel: a null model skips the function.
    return applyToModel(model, function);
  }

  public boolean startProgress(BaseModel model) {
    // The model argument is passed on to showProgress.
    return showProgress(model);
  }

  /**
   * No request of this screen is in progress.
   */
  public boolean isIdle() {
    return canShowProgress();
  }

  /**
   * A request of this screen is in progress.
   */
  public boolean isBusy() {
    return !canShowProgress();
  }

  /**
   * Shows the progress unless it is shown: true when it was not.
   */
  public boolean isProgressAbsent() {
    return showProgressIfNeeded();
  }

  public int getCurrentRequestId() {
    // These four names all return the id of the visible alert fragment, or -1.
    return getAlertId();
  }

  public int getCurrentRequestCode() {
    return getAlertId();
  }

  public int getInflatedView() {
    return getAlertId();
  }

  public int getState() {
    return getAlertId();
  }

  public boolean isDialogShown() {
    // Same as isDialogVisible.
    return isDialogVisible();
  }

  public void showConfirmation(String title, String message, String positiveText, String negativeText) {
    // Shows the dialog with request code 0.
    showAlertWithButtons(title, message, positiveText, negativeText);
  }

  public void requestPin(int requestId, boolean allowBiometricAuth, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    // Both forward with window title 0 through requestPinSimple.
    requestPinSimple(requestId, allowBiometricAuth, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void requestPinById(int requestId, boolean allowBiometricAuth, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    requestPinSimple(requestId, allowBiometricAuth, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void requestPinCode(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    // Both forward unchanged to the full requestPin with tint 0.
    requestPin(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void requestAuthorizationPin(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, boolean addToBackstack, String backstackStateName) {
    requestPin(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, addToBackstack, backstackStateName);
  }

  public void requestPinForList(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId) {
    // No back stack entry and no tint.
    requestPinDefault(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId);
  }

  public void requestPinForDeny(int requestId, boolean allowBiometricAuth, int windowTitleTextId, int titleTextId, int actionTextId, int actionTintId, boolean addToBackstack, String backstackStateName) {
    // The one forwarder that passes an action tint to the PIN fragment.
    requestPinInternal(requestId, allowBiometricAuth, windowTitleTextId, titleTextId, actionTextId, actionTintId, addToBackstack, backstackStateName);
  }

  public int showFragment(Fragment fragment, String tag, boolean addToBackstack, String backstackStateName) {
    // Full replace with the caller's back stack state name.
    return replaceFragmentInternal(fragment, tag, addToBackstack, backstackStateName);
  }

  public int addFragmentToStack(Fragment fragment, String tag) {
    // Adds a back stack entry, so the returned id can be popped later.
    return replaceFragment(fragment, tag, true);
  }

  public int addFragment(Fragment fragment, String tag, boolean addToBackstack) {
    // Same as replaceFragment.
    return replaceFragment(fragment, tag, addToBackstack);
  }

  /**
   * An error alert under the request code; its button (DONE) leads to onPositiveClick.
   */
  public int showError(keyapi.callback.KeyErrorInfo error, int requestCode, boolean addToBackstack) {
    return showErrorResult(error, requestCode, addToBackstack, 0, error.getLabel(), R.string.DONE, 0);
  }

  public int showError2(keyapi.callback.KeyErrorInfo error, int requestCode, boolean addToBackstack) {
    // Same as showError with the same arguments.
    return showError(error, requestCode, addToBackstack);
  }

  public int showErrorWithRetry(keyapi.callback.KeyErrorInfo error, int requestCode, boolean addToBackstack, int buttonTextId) {
    // Like showError, but with a caller-chosen button text.
    return showErrorResult(error, requestCode, addToBackstack, 0, error.getLabel(), buttonTextId, 0);
  }

  /**
   * An error alert with the message given.
   */
  public int showAlert(String message, int requestCode, boolean addToBackstack) {
    // The title is the ERROR string, with the cancel icon tinted with the error color and a DONE
    // button.
    return showAlertFragment(requestCode, addToBackstack, 0, false, resources.StringResources.getString(R.string.ERROR), message, null,
        LorvaViaAlertFragment.getCancelIcon(), R.attr.colorError, R.string.DONE, 0);
  }

  public int showErrorAlertNoCancel(int requestCode, boolean addToBackstack, String title, String message, int iconId, int buttonTextId, int optionsLinkTextId) {
    // Same as showDefaultAlert with the given icon.
    return showDefaultAlert(requestCode, addToBackstack, title, message, iconId, buttonTextId, optionsLinkTextId);
  }

  public int showAlertDialog(int requestCode, boolean addToBackstack, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    // This overload shows an alert fragment through showAlertFragment, not an AlertDialogFragment,
    // so its button reaches onPositiveClick.
    return showAlertFragment(requestCode, addToBackstack, messageTextId, hideIcon, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public int showAlertDialogWithIcon(int requestCode, boolean addToBackstack, int messageTextId, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    // Same as showAlert with the icon shown.
    return showAlert(requestCode, addToBackstack, messageTextId, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }

  public int showResultAlert(int requestCode, boolean addToBackstack, int messageTextId, boolean hideIcon, String title, String message, String linkText, int iconId, int iconTint, int buttonTextId, int optionsLinkTextId) {
    // Same as showAlertFragment; the result is the commit's back stack id or a negative value.
    return showAlertFragment(requestCode, addToBackstack, messageTextId, hideIcon, title, message, linkText, iconId, iconTint, buttonTextId, optionsLinkTextId);
  }
}
