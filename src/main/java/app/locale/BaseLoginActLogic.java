/*
 * Drives a login form. The constructor binds the watermark, user name, password, login button and
 * reset-password views of a LoginScreen. A click goes either through validateCredentials and
 * submitLogin to a TokenLoadCallback the host installed, or to the screen's own performLogin.
 * Paper versus live mode lives in paperMode; setPaperMode copies it into the session's mode
 * chooser setting, and refreshViews shows it on the watermark and button. Static helpers store
 * second-factor tokens per masked login in ConfigStorage and start a paid auto-login from launch
 * intent extras, on the worker thread when one exists. Nested types filter username input and warn
 * about a non-system default keyboard through dialog id 199, which onCreateDialog builds.
 */
package app.locale;

import app.login.LoginProcessor;
import app.login.UserCredentials;

import app.nav.AppFacade;

import app.resources.StringIds;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.ColorStateList;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.text.InputFilter;
import android.text.LoginFilter;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentActivity;

import atws.shared.activity.alerts.AlertDialogs;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.MiscUrlStorage;
import atws.shared.persistent.SharedPersistentStorage;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.LoginTypeWatermarkView;
import atws.shared.ui.component.UrlOpener;
import atws.shared.ui.tooltip.Tooltip;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.ui.tooltip.TooltipFactory;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.LinksUtils;
import atws.shared.util.LinksUtils2;

import app.logging.EncryptedPayload;
import app.logging.Logger;
import app.logging.StringUtils;

import app.auth.AuthToken;

import app.dialog3.CheckDialog;

import app.strings.LocalizedStrings;

import app.resources.ViewIds;
import app.resources.ColorIds;

import app.tst.access.AuthCode;
import app.tst.access.StTokenAccessor;
import app.tst.access.TokenLoadCallback;

import com.connection.auth2.LoadedTokenDataList;
import com.connection.auth2.LoadedTokenData;
import com.connection.auth2.TokenByteData;
import com.connection.auth2.TokenHashing;
import com.connection.auth2.XYZSessionTokenType;
import com.connection.auth2.AuthenticationHandler;
import com.connection.fix.FixUtils;

import control.AppType;
import control.Control;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import timing.AppState;

import utils.AesHmacCrypt;
import utils.CryptUtils;
import utils.SimulationFlag;
import utils.PrefixedLogger2;

import resources.StringResources;

public abstract class BaseLoginActLogic {
  public static final Logger log = new PrefixedLogger2("LoginActLogic");
  public static final SimulationFlag corruptionFlag = new SimulationFlag("General Token corruption");
  public final LoginTypeWatermarkView watermarkView;
  public final Button loginButton;
  public final View resetPasswordView;
  public final int loginTextResId;
  public final int tintResId;
  /**
   * Decided once in the constructor by computeModeChooserEnabled. isModeChooserEnabled recomputes
   * the value instead of reading this field, so the two can differ if the startup mode changes.
   */
  public boolean modeChooserAvailable;
  /**
   * Read once from the host activity's intent extra. It is false when there is no host activity,
   * no intent or no such extra.
   */
  public final boolean autoApprovalRelogin;
  /**
   * Written by setPaperMode and refreshPaperMode. Only setPaperMode also pushes the value to the
   * session setting and redraws the views.
   */
  public boolean paperMode;
  public Bundle savedBundle;
  public final LoginScreen activity;
  public EditText passwordField;
  public EditText userNameField;

  public BaseLoginActLogic(LoginScreen loginScreen, int buttonTextResId, int buttonTintResId) {
    activity = loginScreen;
    // requireViewById throws when the watermark view is missing. The other lookups use
    // findViewById, which returns null for a missing view, so they fail only when the view is
    // first used.
    watermarkView = (LoginTypeWatermarkView)loginScreen.requireViewById(ViewIds.loginTypeWatermark);
    userNameField = (EditText)loginScreen.findViewById(ViewIds.edit_username);
    passwordField = (EditText)loginScreen.findViewById(ViewIds.edit_password);
    loginButton = (Button)loginScreen.findViewById(ViewIds.loginButton);
    loginTextResId = buttonTextResId;
    tintResId = buttonTintResId;
    // Every click goes through onLoginClicked, which chooses between the installed callback and
    // the screen's own login.
    loginButton.setOnClickListener(this::onLoginClicked);
    boolean embedded = loginScreen.isEmbedded();
    boolean impact = AppType.impact();
    resetPasswordView = loginScreen.findViewById(ViewIds.resetPassword);
    // 4 is Android's View.INVISIBLE, which hides the view but keeps its layout space. GONE, used
    // for impact builds, also removes the space.
    int invisible = 4;
    // An embedded form never offers reset password, whatever URL is stored.
    if (embedded) resetPasswordView.setVisibility((impact) ? View.GONE : invisible);
    else {
      String resetPasswordUrl = SharedPersistentStorage.getInstance().getMiscUrlsRaw();
      if (StringUtils.isNotEmpty(resetPasswordUrl)) {
        resetPasswordView.setVisibility(View.VISIBLE);
        // The URL is captured when the object is built, so a URL stored later is not picked up by
        // this instance.
        resetPasswordView.setOnClickListener(view -> openResetPassword(resetPasswordUrl, view));
      } else {
        resetPasswordView.setVisibility((impact) ? View.GONE : invisible);
        log.warn("Reset password url is not available at Login screen.");
      }
    }
    modeChooserAvailable = computeModeChooserEnabled(embedded);
    Activity hostActivity = loginScreen.getHostActivity();
    boolean flag = false;
    if (hostActivity != null && hostActivity.getIntent() != null) {
      if (hostActivity.getIntent().getBooleanExtra("atws.app.auto.approval.relogin", false)) flag = true;
    }
    autoApprovalRelogin = flag;
  }

  // Each stored entry is a base64-encoded, masked login and a token string
  public static Map loadUserTokensFromConfig() {
    // Keys are decoded logins and values are parsed AuthToken objects. A later entry with the same
    // login replaces an earlier one.
    Map map = new HashMap();
    String stored = ConfigStorage.instance.get2ndFactor();
    if (StringUtils.isEmpty(stored)) return map;
    // Each entry is split into a login part and a token part. An entry is skipped with a log line,
    // not failing the whole read, when either part is missing, the token fails to parse or equals
    // AuthToken.EMPTY, or the login cannot be decoded.
    for (String entry : stored.split(FixUtils.ENTRY_SEPARATOR)) {
      String[] parts = entry.split(FixUtils.KEY_VALUE_SEPARATOR);
      String encodedLogin;
      String tokenString;
      if (parts.length > 0) encodedLogin = parts[0];
      else encodedLogin = null;
      if (parts.length > 1) tokenString = parts[1];
      else tokenString = null;
      if (StringUtils.isNotEmpty(encodedLogin) && StringUtils.isNotEmpty(tokenString)) {
        AuthToken authtoken;
        try {
          authtoken = AuthToken.parse(tokenString, LoginProcessor.getVersionParams());
        } catch (Exception exception) {
          log.error(".readUserTokensFromConfig", exception);
          continue;
        }
        if (!StringUtils.equals(AuthToken.EMPTY, authtoken)) {
          String login = null;
          try {
            // Reverses the masking done in saveUserTokensToConfig: base64 decode, then
            // CryptUtils.xorWithEmptyKey.
            byte[] bytes = AesHmacCrypt.decodeBase64String(encodedLogin).getBytes("UTF-8");
            login = new String(CryptUtils.xorWithEmptyKey(bytes));
          } catch (Exception exception) {
            log.error(".readUserTokensFromConfig", exception);
          }
          if (StringUtils.isNotEmpty(login)) map.put(login, authtoken);
        } else {
          log.warn(String.format(".readUserTokensFromConfig: ignoring empty token '%s(%s)'", authtoken, entry));
        }
      } else {
        log.warn(String.format(".readUserTokensFromConfig : failed to read from '%s'", entry));
      }
    }
    return map;
  }

  public void validateCredentials(TokenLoadCallback callback) {
    // Wraps the caller's callback so the result can be adjusted before it is passed on. The false
    // argument is the silent parameter of submitLogin.
    submitLogin(new TokenLoadCallback(callback) {
        @Override
        public void deliverResult(UserCredentials user) {
            UserCredentials resultUser = user;
            // Null credentials stop here and never reach the caller's callback.
            if (!UserCredentials.isNullCredentials(resultUser)) {
                // With no login in the result, the login is taken from the decrypted id of the
                // first loaded token. If there is no token at all, the caller only gets
                // postRefresh.
                if (StringUtils.isEmpty(user.getLogin())) {
                    LoadedTokenData firstLoadedTokenData = null;
                    if (user.getLoadedTokenDataList() != null) firstLoadedTokenData = user.getLoadedTokenDataList().first();
                    if (firstLoadedTokenData == null) { callback.postRefresh();
                        return; }
                    resultUser = new UserCredentials(firstLoadedTokenData.getDecryptedId(), user.getPassword(), user.getLoadedTokenDataList(), user.isPaper());
                }

                // The stored tokens are read here only to log them when debug logging is on.
                Map loadedTokens = loadUserTokensFromConfig();
                if (!StringUtils.isEmpty(loadedTokens) && AuthenticationHandler.isDebugLogging())
                    log.debug(String.format(".validateUserCredentials: has read last 2-nd Auth tokens '%s'", loadedTokens));

                callback.deliverResult(resultUser);
            }
        }
    }, false);
  }


  public static void removeUserToken(String login) {
    // An empty login, or a login with no stored token, leaves the config untouched. Otherwise the
    // whole map is rewritten without that login.
    if (StringUtils.isEmpty(login)) return;
    Map lastUserTokens = loadUserTokensFromConfig();
    if (StringUtils.isEmpty(lastUserTokens) || !lastUserTokens.containsKey(login)) return;
    lastUserTokens.remove(login);
    saveUserTokensToConfig(lastUserTokens);
  }




  public static void saveUserTokensToConfig(Map map) {
    // Writes login, KEY_VALUE_SEPARATOR, token and ENTRY_SEPARATOR for each entry. An empty map
    // therefore stores an empty string, which clears all stored tokens.
    StringBuilder saveString = new StringBuilder();
    if (!StringUtils.isEmpty(map)) {
      for (Object key : map.keySet()) {
        try {
          byte[] encKey = CryptUtils.xorWithEmptyKey(((String)key).getBytes());
          saveString.append(new String(AesHmacCrypt.encodeBase64(encKey), "UTF-8"));
          saveString.append(FixUtils.KEY_VALUE_SEPARATOR);
        } catch (Exception e) {
          log.error(e);
        }
        AuthToken userToken = (AuthToken) map.get(key);
        // A null token still writes the login and both separators. loadUserTokensFromConfig later
        // skips such an entry because its token part is missing.
        if (userToken != null) saveString.append(userToken.toTokenString());
        saveString.append(FixUtils.ENTRY_SEPARATOR);
      }
    }
    ConfigStorage.instance.set2ndFactor(saveString.toString());
  }

  public static void performAutoLogin(Bundle savedInstanceState, boolean isPaid, Intent startIntent, Consumer paySubscribedUsersCallback) {
    WorkerSubsystem workerThread = WorkerSubsystem.getInstance();
    // With a worker subsystem the check runs on the worker thread. Without one it runs on the
    // caller's thread before this method returns. Either way the consumer receives the boolean
    // from tryPaidAutoLogin.
    if (workerThread != null) workerThread.post(() -> runAutoLogin(paySubscribedUsersCallback,savedInstanceState,isPaid,startIntent));
    else paySubscribedUsersCallback.accept(tryPaidAutoLogin(savedInstanceState, isPaid, startIntent));
  }

  public static boolean tryPaidAutoLogin(Bundle savedInstanceState, boolean isPaid, Intent startIntent) {
    boolean result = false;
    // Only a fresh paid start qualifies: isPaid, no saved instance state and no startup
    // parameters. In any other case the result stays false and the intent is never read.
    if (isPaid && savedInstanceState == null && !AppStartupParamsMgr.hasStartupParams()) {
      // Set in advance; each branch that cannot start a login resets it to false.
      result = true;
      StTokenAccessor simpleTokenAccessor = BaseClient.getInstance().getSsoTokens();
      Bundle bundle = startIntent != null? startIntent.getExtras():null;
      boolean paidAutoLogin = bundle!=null && StringUtils.equals(bundle.getBoolean("atws.paid.auto.login"),true);
      String paidAutoLoginCredentials = bundle!=null? bundle.getString("atws.paid.auto.login.credentials"):null;
      String paidAutoLoginToken = bundle!=null? bundle.getString("atws.paid.auto.login.token"):null;
      // Bundle.getLong returns 0 for a missing key, so this flag is null only when there is no
      // bundle.
      Long paidAutoLoginTokenTypeFlag = bundle!=null? bundle.getLong("atws.paid.auto.login.token.type.flag"):null;
      XYZSessionTokenType paidAutoLoginTokenType= paidAutoLoginTokenTypeFlag!=null? XYZSessionTokenType.byXyzMaskId(paidAutoLoginTokenTypeFlag):null;
      // First choice: encrypted credentials and token passed in the intent, which
      // createLoginRequest decrypts into a login carrying one token.
      if(paidAutoLogin && StringUtils.isNotEmpty(paidAutoLoginCredentials) && StringUtils.isNotEmpty(paidAutoLoginToken) && paidAutoLoginTokenType != null) {
        UserCredentials user = createLoginRequest(paidAutoLoginCredentials, paidAutoLoginToken, paidAutoLoginTokenType, ConfigStorage.instance.isKeepLoggedIn());
        log.info(String.format("Auto-login after free trial registration -> RW access for %s", AppState.maskLogin(CryptUtils.decryptWithMac(paidAutoLoginCredentials))), true);
        AppFacade.handleEvent(user);
      } else if(paidAutoLogin && simpleTokenAccessor.hasValidToken()){
        String userName = ConfigStorage.instance.getUname();
        LoadedTokenDataList tokens = new LoadedTokenDataList(BaseClient.getInstance().getPersistedTokens());
        UserCredentials user = new UserCredentials(userName, "", tokens, ConfigStorage.instance.isKeepLoggedIn());
        log.info(String.format("Restoring RW access for %s", AppState.maskLogin(userName)), true);
        AppFacade.handleEvent(user);
      } else if(StringUtils.equals(paidAutoLoginTokenType, XYZSessionTokenType.ZENITH_KEY)) {
        AuthCode authCode = null;
        if(bundle.containsKey("atws.paid.auto.login.dh.auth_code")) authCode = (AuthCode) bundle.getSerializable("atws.paid.auto.login.dh.auth_code");
        if (authCode == null || !authCode.isValid()) {
         log.warn(String.format("BaseLoginActLogic-> Zenith authentication but auth-code is missing %s", authCode));
         result = false;
        } else {
          AppFacade.getTradingIntents().getSession().startRestAuth(authCode);
          log.info("BaseLoginActLogic-> Zenith REST auth started", true);
        }
      }
      else result = false;
    }
    return result;
  }

  public static UserCredentials createLoginRequest(String credentials, String token, XYZSessionTokenType tokenType, boolean keepLoggedIn) {
    return createLoginRequest(credentials, token, tokenType, keepLoggedIn, null);
  }

  // Decrypts the login and token and wraps them into credentials carrying a single token
  public static UserCredentials createLoginRequest(String credentials, String token, XYZSessionTokenType tokenType, boolean keepLoggedIn, String source) {
    // Both inputs go through decryptWithMac. The decrypted token is then wrapped in an
    // EncryptedPayload, whose bytes and hash go into the LoadedTokenData.
    String login = CryptUtils.decryptWithMac(credentials);
    String decryptedToken = CryptUtils.decryptWithMac(token);
    // When the corruption simulation flag is on, the token becomes the reversed encrypted input
    // instead of the decrypted value.
    if (corruptionFlag.isEnabled(false)) {
      decryptedToken = new StringBuilder(token).reverse().toString();
      log.err("::Simulated to corrupt result token(MOBILEPLAT-38200)");
    }
    EncryptedPayload payload = new EncryptedPayload(decryptedToken, 16);
    LoadedTokenData tokenData = new LoadedTokenData(login,
        new TokenByteData(payload.toBytes(), TokenByteData.ENCRYPTION.PC_READY), tokenType, 0L, 16L,
        TokenHashing.hash(payload), source);
    LoadedTokenDataList tokens = new LoadedTokenDataList(tokenData);
    // The password is empty; the login carries only the single token.
    return new UserCredentials(login, "", tokens, keepLoggedIn);
  }

  public boolean isPaperMode() {
    return paperMode;
  }

  public void setPaperMode(boolean pc) {
    this.paperMode = pc;
    // Pushes the choice into the session's mode chooser setting, then redraws the watermark and
    // the login button.
    AppFacade.getTradingIntents().getSession().getModeChooserSetting().setValue(paperMode);
    refreshViews();
  }

  public boolean isModeChooserEnabled() {
    return computeModeChooserEnabled(activity.isEmbedded());
  }

  public boolean computeModeChooserEnabled(boolean embedded) {
    // An embedded form never shows the chooser. A standalone form shows it unless a startup mode
    // that customizes the login screen turns it off.
    if (!embedded) {
      AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
      if (startupMode != null && startupMode.customizeLoginScreen()) return startupMode.loginModeChooserEnabled();
      return true;
    }
    return false;
  }

  public void refreshPaperMode() {
    AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
    // Paper stays false when a startup mode disables the chooser, even if the stored setting says
    // paper. With no startup mode, the stored setting alone decides. Views are not refreshed here.
    paperMode = (startupMode == null || startupMode.loginModeChooserEnabled()) && BaseClient.getInstance().getSettings().getModeChooserSetting().getValue();
  }

  public boolean isPaperModeAvailable() {
    return modeChooserAvailable && isPaperMode();
  }

  public boolean isPaperModeSelectable() {
    // Same as isPaperModeAvailable, plus LinksUtils2.featureFilter must accept null.
    return modeChooserAvailable && isPaperMode() && LinksUtils2.featureFilter.test(null);
  }

  public boolean isLiveModeSelected() {
    // False when the chooser is unavailable, even though paperMode is false then.
    return modeChooserAvailable && !isPaperMode();
  }

  public void showTooltip(Tooltip tooltip) {
    LoginScreen loginActivity = activity;
    // The tooltip is anchored at the login screen's tooltipAnchor view.
    loginActivity.showTooltipAt(tooltip, loginActivity.findViewById(ViewIds.tooltipAnchor));
  }
  // Warns when the default keyboard is not a system one
  public void checkSoftKeyboard() {
    FragmentActivity hostActivity = activity.getHostActivity();
    InputMethodManager inputManager = (InputMethodManager) hostActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
    List<InputMethodInfo> inputMethods = inputManager.getEnabledInputMethodList();
    String defaultInputMethod = Settings.Secure.getString(hostActivity.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
    // Each enabled input method is compared with the default id from secure settings. Only the
    // matching one is inspected and the loop stops there, so a default missing from the list shows
    // no warning.
    for (InputMethodInfo mi : inputMethods) {
      if (mi.getId().equals(defaultInputMethod)) {
        // An input method from an app without FLAG_SYSTEM triggers the warning; a system keyboard
        // passes silently.
        if ((mi.getServiceInfo().applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0)
          SoftKbAlertDialog.showIfNeeded(hostActivity, defaultInputMethod);
        break;
      }
    }
  }
  public void updateLoginButton(Button loginButton, boolean paperTrading) {
    int stringId = loginTextResId, tintColorNotselected = tintResId;
    boolean thirdParty = AppType.impact();
    ColorStateList tint = null;
    // Paper mode keeps the button text and tint resource given to the constructor. Live mode
    // switches to StringIds.logIn and a theme tint. A tint resource of 0 leaves the tint untouched
    // in both modes.
    if (paperTrading) {
      if (tintColorNotselected != 0) tint = ResourcesCompat.getColorStateList(loginButton.getResources(), tintColorNotselected, loginButton.getContext().getTheme());
    } else {
      stringId = StringIds.logIn;
      if (tintColorNotselected != 0) {
        // Impact builds use their own theme color for the live tint.
        int colorId = (thirdParty?ColorIds.impactLoginTint:ColorIds.loginTint);
        tint = BaseUIUtil.getThemeColorStateList(loginButton.getContext(), colorId);
      }
    }
    loginButton.setText(stringId);
    if (tintColorNotselected != 0) ViewCompat.setBackgroundTintList(loginButton, tint);
  }


  public void onHostStart(){
  }


  public void onLoginClicked(View view) {
    if (tokenLoadCallback != null) {
      validateCredentials(tokenLoadCallback);
    } else {
      activity.performLogin();
    }
  }

  /**
   * Set by the screen that hosts the form: the credentials of the next login go to this callback
   * instead of the screen's own login; null gives the screen's login back.
   */
  public TokenLoadCallback tokenLoadCallback;

  public void setTokenLoadCallback(TokenLoadCallback callback) {
    tokenLoadCallback = callback;
  }


  public void onHostStop(){
  }
  public void refreshViews() {
    // The watermark is visible only in paper trading, and the button text and tint follow the same
    // flag.
    boolean paperTrading = isPaperTradingSelected();
    BaseUIUtil.setVisibleOrInvisible(watermarkView, paperTrading);
    watermarkView.refresh();
    updateLoginButton(loginButton, paperTrading);
  }

  public static void openResetPassword(String url, View view) {
    BaseClient.getInstance().launchBrowserUrl(url, false);
  }

  public void submitLogin(TokenLoadCallback callback, boolean silent) {
    // A callback that already carries tokens skips the form fields: the user name becomes null,
    // the password becomes empty, and the empty-field check is bypassed.
    boolean ignoreLoginFields = !StringUtils.isEmpty(callback.getTokens());
    String userName= !ignoreLoginFields? userNameField.getText().toString().trim() : null;
    String userPwd= !ignoreLoginFields? passwordField.getText().toString().trim() : "";
    boolean userNameEmpty = StringUtils.isEmpty(userName);
    boolean pwdEmpty = StringUtils.isEmpty(userPwd);
    // Trimmed empty fields stop the login. The user name is checked first, so when both are empty
    // only the user name field gets focus and a short toast. The callback then gets postRefresh
    // instead of a token request.
    if (!ignoreLoginFields && (userNameEmpty || pwdEmpty)) {
      log.warn("Credentials are empty!");
      if(userNameEmpty) {
        userNameField.requestFocus();
        Toast.makeText(activity.getActivity(), StringIds.emptyUserName, 0).show();
      } else if(pwdEmpty) {
        passwordField.requestFocus();
        Toast.makeText(activity.getActivity(), StringIds.emptyPassword, 0).show();
      }
      callback.postRefresh();
    } else {
      Activity activity = this.activity.getActivity();
      IBinder windowToken = passwordField.getWindowToken();
      // The keyboard is hidden first. The user name and password then travel in the callback's
      // title and subtitle, its silent flag follows isPaperMode, and processTokensAsync does the
      // token work.
      BaseUIUtil.hideKeyboardFromBinder(activity, windowToken);
      callback.setTitle(userName);
      callback.setSubtitle(userPwd);
      callback.setSilent(isPaperMode());
      BaseClient.getInstance().processTokensAsync(callback);
    }
  }

  public static void runAutoLogin(Consumer paySubscribedUsersCallback,Bundle savedInstanceState,boolean savedInstanceState2,Intent startIntent) {
    // savedInstanceState2 is passed on as the isPaid argument.
    paySubscribedUsersCallback.accept(tryPaidAutoLogin(savedInstanceState, savedInstanceState2, startIntent));
  }

  public boolean isAutoApprovalRelogin() {
    return autoApprovalRelogin;
  }

  public static Logger getLog() {
    return log;
  }

  public boolean isInvalidEmail(CharSequence text) {
    // Only checks for an '@'. Empty text, or text like "name.example", counts as invalid, while
    // "a@b" passes.
    if (StringUtils.isEmpty(text) || !text.toString().contains("@")) return true;
    return false;
  }

  public Tooltip showPaperLiveTooltip(Runnable onDismiss) {
    // Returns the tooltip without showing it. The factory may return null, in which case no
    // dismiss listener is attached.
    Tooltip tooltip = TooltipFactory.getInstance().createTooltip(this.activity.getActivity(), TooltipType.LOGIN_PAPER_LIVE, Gravity.TOP | Gravity.END);
    if (tooltip != null) tooltip.setOnDismissListener(onDismiss);
    return tooltip;
  }

  public static void logNetworkInfo(Context context) {
    NetworkInfo info = StringUtils.getNetworkInfo(context);
    log.info(String.format("NetworkInfo %s", info != null ? "=" + info.toString() : " is NOT available"), true);
  }

  public static class LowerCaseInputFilter implements InputFilter {

    /**
     * Returns null, meaning the input is kept as is, when the range has no upper-case char.
     * Otherwise the whole range is lower-cased, so typed "AbC" becomes "abc", and spans from a
     * Spanned source are copied onto the result.
     */
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
      for (int i = start; i < end; i++) {
        char c = source.charAt(i);
        if (Character.isUpperCase(c)) {
          char[] v = new char[end - start];
          TextUtils.getChars(source, start, end, v, 0);
          String s = new String(v).toLowerCase();
          if ((source instanceof Spanned)) {
            SpannableString sp = new SpannableString(s);
            TextUtils.copySpansFrom((Spanned) source, start, end, null, sp, 0);
            return sp;
          } else {
            return s;
          }
        }
      }
      return null;
    }

  }

  public static class UsernameInputFilter extends LoginFilter.UsernameFilterGeneric {
      /**
       * When MiscUrlStorage.isMaxUserLimited is on, any printable char is allowed; otherwise each
       * char must be a valid username on its own. LoginFilter drops the chars this rejects.
       */
      public boolean isAllowed(char c) {
          boolean maxUserLimited = MiscUrlStorage.isMaxUserLimited();
          if (!maxUserLimited && !UserCredentials.isValidUsername(String.valueOf(c))) return false;
          if (maxUserLimited && !UserCredentials.isPrintableChar(c)) return false;
          return true;
      }
  }

  /**
   * showIfNeeded, onCreateDialog and createSoftKbDialog are tied together by dialog id 199 and by
   * the bundle key that holds the input method id.
   */
  public static class SoftKbAlertDialog extends CheckDialog {


    public final String inputMethodId;

    public SoftKbAlertDialog(final Activity a, final String inputMethodId) {
      super(a, 199);
      this.inputMethodId = inputMethodId;
    }

    public static SoftKbAlertDialog createSoftKbDialog(final Activity activity, final Bundle savedInstanceState) {
      // Needs the bundle from buildArgs; a null bundle throws here.
      String inputMethodId = savedInstanceState.getString(ARG_INPUT_METHOD_ID);
      SoftKbAlertDialog dialog = new SoftKbAlertDialog(activity, inputMethodId);

      dialog.setTitle(StringIds.softKbDialogTitle);
      dialog.setMessageRes(StringIds.softKbDialogMessage);
      dialog.setPositiveButton(StringResources.getString(StringIds.ok), null);
      // The cancel button opens the system input method settings; the positive button has no
      // action of its own.
      dialog.setCancelButton(StringResources.getString(StringIds.openSettings), () -> dialog.openInputMethodSettings());

      return dialog;
    }

    private static final String ARG_INPUT_METHOD_ID = "TPartySoftKbAlertDialog.inputMethodId";

    public static Bundle buildArgs(String inputMethodId) {
      Bundle args = new Bundle();
      args.putString(SoftKbAlertDialog.ARG_INPUT_METHOD_ID, inputMethodId);
      return args;
    }

    public static void showIfNeeded(Activity activity, String id) {
      // isShown is static, so once any instance has started, later calls show nothing for the rest
      // of the process.
      if (!isShown) activity.showDialog(199, buildArgs(id));
    }

    public final void openInputMethodSettings() {
      Activity activity = getOwnerActivity();
      if (activity != null) {
        Intent inputSettingsIntent = new Intent(Settings.ACTION_INPUT_METHOD_SETTINGS);
        // Starts the settings screen only when some activity resolves the intent, and does nothing
        // without an owner activity.
        if (inputSettingsIntent.resolveActivity(activity.getPackageManager()) != null) {
          activity.startActivity(inputSettingsIntent);
        }
      }
    }

    public static boolean isShown;

    @Override
    public void onStart() {
      super.onStart();
      isShown = true;
    }

    @Override
    public String getKey() {
      // Appending the input method id gives each keyboard its own key, built on CheckDialog's key.
      return super.getKey() + inputMethodId;
    }
  }

  public boolean isPaperTradingSelected() {
    // && binds before ||. The result is true when paperMode is set, or when the app session and
    // the observer registry are both active. For example, an active session with an inactive
    // registry and paperMode false gives false.
    return BaseClient.getInstance().isAppSessionActive() && Control.getInstance().getObserverRegistry().isActive() || paperMode;
  }

  public Bundle getSavedBundle() {
    return this.savedBundle;
  }

  public void setSavedBundle(Bundle savedInstanceState) {
    this.savedBundle = savedInstanceState;
  }

  /**
   * Unknown ids return null. Id 199 relies on the bundle from buildArgs to know which keyboard to
   * name.
   */
  public Dialog onCreateDialog(int options, Bundle savedInstanceState) {

    switch (options) {
      case 68:
        return BaseUIUtil.createDialogWithResId(activity.getActivity(), StringIds.loginDialogMessage, null);
      case 87:
        String emptyPwdMessage = LocalizedStrings.replaceTokens(LocalizedStrings.getString(LocalizedStrings.expressLoginBodyActive), "${mobileTws}");
        return BaseUIUtil.createSimpleDialog(activity.getActivity(), emptyPwdMessage, null);
      case 100: {
        Runnable openSignupAction = new Runnable() {
          @Override
          public void run() {
            LinksUtils.openDefaultSignup();
          }
        };
        return AlertDialogs.createCustomActionDialog(activity.getActivity(), openSignupAction, options);
      }
      case 199:
        // Built on the host activity, with the saved bundle carrying the input method id.
        return SoftKbAlertDialog.createSoftKbDialog(activity.getHostActivity(), savedInstanceState);
      default:
        return null;
    }
  }

  public void openHelp(Context context) {
    UrlOpener.openUrl(context, "appkey://auto_help.html");
  }

  public void openPaperTradingLink() {
    LinksUtils2.openFaqForTag(AppType.impact() ? "impact_paper_trading" : "mobile_paper_trading", StringResources.getString(StringIds.paperTradingFaqTitle));
  }
}
