/*
 * Wires settings-screen preferences to app state. Each setup method looks up one preference
 * through the PreferenceHost and removes it when the feature is unavailable; otherwise it seeds
 * the value and attaches a change or click handler. Express login is the most involved: its
 * handler returns false, so the switch is not changed directly, and instead opens a retry, offline
 * or logout-confirm dialog. updateExpressLoginPreference then redraws the switch from the session
 * state, after a logout or when onKeyArrival fires. Session and controller access goes through
 * static lookups on Control and AppFacade.
 */
package atws.shared.activity.config;

import app.logging.Logger;
import app.nav.AppFacade;
import app.dialog3.CheckDialog;
import app.locale.LanguageManager;
import app.locale.LoginDialogs;
import app.resources.StringIds;
import app.tst.access.AuthDialogHelper;
import app.tst.access.StTokenAccessor;

import resources.StringResources;

import android.app.Activity;
import android.app.Dialog;

import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import atws.shared.app.BaseClient;
import atws.shared.app.ReadOnlyAccessController;
import atws.shared.auth.biometric.IbBiometricManager;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.ContentState;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.BaseUIUtil;

import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.FarmState;
import com.connection.auth2.MobileAuthParams;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import utils.PrefixedLogger2;

public abstract class ConfigurationLogic {

    public final Logger log = new PrefixedLogger2("BaseAppcompatConfigurationLogic");
    public final PreferenceHost host;
    /**
     * Held in one field so the retry dialog gets a single callback instance that runs
     * onKeyArrival.
     */
    public final Runnable keyArrivalAction = this::onKeyArrival;

    /**
     * Created in setupExpressLogin, so onExpressLoginChanged relies on that setup having run with
     * the express login row present and not hidden.
     */
    public CheckDialog primaryDialog;
    public CheckDialog secondaryDialog;
    public CheckDialog confirmDialog;

    public ConfigurationLogic(PreferenceHost preferenceHost) {
        this.host = preferenceHost;
    }

    /**
     * True only for a read-only demo client whose auth store is not restricted and whose settings
     * gate flag is off; it decides whether the reconnect security row is kept.
     */
    public static boolean isConfigEnabled() {
        return BaseClient.isReadOnlyDemo() && !getAppController().getAuthStore().isRestricted() && !AllowedFeatures.isHsbcSettingsGate();
    }

    public static Control getAppController() {
        return Control.getInstance();
    }

    public static ReadOnlyAccessController getAppSession() {
        return AppFacade.getTradingIntents().getPageState();
    }

    /**
     * With no UserPersistentStorage instance the row is removed; otherwise the switch mirrors the
     * stored screenshot flag.
     */
    public void setupAllowScreenshots() {
        TwoStatePreference wifiPref = (TwoStatePreference) host.findPreference("ALLOW_SCREENSHOTS");
        if (wifiPref != null) {
            final UserPersistentStorage userPersistentStorage = UserPersistentStorage.getInstance();
            if (userPersistentStorage != null) {
                wifiPref.setChecked(userPersistentStorage.isAllowScreenshots());
                wifiPref.setOnPreferenceChangeListener((preference, newValue) -> onScreenshotChanged(userPersistentStorage, preference, newValue));
            } else {
                host.removePreference("ALLOW_SCREENSHOTS");
            }
        }
    }

    /**
     * updateExpressLoginPreference runs first, so the switch shows the current session state
     * before any handler is attached; the three dialogs are built only when the row stays visible.
     */
    public void setupExpressLogin() {
        final TwoStatePreference expressLoginPreference = updateExpressLoginPreference();
        if (expressLoginPreference != null) {
            if (AppFacade.getTradingIntents().isExpressLoginHidden()) {
                host.removePreference("EXPRESS_LOGIN");
                return;
            }
            primaryDialog = LoginDialogs.createRetryDialog(host.getActivity(), keyArrivalAction);
            secondaryDialog = LoginDialogs.createOfflineDialog(host.getActivity());
            confirmDialog = createConfirmDialog();
            expressLoginPreference.setOnPreferenceChangeListener(this::onExpressLoginChanged);
        }
    }

    public void setupIncreasedContrast() {
        if (AppType.hsbc()) {
            host.removePreference("INCREASED_CONTRAST");
        }
    }

    public void setupLanguage() {
        final ListPreference languages = (ListPreference) host.findPreference("REQUESTED_LANGUAGE");
        if (languages != null) {
            // The row is removed entirely when ConfigStorage disables language selection.
            if (!ConfigStorage.instance.isLanguageSelectionEnabled()) {
                host.removePreference("REQUESTED_LANGUAGE");
                return;
            }
            LanguageManager.getSavedLanguage(languages);
            languages.setOnPreferenceChangeListener((pref, newVal) -> onLanguageChanged(languages, pref, newVal));
        }
    }

    public void setupPostOrderStatus() {
        final TwoStatePreference postOrderStatusPreference = (TwoStatePreference) host.findPreference("POST_ORDER_STATUS_SCREEN");
        if (postOrderStatusPreference == null) {
            return;
        }
        // The auth store decides whether the row exists; its checked state is left to the
        // preference itself.
        if (getAppController().getAuthStore().allowPostOrderStatus()) {
            postOrderStatusPreference.setOnPreferenceChangeListener(this::onPostOrderChanged);
        } else {
            host.removePreference("POST_ORDER_STATUS_SCREEN");
        }
    }

    public void setupPrivacyMode() {
        final TwoStatePreference privacyModePreference = (TwoStatePreference) host.findPreference("PRIVACY_MODE");
        if (privacyModePreference == null) {
            return;
        }
        // The switch is seeded from ConfigStorage because onPrivacyModeChanged toggles that stored
        // value rather than reading newValue.
        if (AllowedFeatures.privacyMode.isEnabled(true)) {
            privacyModePreference.setChecked(ConfigStorage.instance.isPrivacyMode());
            privacyModePreference.setOnPreferenceChangeListener(this::onPrivacyModeChanged);
        } else {
            host.removePreference("PRIVACY_MODE");
        }
    }

    /**
     * Uses the host passed in rather than the field. The summary is one of three texts: biometric
     * only, generally available, or unavailable when IbBiometricManager reports no usable
     * authentication.
     */
    public void setupReconnectSecurity(final PreferenceHost preferenceHost) {
        final Preference pref = preferenceHost.findPreference("RECONNECT_SECURITY");
        if (pref == null || !isConfigEnabled()) {
            if (pref != null) {
                preferenceHost.removePreference("RECONNECT_SECURITY");
            }
        } else {
            final boolean anyAuthenticationAvailable = IbBiometricManager.canUseAnyAuth();
            final int summaryStringId;
            if (anyAuthenticationAvailable) {
                if (IbBiometricManager.canUseBiometricOnly()) {
                    summaryStringId = StringIds.reconnect_security_biometric_only;
                } else {
                    summaryStringId = StringIds.reconnect_security_available;
                }
            } else {
                summaryStringId = StringIds.reconnect_security_unavailable;
            }
            pref.setSummary(summaryStringId);
            pref.setOnPreferenceClickListener(this::onReconnectSecurityClicked);
        }
    }

    public Dialog createInfoDialog(final Activity activity) {
        // Inserts the token lifetime in minutes from StTokenAccessor into the info text.
        final String message = String.format(StringResources.getString(StringIds.token_lifetime_info), StTokenAccessor.tokenLifetimeMinutes);
        return BaseUIUtil.createSimpleDialog(activity, message, null);
    }

    /**
     * The dismiss action and the logout button both run onLogoutConfirmed; the cancel button has
     * no action of its own.
     */
    public final CheckDialog createConfirmDialog() {
        final CheckDialog confirmDialog = new CheckDialog(host.getActivity(), 43);
        confirmDialog.setDismissAction(this::onLogoutConfirmed);
        confirmDialog.setMessageRes(StringIds.logout_confirm_message);
        confirmDialog.setPositiveButton(StringResources.getString(StringIds.logout), this::onLogoutConfirmed);
        confirmDialog.setCancelButton(StringResources.getString(StringIds.cancel), null);
        return confirmDialog;
    }

    public Dialog createAppDialog(final Activity activity) {
        return AuthDialogHelper.createDialog(activity);
    }

    public CheckDialog getConfirmDialog() {
        return confirmDialog;
    }

    public CheckDialog getSecondaryDialog() {
        return secondaryDialog;
    }

    public CheckDialog getPrimaryDialog() {
        return primaryDialog;
    }

    /**
     * Clears the session tokens, then redraws the express login switch from the new session state.
     */
    public final void onLogoutConfirmed() {
        getAppSession().clearTokens();
        updateExpressLoginPreference();
    }

    /**
     * The redraw is posted to the UI thread because it updates a preference; once the fragment has
     * detached there is no activity and the call is only logged.
     */
    public final void onKeyArrival() {
        if (host.getActivity() != null) {
            host.getActivity().runOnUiThread(this::updateExpressLoginPreference);
        } else {
            log.debug("Read only key arrival ignored since fragment already detached from activity");
        }
    }

    /**
     * Ignores newValue and flips the stored flag, writes it to both user and config storage, then
     * recreates the activity so the screen is rebuilt with the new setting.
     */
    public final boolean onScreenshotChanged(final UserPersistentStorage userPersistentStorage, final Preference preference, final Object newValue) {
        final boolean allowScreenshots = !userPersistentStorage.isAllowScreenshots();
        userPersistentStorage.setAllowScreenshots(allowScreenshots);
        ConfigStorage.instance.setAllowScreenshots(allowScreenshots);
        host.getActivity().recreate();
        return true;
    }

    /**
     * Example: turning the switch on in PAPER_MODE login shows the offline dialog and in any other
     * mode the retry dialog; turning it off asks for logout confirmation. Returning false leaves
     * the switch as it was until updateExpressLoginPreference redraws it.
     */
    public final boolean onExpressLoginChanged(final Preference preference, final Object newValue) {
        if (Boolean.TRUE.equals(newValue)) {
            final Integer loginType = getAppController().getLoginType();
            if (ReadOnlyAccessController.PAPER_MODE.equals(loginType)) {
                secondaryDialog.show();
            } else {
                primaryDialog.show();
            }
        } else if (Boolean.FALSE.equals(newValue)) {
            confirmDialog.show();
        }
        return false;
    }

    /**
     * Returns false, so the list value is not stored here; LanguageManager handles the selected
     * value.
     */
    public final boolean onLanguageChanged(final ListPreference preference, final Preference pref, final Object newVal) {
        LanguageManager.onLanguageSelected((String) newVal, host.getActivity(), preference);
        return false;
    }

    /**
     * Passes the new boolean to the parameters sink and returns true so the switch keeps it.
     */
    public final boolean onPostOrderChanged(final Preference preference, final Object newValue) {
        getAppController().getParametersSink().setPostOrderStatusScreen(host.getActivity(), (Boolean) newValue);
        return true;
    }

    /**
     * Flips the stored flag instead of reading newValue, marks a ContentState activity busy while
     * privacy mode is on, then refreshes the privacy text views.
     */
    public final boolean onPrivacyModeChanged(final Preference preference, final Object newValue) {
        ConfigStorage.instance.setPrivacyMode(!ConfigStorage.instance.isPrivacyMode());
        final Activity activity = host.getActivity();
        if (activity instanceof ContentState) {
            ((ContentState) activity).setBusy(ConfigStorage.instance.isPrivacyMode());
        }
        PrivacyModeTextView.refreshPrivacyMode(host.getActivity());
        return true;
    }

    /**
     * Returns true to mark the click handled after asking the activity to show dialog 129.
     */
    public final boolean onReconnectSecurityClicked(final Preference preference) {
        host.getActivity().showDialog(129);
        return true;
    }

    /**
     * Checked mirrors whether a session is active. Enabled unless the auth store locks express
     * login; with no session it is also disabled when the mobile auth params report a BLOCKED farm
     * state, and missing params leave it enabled. Returns the preference, or null if it is absent.
     */
    public TwoStatePreference updateExpressLoginPreference() {
        final TwoStatePreference expressLoginPreference = (TwoStatePreference) host.findPreference("EXPRESS_LOGIN");
        if (expressLoginPreference != null) {
            final boolean hasActiveSession = getAppSession().hasActiveSession();
            expressLoginPreference.setChecked(hasActiveSession);
            boolean isEnable = false;
            if (!getAppController().getAuthStore().isExpressLoginLocked()) {
                if (!hasActiveSession) {
                    final MobileAuthParams params = AuthenticationHandler.getMobileAuthParams();
                    isEnable = params == null || params.farmState() != FarmState.BLOCKED;
                } else {
                    isEnable = true;
                }
            }
            expressLoginPreference.setEnabled(isEnable);
        }
        return expressLoginPreference;
    }
}
