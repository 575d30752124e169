/*
 * Debug-menu action that starts the account-recovery chain: it posts a CheckEligibilityTask to the
 * worker thread with the invoking activity, and shows a short toast at once, before any answer
 * arrives.
 */
package atws.activity.base;

import android.app.Activity;
import android.widget.Toast;

import atws.shared.app.WorkerSubsystem;

public class RecoveryStarter implements DebugMenuActions.ActivityAction {
    public final DebugMenuActions debugMenuActions;

    public RecoveryStarter(DebugMenuActions debugMenuActions) {
        this.debugMenuActions = debugMenuActions;
    }

    @Override
    public void onInvoke(Activity activity) {
        WorkerSubsystem.getInstance().post(new CheckEligibilityTask(this, activity));
        Toast.makeText(activity, "recover started", Toast.LENGTH_SHORT).show();
    }
}
