/*
 * Activity that shows the challenge screen by creating a LorvaViaChallengeHostFragment from its
 * launching intent. Its overflow menu offers help, which forwards to the host's controller, a
 * theme picker and a problem report. The theme picker is a managed dialog keyed by
 * THEME_DIALOG_ID. Choosing an entry stores the mode, reapplies the theme preference and recreates
 * the activity so the new theme takes effect. getThemeResId picks a light or dark style with a
 * transparent title unless the app type is impact.
 */
package atws.activity.lorvavia.challenge;

import app.settings.AppConfigLogic;

import resources.StringResources;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.res.Resources;

import androidx.appcompat.app.AlertDialog;

import app.lorvavia2.LorvaViaBaseActivity;

import atws.app.R;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.log.Uploader;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.ThemeUtils;
import atws.shared.util.ThemeMode;

import control.AppType;

import java.util.ArrayList;
import java.util.List;

public class LorvaViaChallengeActivity extends LorvaViaBaseActivity {

    private static final String SUBSCRIPTION_NAME = "LorvaViaChallengeActivity";
    private static final int THEME_DIALOG_ID = 133;

    @Override
    public LorvaViaChallengeHostFragment createHostFragment() {
        // The whole launching intent is handed to the fragment, which reads its action, data and
        // extras to choose how the controller is configured.
        LorvaViaChallengeHostFragment hostFragment = new LorvaViaChallengeHostFragment();
        // pass arguments
        hostFragment.setArguments(LorvaViaChallengeHostFragment.createArguments(getIntent()));
        return hostFragment;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_notitle_nofyi_back_3dot;
    }

    private void showThemeDialog() {
        showDialog(THEME_DIALOG_ID);
    }

    @Override
    public List<PageConfigContext> getMenuItems() {
        List<PageConfigContext> items = new ArrayList<>();
        items.add(new PageConfigContext(StringResources.getString(R.string.LORVAVIA_HELP), PageConfigContext.PageConfigType.ACTION, this::sendDiagnostics, null, null));
        items.add(new PageConfigContext(StringResources.getString(R.string.THEME), PageConfigContext.PageConfigType.ACTION, this::showThemeDialog, null, null));
        // Only this entry sets the last PageConfigContext argument, to "UploadDiagnostics"; the
        // other two pass null.
        items.add(new PageConfigContext(StringResources.getString(R.string.REPORT_PROBLEM), PageConfigContext.PageConfigType.ACTION, this::reportProblem, null, "UploadDiagnostics"));
        return items;
    }

    private void reportProblem() {
        Uploader.startReport(this, false, Uploader.LogType.USER);
    }

    private void sendDiagnostics() {
        // The host fragment can be null before it is created. The cast holds because
        // createHostFragment always builds an LorvaViaChallengeHostFragment.
        LorvaViaChallengeHostFragment fragment = (LorvaViaChallengeHostFragment) getHostFragment();
        LorvaViaChallengeController controller = fragment != null ? fragment.getController() : null;
        if (controller != null) {
            controller.onHelpClicked();
        }
    }

    @SuppressWarnings("deprecation")
    @Override
    public Dialog onCreateDialog(int id) {
        if (id == THEME_DIALOG_ID) {
            final List<ThemeMode> appearanceModes = ThemeMode.getEntries();
            // Labels are built in ThemeMode.getEntries order, so a list position maps straight
            // back to a mode. If the stored mode is not among the entries, activeThemeIndex stays
            // 0 and the first entry is preselected. For entries [A, B, C] with B stored, index 1
            // is checked.
            String[] themeModes = new String[appearanceModes.size()];

            ThemeMode activeAppearanceMode = ConfigStorage.INSTANCE.getThemeMode();
            int activeThemeIndex = 0;
            int index = 0;

            final Resources resources = getResources();
            for (ThemeMode entryMode : appearanceModes) {
                if (entryMode == activeAppearanceMode) {
                    activeThemeIndex = index;
                }
                themeModes[index++] = entryMode.getLabel(resources);
            }

            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.THEME).
                    setSingleChoiceItems(themeModes, activeThemeIndex, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is a position in the list shown, so this holds only while
                            // getEntries keeps the order used to build the labels.
                            ConfigStorage.INSTANCE.setThemeMode(ThemeMode.getEntries().get(which));
                            AppConfigLogic.setupThemePreference(LorvaViaChallengeActivity.this);
                            dialog.dismiss();
                            // recreate rebuilds the activity so that getThemeResId is read again
                            // with the new mode.
                            recreate();
                        }
                    });

            return builder.create();
        }

        return super.onCreateDialog(id);
    }

    @Override
    public int getThemeResId() {
        if (AppType.impact()) {
            return super.getThemeResId();
        } else {
            return ThemeUtils.isDarkTheme(this) ? R.style.TwsDarkTheme_TransparentWindowTitle : R.style.TwsLightTheme_TransparentWindowTitle;
        }
    }

    @Override
    public String getSubscriptionName() {
        return SUBSCRIPTION_NAME;
    }
}
