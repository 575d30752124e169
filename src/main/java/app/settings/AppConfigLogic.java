/*
 * Wires the preferences of a settings screen to local storage, screen navigation and server
 * configuration requests. Most setup methods look up one preference by key on the host, return
 * when the screen lacks it, set its initial state and attach a click or change listener. The
 * server-backed toggles (FX precision, FX precise orders and position currency) send a
 * MessageFields request through ConfigRequests. Each request carries a CapabilityConfigBase task
 * whose onConfigApplied brings the checkbox back in line with ConfigStorage. The static themeType
 * is shared by every instance and is written only by setupThemePreference.
 */
package app.settings;

import app.logging.StringUtils;

import messaging.ConfigRequests;
import messaging.MessageFields;

import resources.StringResources;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.text.Html;

import androidx.fragment.app.FragmentActivity;
import androidx.navigation.NavController;
import androidx.navigation.fragment.NavHostFragment;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.SwitchPreferenceCompat;
import androidx.preference.TwoStatePreference;

import atws.activity.base.BaseActivity;
import atws.activity.navmenu.BottomNavigationEditorActivity;
import atws.activity.melneno.restapiwebapp.news2.NewsLanguageSettingsActivity;
import atws.app.R;
import atws.shared.activity.config.CapabilityConfigBase;
import atws.shared.activity.config.ConfigurationLogic;
import atws.shared.activity.config.PreferenceHost;
import atws.shared.app.SocketConnectionWrapper;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.util.ActivityRequestCodes;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ThemeType;
import atws.shared.util.ThemeUtils;
import atws.util.UiUtil;

import com.connection.connect.ConnectionInfo;
import com.connection.connect.ConnectionType;

import control.AllowedFeatures;
import control.Control;

import app.nav.AppFacade;

import java.security.cert.X509Certificate;

import utils.PrefixedLogger2;

/**
 * Preference setup logic shared by the configuration screens.
 */
public class AppConfigLogic extends ConfigurationLogic {
  /**
   * Receives warnings when an expected entry point is absent or when no activity can show the SSL
   * dialog.
   */
  public final PrefixedLogger2 logger = new PrefixedLogger2("Config Logic");

  /**
   * Starts as null, so the first setupThemePreference call always sends, because equals on a
   * non-null object returns false for null.
   */
  public static ThemeType themeType; // Last theme sent to the server.

  public AppConfigLogic(PreferenceHost host) {
    super(host);
  }

  /**
   * This accessor and the three after it all return the same host; the tasks and listeners in this
   * package use them to reach the host activity.
   */
  public static PreferenceHost getAppHost(AppConfigLogic logic) {
    return logic.host;
  }

  public static PreferenceHost getFxPrecisionHost(AppConfigLogic logic) {
    return logic.host;
  }

  public static PreferenceHost getFxPrecisionResultHost(AppConfigLogic logic) {
    return logic.host;
  }

  public static PreferenceHost getPositionCurrencyHost(AppConfigLogic logic) {
    return logic.host;
  }

  /**
   * The summary shows the stored email or a placeholder, and the value itself lives in
   * PersistentSettings, not in the preference store.
   */
  public void setupEmailPreference() {
    EditTextPreference emailPreference = (EditTextPreference) host.findPreference("EMAIL");
    if (emailPreference != null) {
      final PersistentSettings pSetting = UserPersistentStorage.getSettings();
      if (pSetting != null) {
        String emailVal = pSetting.getEmail();
        if (StringUtils.isNotEmpty(emailVal)) {
          emailPreference.setSummary(emailVal);
        } else {
          // Placeholder summary while no email is set.
          emailPreference.setSummary("example@email.com");
        }
        // Non-persistent, so the framework keeps nothing itself; only pSetting.setEmail in the
        // listener below saves the value.
        emailPreference.setPersistent(false);
        emailPreference.setText(emailVal);
        emailPreference.setOnPreferenceChangeListener((preference, newVal) -> {
          // A null value is passed on as null; a null or empty value is stored as given, and the
          // summary falls back to the placeholder.
          String newValue1 = newVal != null ? newVal.toString() : null;
          // The new text is compared with the current summary, so entering the same email again
          // returns false and stores nothing.
          if (!StringUtils.isEqual(newValue1, emailPreference.getSummary())) {
            emailPreference.setSummary(StringUtils.isNotEmpty(newValue1) ? newValue1 : "example@email.com");
            pSetting.setEmail(newValue1);
            return true;
          }
          return false;
        });
      } else {
        // If unable to retrieve the email then hide the setting entirely.
        host.removePreference("EMAIL");
      }
    }
  }

  public void setupColorCorrectionEntry() {
    final Preference preference = host.findPreference("COLOR_CORRECTION_ENTRY");
    if (preference != null) {
      preference.setOnPreferenceClickListener(this::onColorCorrectionClick);
    } else {
      // Should not happen, there must be Color Correction setting's entry point.
      logger.warning("Color Correction setting's entry point is missing.");
    }
  }

  private boolean onColorCorrectionClick(Preference clicked) {
    // findNavController throws IllegalStateException unless the host fragment sits inside a
    // NavHostFragment whose graph holds this action.
    NavController navController = NavHostFragment.findNavController(host.getFragment());
    navController.navigate(R.id.action_display_settings_to_color_correction_setting);
    return true;
  }

  public void setupNavBarEntry() {
    Preference preference = host.findPreference("CUSTOMIZE_NAVIGATION_BAR");
    if (preference != null) {
      preference.setOnPreferenceClickListener(this::onNavBarCustomizeClick);
    }
  }

  private boolean onNavBarCustomizeClick(Preference clicked) {
    Intent intent = BaseUIUtil.createIntentForClass(host.getActivity(), BottomNavigationEditorActivity.class);
    // Started for a result with BOTTOM_NAVIGATION_EDITOR, so the editor's outcome comes back to
    // the host activity's onActivityResult; returning false leaves the click unconsumed.
    host.getActivity().startActivityForResult(intent, ActivityRequestCodes.BOTTOM_NAVIGATION_EDITOR);
    return false;
  }

  /** Sets up again the language, news language and position currency entries the screen has. */
  public void refresh() {
    setupLanguage();
    setupNewsLanguageEntry();
    setupPositionCurrency();
  }

  public void setupNewsLanguageEntry() {
    Preference preference = host.findPreference("NEWS_LANGUAGE_SETTINGS");
    if (preference != null) {
      preference.setOnPreferenceClickListener(this::onNewsLanguageClick);
    }
  }

  private boolean onNewsLanguageClick(Preference clicked) {
    Intent intent = NewsLanguageSettingsActivity.createIntent(host.getActivity());
    host.getActivity().startActivity(intent);
    return false;
  }

  public void setupFxPreciseOrders() {
    TwoStatePreference preference = (TwoStatePreference) host.findPreference("ALLOW_FX_PRECISE_ORDERS");
    if (preference == null) {
      return;
    }

    // The initial state comes from ConfigStorage; the toggle is greyed out while FX precision is
    // off, and FxPrecisionListener turns it back on.
    preference.setChecked(ConfigStorage.instance.isFxPreciseOrdersEnabled());

    if (!ConfigStorage.instance.isFxPrecisionEnabled()) {
      preference.setEnabled(false);
      preference.setSelectable(false);
    }

    // The listener accepts the flip at once; FxPreciseOrdersTask reverts it if ConfigStorage
    // disagrees after the server applies the config.
    preference.setOnPreferenceChangeListener(new FxPreciseOrdersListener(this, preference));
  }

  public void setupFxPrecision() {
    TwoStatePreference preference = (TwoStatePreference) host.findPreference("SHOW_FX_PRECISION");
    if (preference == null) {
      return;
    }

    // Calling setChecked in code does not go through the change listener, so attaching the
    // listener first does not send a request here.
    preference.setOnPreferenceChangeListener(new FxPrecisionListener(this, preference));
    preference.setChecked(ConfigStorage.instance.isFxPrecisionEnabled());
  }

  public void setupLegacyMenu(FragmentActivity mainActivity) {
    TwoStatePreference preference = (TwoStatePreference) host.findPreference("SHOW_LEGACY_MENU");

    if (preference == null) {
      return;
    }

    preference.setChecked(ConfigStorage.instance.isLegacyMenuEnabled());
    preference.setOnPreferenceChangeListener((pref, newVal) -> onLegacyNavChanged(mainActivity, pref, newVal));
  }

  private static boolean onLegacyNavChanged(FragmentActivity mainAct, Preference pref, Object newVal) {
    // The UI setting is saved first; the one-time message needs CES eligibility, a switch to
    // legacy, no earlier revert, and a BaseActivity host.
    boolean newLegacyNav = (Boolean) newVal;
    UiUtil.setLegacyMenuEnabled(newLegacyNav);
    // The first switch back to the legacy menu shows a message once.
    if (AllowedFeatures.isCesEligible() && newLegacyNav) {
      boolean displayCesMsg = !ConfigStorage.instance.isLegacyNavReverted();
      if (displayCesMsg && (mainAct instanceof BaseActivity)) {
        ((BaseActivity) mainAct).getMessageHelper().showMessage("RevertLegacyNav");
        // Set only after the message is shown, so with a non-BaseActivity host the flag stays
        // unset and a later switch can still show the message.
        ConfigStorage.instance.setLegacyNavReverted(true);
      }
    }
    return true;
  }

  /**
   * Sends the current theme to the server unless it was already sent.
   */
  public static void setupThemePreference(Activity activity) {
    ThemeType currentTheme = ThemeUtils.getThemeType(activity);
    // Skips the request when the theme matches the last one sent, for example on a second call
    // with an unchanged theme.
    if (currentTheme.equals(themeType)) {
      return;
    }
    MessageFields settingsServer = new MessageFields();
    settingsServer.putString("ct", currentTheme.getIdForIServer());
    // The anonymous task has nothing to reconcile, so onConfigApplied is left empty.
    ConfigRequests.sendConfig(settingsServer, new CapabilityConfigBase(settingsServer, "setupThemePreference", false) {
      @Override public Activity getHostActivity() {
        return activity;
      }

      @Override public void onConfigApplied() {
      }
    });
    // Recorded as soon as the request is sent, not when a response arrives.
    themeType = currentTheme;
  }

  /**
   * Creates the Allow Screenshots info dialog.
   */
  public Dialog createScreenshotsDialog(Activity activity) {
    return createDialog(R.string.ALLOW_SCREENSHOTS_SUMMARY, activity);
  }

  private Dialog createDialog(int stringId, Activity activity) {
    return BaseUIUtil.createDialogWithResId(activity, stringId, null);
  }

  /**
   * Creates the error dialog shown when no authenticator (TOTP) app can take the key.
   */
  public Dialog createTOTPAppErrorDialog(Activity activity) {
    return createDialog(R.string.TOTP_APP_ERROR, activity);
  }

  /**
   * Creates the Privacy Mode info dialog.
   */
  public Dialog createPrivacyModeDialog(Activity activity) {
    return createDialog(R.string.PRIVACY_MODE_SETTING_TOOLTIP_, activity);
  }

  public void setupPositionCurrency() {
    TwoStatePreference preference = (TwoStatePreference) host.findPreference("SHOW_POSITION_VALUE_IN_BASE_CURRENCY");
    if (preference == null) {
      return;
    }
    // The summary string resource holds HTML markup, which Html.fromHtml renders as styled text.
    preference.setSummary(Html.fromHtml(StringResources.getString(R.string.SHOW_POSITION_VALUE_IN_BASE_CURRENCY_SUMMARY)));
    preference.setOnPreferenceChangeListener((p, newVal) -> onPositionCurrencyChanged(preference, p, newVal));
  }

  /**
   * Sets up the SSL checkbox; it is clickable only when a certificate is available.
   */
  public void setupSslPreference() {
    final ConnectionInfo connectionInfo = AppFacade.getTradingIntents().getConnectionInfo(ConnectionType.MAIN);
    // The SSL flag is stored per host, keyed by the host of the MAIN trading connection.
    final boolean isSslEnable = ConfigStorage.instance.isSslEnabled(connectionInfo.getHost());
    SwitchPreferenceCompat useSslPreference = (SwitchPreferenceCompat) host.findPreference("USE_SSL_STR");
    if (useSslPreference != null) {
      //we should not provide clicking if certificate is not available
      SocketConnectionWrapper connection = (SocketConnectionWrapper) Control.getInstance().getConnection().getTransport();
      // Without a live socket transport, the certificate stays null and the switch is shown but
      // disabled.
      X509Certificate sslCertificate = connection == null ? null : connection.getPeerCertificate();
      // Example: SSL on but no peer certificate gives a checked, disabled, unselectable switch,
      // and no click listener is attached.
      boolean canShowCertificate = isSslEnable && sslCertificate != null;
      useSslPreference.setChecked(isSslEnable);

      if (canShowCertificate) {
        useSslPreference.setOnPreferenceClickListener(preference -> onSslCertificateClick(useSslPreference, isSslEnable, preference));
      }

      useSslPreference.setEnabled(canShowCertificate);
      useSslPreference.setSelectable(canShowCertificate);
    }
  }

  /**
   * show dialog with certificate properties
   * @param useSslPreference - ssl preference checkbox
   * @param isSslEnable - is ssl enable
   * @param preference - preference
   * @return true
   */
  private boolean onSslCertificateClick(SwitchPreferenceCompat useSslPreference, boolean isSslEnable, Preference preference) {
    Activity activity = host.getActivity();
    if (activity != null) {
      // Dialog id 70 goes to the activity's managed-dialog mechanism, so that activity's dialog
      // creation must handle this id.
      activity.showDialog(70);
    } else {
      logger.warning("can't show SSL_CERTIFICATE Dialog due no live Activity.");
    }
    //we don't allow change preference state
    useSslPreference.setChecked(isSslEnable);
    return true;
  }

  /**
   * Sends the position currency setting to the server; the preference is updated from the response.
   *
   * @return always false
   */
  private boolean onPositionCurrencyChanged(TwoStatePreference preference, Preference p, Object newVal) {
    Boolean status = (Boolean) newVal;
    MessageFields settingsServer = new MessageFields();
    // Field "ipv" gets "b" when the toggle is turned on and "c" when it is turned off.
    settingsServer.putString("ipv", status.booleanValue() ? "b" : "c");
    preference.setSelectable(false); // Will be reverted to selectable(default) state after response from server.
    PositionCurrencyTask task = new PositionCurrencyTask(this, settingsServer, "setupShowPositionValuesInBaseCurrency", preference);
    ConfigRequests.sendConfig(settingsServer, task);
    // Returning false rejects the toggle, so the checkbox keeps its old state until
    // PositionCurrencyTask sets it from ConfigStorage.
    return false;
  }
}
