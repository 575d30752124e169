/*
 * Keeps one lazily created manager with an enabled flag and lets the user start one of the named
 * scenarios. The picker plays the only scenario directly or shows a list dialog and passes the
 * tapped index to playScenario. As shown, playScenario only logs an error message.
 */
package app.mellevo;

import android.app.Activity;
import android.content.DialogInterface;
import android.widget.Toast;

import atws.shared.util.BaseUIUtil;

import utils.CommonUtils2;

public class MelleVoManager {
    public static final String[] scenarios = {"Portfolio", "Quotes"};
    public static MelleVoManager instance = null;
    public boolean enabled = false;

    public static MelleVoManager getInstance() {
        // The first call creates the instance, and later calls return that same object.
        if (instance == null) {
            instance = new MelleVoManager();
        }
        return instance;
    }

    public static void showScenarioPicker(final Activity activity) {
        // With a single entry, index 0 is played without a dialog; the two entries here always
        // take the dialog path.
        if (scenarios.length == 1) {
            getInstance().playScenario(0, activity);
        } else {
            BaseUIUtil.createAlertDialogBuilder(activity).setTitle("Select scenario to play").setItems(scenarios, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // which is the index into scenarios.
                    Toast.makeText(activity, "MelleVo started. type=" + which, Toast.LENGTH_SHORT).show();
                    MelleVoManager.getInstance().playScenario(which, activity);
                }
            }).create().show();
        }
    }

    public void playScenario(int id, Activity context) {
        CommonUtils2.logError("MelleVo disabled during nav menu ");
    }

    public static boolean isEnabled() {
        return getInstance().enabled;
    }

    /**
     * Only this method writes the flag in this class, so nothing here ever turns it on.
     */
    public static void disable() {
        getInstance().enabled = false;
    }
}
