/*
 * Extends the production login options with debug, push and key settings from a second preference
 * resource. Before adding that resource it writes each current config value back through its
 * setter. An empty OS API version is replaced by the configured default. It then shows push
 * entries only when push is allowed, shows server options by demo state, binds telemetry to the
 * parameters sink, and either retitles or hides the key section depending on white-label mode.
 * Settings are saved on onStop.
 */
package atws.activity.config;

import app.push.PushRegistrationManager;

import android.os.Bundle;
import android.widget.Toast;

import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;

import text.StringHelper;
import atws.activity.base.DebugMenuActions;
import atws.activity.lorvavia.enableuser.LorvaViaRecoveryActivity;
import atws.app.R;
import atws.shared.app.AppPlatformInfo;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.BaseUIUtil;

import control.Control;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.TitleDescriptions;

public class LoginOptionsFragment extends ProdLoginOptionsFragment {

    @Override
    public void onCreatePreferences(Bundle aSavedInstanceState, String aRootKey) {
        // The parent binds the config storage file and adds the production preferences first, so
        // this resource is added to the same screen.
        super.onCreatePreferences(aSavedInstanceState, aRootKey);
        final ConfigStorage config = ConfigStorage.instance;

        // initialize with current config params
        config.setUseSsl(config.isUseSsl());
        config.setUseNearestServer(config.isUseNearestServer());
        config.setPushTestCipher(config.isPushTestCipher());
        config.setShowDescriptions(config.isShowDescriptions());
        config.setPushDebugInNotificationBar(config.isPushDebugInNotificationBar());
        config.setUseNsSecureConnect(config.isUseNsSecureConnect());
        config.setKeyQaMode(config.isKeyQaMode());
        config.setDevBuild(config.isDevBuild());
        config.setPushExtendedLog(config.isPushExtendedLog());
        config.setExtendedLog(config.isExtendedLog());
        config.setRestapiUseNightly(config.isRestapiUseNightly());
        String osApiVersion = config.getOsApiVersion();
        // An empty stored version is replaced by the configured default before the preferences
        // read it.
        config.setOsApiVersion(StringHelper.isNotEmpty(osApiVersion) ? osApiVersion : ConfigHolder.getInstance().getDefaultOsApiVersion());

        addPreferencesFromResource(R.xml.login_options);

        // Binding is tried only when not in tablet mode. Any failure sets tabletMode, so later
        // screens skip the attempt.
        if (!BaseUIUtil.tabletMode) {
            try {
                DebugMenuActions.bindDebugKey(findPreference("INVOKE_DEBUG_KEY"), getActivity());
            } catch (Exception e) {
                BaseUIUtil.tabletMode = true;
                CommonUtils2.logErrorWithCause("PrivateHotKeyManager access error: " + e, e);
            }
        }

        boolean allowed = PushRegistrationManager.isPushAllowed();
        setPreferenceVisible("IB_PUSH_SECTION", allowed);
        // The cast requires this key to be an EditTextPreference in the resource. Its summary
        // starts from the stored push farm and follows each new value.
        EditTextPreference editTextPreference = (EditTextPreference) findPreference("IB_PUSH_SERVICE_FARM");
        editTextPreference.setVisible(allowed);
        editTextPreference.setSummary(config.getPushServiceFarm());

        editTextPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // Returning true lets every value be stored. A null value leaves the summary as it
                // was.
                if (newValue != null) {
                    preference.setSummary(newValue.toString());
                }
                return true;
            }
        });

        setPreferenceVisible("IB_PUSH_TEST_CIPHER", allowed);
        setPreferenceVisible("IB_PUSH_DEBUG_IN_NOTIFICATION_BAR", allowed);
        setPreferenceVisible("IB_PUSH_EXTENDED_LOG", allowed);

        // The nearest-server option is offered only in a demo session, and secure connect only in
        // the demo app.
        setPreferenceVisible("USE_NEAREST_SERVER", BaseClient.isDemoSession());

        setPreferenceVisible("USE_NS_SECURE_CONNECT", BaseClient.isAppDemo());

        Preference enableTelemetryPreference = findPreference("ENABLE_TELEMETRY");
        // The instanceof check also covers a missing preference. The checkbox starts from the
        // sink, and each Boolean change is pushed back to it.
        if (enableTelemetryPreference instanceof CheckBoxPreference) {
            ((CheckBoxPreference) enableTelemetryPreference).setChecked(Control.getInstance().getParametersSink().isTelemetryEnabled());
            enableTelemetryPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (newValue instanceof Boolean) {
                        Control.getInstance().getParametersSink().setTelemetryEnabled((Boolean) newValue);
                    }
                    return true;
                }
            });
        }

        boolean isKeyPlatformApp = AppPlatformInfo.isWhiteLabelEnabled();
        if (isKeyPlatformApp) {
            // In white-label mode the QA and recovery titles get their token replaced. Otherwise
            // the section and both entries are removed from the screen.
            setFormattedTitleByKey("IB_KEY_QA_MODE", "${keyApp}");

            Preference enableUserPref = findPreference("IB_KEY_RECOVERY");
            t_setFormattedTitle(enableUserPref, "${keyApp}");
            enableUserPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    // The options activity is finished before the recovery screen starts, so
                    // returning from recovery does not land here.
                    getActivity().finish();
                    LorvaViaRecoveryActivity.start(preference.getContext(), false);
                    return true;
                }
            });
        } else {
            hidePreference("IB_KEY_SECTION");
            hidePreference("IB_KEY_QA_MODE");
            hidePreference("IB_KEY_RECOVERY");
        }

        Preference devBuildPreference = findPreference("DEV_BUILD");
        if (devBuildPreference != null) {
            devBuildPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // Returning false rejects every change, so the dev build flag cannot be
                    // toggled from this screen, only shown.
                    Toast.makeText(getActivity(), "This option changed by the secret key", Toast.LENGTH_LONG).show();
                    return false;
                }
            });
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Saving on stop persists changes made here. The refresh makes the title descriptions used
        // by the preference rows current again.
        BaseTwsPlatform.saveSettings();
        TitleDescriptions.refresh();
    }
}
