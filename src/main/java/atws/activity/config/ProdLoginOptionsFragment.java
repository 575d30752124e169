/*
 * Production login options: binds the preference screen to the config storage file and validates
 * the farm connection string before it is stored. A valid changed farm schedules an app restart
 * 300 ms later; an invalid one shows a toast and is rejected. The OAuth, bank environment and
 * region selector entries are hidden. A dialog listener restarts the app on the positive button,
 * or flips the OAuth checkbox back on negative or cancel, and is reattached to an existing dialog
 * after the view is created.
 */
package atws.activity.config;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.DropDownPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.Preference;
import androidx.preference.TwoStatePreference;

import l10n.L10n;
import text.StringHelper;
import atws.app.R;
import atws.shared.app.AppRestarter;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlsProcessor;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.AlertDialogFragment;

import java.util.regex.Pattern;

public class ProdLoginOptionsFragment extends BasePreferenceFragment {

    public static final Pattern serverPattern;

    static {
        serverPattern = Pattern.compile("^[a-zA-Z0-9-]+(@[a-zA-Z0-9-]+(\\.[a-zA-Z0-9-.]+)*(:[0-9]{1,5})?)?$");
    }

    /**
     * Kept as a field so onViewCreated can attach it to a dialog found by tag.
     */
    public final AlertDialogFragment.AlertDialogListener dialogListener = new AlertDialogFragment.AlertDialogListener() {
        @Override
        public void onDialogDismissed(int aRequestCode, DialogInterface aDialog) {
        }

        @Override
        public void onDialogCancelled(int aRequestCode, DialogInterface aDialog) {
            toggleOAuthCheckbox();
        }

        @Override
        public void onDialogButtonClicked(int aRequestCode, DialogInterface aDialog, int aWhich) {
            // Positive restarts the app; negative reverts the checkbox; any other button is only
            // logged.
            switch (aWhich) {
                case DialogInterface.BUTTON_POSITIVE:
                    AppRestarter.restart(true);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    toggleOAuthCheckbox();
                    break;
                default:
                    logger().err("non supported: " + aWhich);
                    break;
            }
        }

        // Inverts the current OAuth checkbox state. Does nothing if the preference is missing or
        // not two-state.
        private void toggleOAuthCheckbox() {
            Preference oauthLogin = findPreference("OAUTH_LOGIN");
            if (oauthLogin instanceof TwoStatePreference) {
                TwoStatePreference checkboxAuth = (TwoStatePreference) oauthLogin;
                checkboxAuth.setChecked(!checkboxAuth.isChecked());
            }
        }
    };

    @Override
    public void onCreatePreferences(Bundle aSavedInstanceState, String aRootKey) {

        final ConfigStorage config = ConfigStorage.instance;
        // the options are the connection settings that ConfigStorage holds and the login reads
        getPreferenceManager().setSharedPreferencesName(config.getName());

        // initialize with current config params
        config.setChartUserStudiesConfig(config.getChartUserStudiesConfig());
        config.setBankEnvironment(config.getBankEnvironment());
        config.setShowRegionSelector(config.isShowRegionSelector());

        addPreferencesFromResource(R.xml.login_options_prod);

        setPreferenceTitle("BUILD_ID", L10n.getString(R.string.IB_VERSION, "${companyName}"));

        Preference preference = findPreference("FARM");
        if (preference != null) {
            // Returning false from this listener keeps the typed value from being stored.
            preference.setOnPreferenceChangeListener((pref, newValue) -> validateFarmValue(pref, newValue));
        }

        Preference preferenceOauth = findPreference("OAUTH_LOGIN");
        if (preferenceOauth != null) {
            preferenceOauth.setVisible(false);
        }

        DropDownPreference bankEnv = findPreference("HSBC_ENVIRONMENT");
        if (bankEnv != null) {
            bankEnv.setVisible(false);
            // The summary always shows the stored bank environment, whatever the drop-down holds.
            bankEnv.setSummaryProvider(aPreference -> provideBankEnvironmentSummary(aPreference));
        }
        setPreferenceVisible("HSBC_SHOW_REGION_SELECTOR", false);
    }

    /**
     * True only for a bare name containing a dash, such as "ab-1". Anything with @ already names a
     * host.
     */
    public final boolean isDashedHost(final String host) {
        return host.contains("-") && !host.contains("@");
    }

    public static CharSequence provideBankEnvironmentSummary(Preference aPreference) {
        return ConfigStorage.instance.getBankEnvironment();
    }

    public final boolean validateFarmValue(Preference aPreference, Object aNewValue) {
        String oldFarm = ConfigStorage.instance.getFarm();
        String newFarm = (String) aNewValue;
        // Empty values skip validation and are accepted without a restart.
        if (StringHelper.isNotEmpty(newFarm)) {
            if (serverPattern.matcher(newFarm).matches()) {
                // A dashed bare name gets a fixed host and port appended and is stored through
                // setText. Returning false then stops the raw value from overwriting it, so "ab-1"
                // is saved as "ab-1" plus that suffix.
                if (isDashedHost(newFarm)) {
                    newFarm = newFarm + "@server.example:4000";
                    ((EditTextPreference) aPreference).setText(newFarm);
                    restartIfFarmChanged(oldFarm, newFarm);
                    return false;
                } else {
                    restartIfFarmChanged(oldFarm, newFarm);
                }
            } else {
                // A value failing the pattern is rejected and the stored farm stays unchanged.
                Toast.makeText(getContext(), "Wrong connection string", Toast.LENGTH_LONG).show();
                return false;
            }
        }
        return true;
    }

    public final void restartIfFarmChanged(String oldFarm, String newFarm) {
        // No restart when the value is unchanged. The 300 ms delay runs the restart after this
        // listener has returned.
        if (!StringHelper.isEqual(oldFarm, newFarm)) {
            BaseTwsPlatform.postDelayed(() -> restartApplication(), 300L);
        }
    }

    @Override
    public void onViewCreated(View aView, Bundle aSavedInstanceState) {
        super.onViewCreated(aView, aSavedInstanceState);
        // restore callback
        Fragment fragment = getParentFragmentManager().findFragmentByTag("restartAppFragmentTag");
        // A dialog found under the tag gets this fragment's listener set again, so its buttons act
        // on the current instance.
        if (fragment instanceof AlertDialogFragment) {
            AlertDialogFragment dialog = (AlertDialogFragment) fragment;
            dialog.setListener(dialogListener);
        }
    }

    public static void restartApplication() {
        MiscUrlsProcessor.checkConmanSslWithSignUp(null, true, null);
    }

    @Override
    public String getSubscriptionName() {
        return "ProdLoginOptionsFragment";
    }
}
