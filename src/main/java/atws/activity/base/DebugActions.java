/*
 * Debug-menu actions that mostly flip static simulation flags in the CQE, SSO and connection
 * layers, or reset persisted timestamps, then confirm the new state with a short Toast. Each
 * public ActivityAction field wraps one static method so the debug menu can call it with the
 * current Activity. The state these methods change is static and process-wide, so a change made
 * from one screen stays in effect on others until it is flipped back or the process ends. Actions
 * that touch PersistentSettings need a logged-in user and otherwise only show a hint.
 */
package atws.activity.base;

import app.http2.CqeCache;
import app.http2.CqeManager;
import app.http2.CqeResult;

import resources.StringResources;

import app.dialog3.MessageDialog2;

import android.app.Activity;
import android.widget.Toast;

import atws.app.R;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.Control;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.SimulationFlag;

public abstract class DebugActions {

    /**
     * Each field just forwards its Activity to the matching static method below.
     */
    public static DebugMenuActions.ActivityAction forcePortalMessageAction = activity -> cycleForcePortalMessage(activity);
    public static DebugMenuActions.ActivityAction loginMessagesResetAction = activity -> resetLoginMessagesTime(activity);
    public static DebugMenuActions.ActivityAction pendingTasksForceAction = activity -> forcePendingTasksResponse(activity);
    public static DebugMenuActions.ActivityAction linkOverrideAction = activity -> showCqeLinkOverrideDialog(activity);
    public static DebugMenuActions.ActivityAction resultSimulationAction = activity -> toggleResultSimulation(activity);
    public static DebugMenuActions.ActivityAction useMocksAction = activity -> cycleUseMocks(activity);
    public static DebugMenuActions.ActivityAction liquidationAction = activity -> showLiquidationExplanation(activity);
    public static DebugMenuActions.ActivityAction interceptorAction = activity -> addOrderSubmitInterceptor(activity);
    public static DebugMenuActions.ActivityAction cqeCacheTimeAction = activity -> setCqeCacheTimeToThirtySeconds(activity);
    public static DebugMenuActions.ActivityAction pendingPortalResetAction = activity -> resetPendingPortalTasksTime(activity);
    public static DebugMenuActions.ActivityAction webappSimulationAction = activity -> toggleR2cqeInvalidateSimulation(activity);

    public static void cycleForcePortalMessage(Activity activity) {
        SimulationFlag toggle = CqeManager.forcePortalMessageFlag;
        // cycleState steps the flag to its next state rather than doing a plain on/off flip, and
        // the Toast shows the resulting state via toString.
        toggle.cycleState();
        Toast.makeText(activity, toggle.toString(), Toast.LENGTH_SHORT).show();
    }

    public static void resetLoginMessagesTime(Activity activity) {
        PersistentSettings persistentSettings = UserPersistentStorage.currentSettings();
        if (persistentSettings != null) {
            // Writes -1 as the last-shown time; currentSettings returns null before login, which
            // leads to the else branch.
            persistentSettings.setLastLoginMessagesShownTime(-1L);
            Toast.makeText(activity, "Last shown login messages time has been reset", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Private hot key was not applied. Please login before", Toast.LENGTH_SHORT).show();
        }
    }

    public static void toggleR2cqeInvalidateSimulation(Activity activity) {
        AtomicBoolean simulationFlag = RestWebAppSsoParamsMgr.SSOTypeForWebApps.s_simulateR2CQEInvalidate;
        // Reads the flag and then writes its negation, so false becomes true and the Toast reports
        // ON; a second press restores OFF.
        simulationFlag.set(!simulationFlag.get());
        Toast.makeText(activity, String.format("Webapp CQE Invalidate Simulation is %s", simulationFlag.get() ? "ON" : "OFF"), Toast.LENGTH_SHORT).show();
    }

    public static void forcePendingTasksResponse(Activity activity) {
        final SimulationFlag flag = CqeManager.forcePortalTasksFlag;
        // The flag flips before the settings check, so it changes even when no user settings exist
        // and the failure Toast is shown.
        flag.toggle();
        PersistentSettings persistentSettings = UserPersistentStorage.currentSettings();
        if (persistentSettings != null) {
            // Clears the same last-success time that resetPendingPortalTasksTime clears, so one
            // press both toggles the forced response and resets that time.
            persistentSettings.setPendingPortalTasksLastSuccessTime(-1l);
            Toast.makeText(activity, "Force response with 3 pending tasks: " + flag, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Private hot key was not applied. Please login before", Toast.LENGTH_SHORT).show();
        }
    }

    public static void showCqeLinkOverrideDialog(Activity activity) {
        // The dialog is pre-filled with the current debugUrl, and LinkOverrideDialog stores the
        // confirmed text back into that static field.
        new LinkOverrideDialog(activity, "Enter CQE link override URL", CqeManager.debugUrl, activity);
    }

    public static void toggleResultSimulation(Activity activity) {
        CqeResult.simulationFlag.toggle();
        Toast.makeText(activity, CqeResult.simulationFlag.toString(), Toast.LENGTH_SHORT).show();
    }

    public static void cycleUseMocks(Activity activity) {
        SimulationFlag toggle = CqeManager.useMocksFlag;
        toggle.cycleState();
        Toast.makeText(activity, toggle.toString(), Toast.LENGTH_SHORT).show();
    }

    public static void showLiquidationExplanation(Activity activity) {
        try {
            // Builds a CqeResult from a fixed JSON literal holding an HTML list, so the
            // explanation dialog can be shown without a server response; a parse failure lands in
            // the catch below.
            CqeResult response = CqeResult.fromJson("{\"no_resolution\": true,\"text\": \"<ul><li><b>Trade Date</b></li><li>Trade Time</li></ul>\"}");

            MessageDialog2.createSimple(
                    activity,
                    StringResources.getString(R.string.LIQUIDATION_TRADE_DEFAULT_EXPLANATION),
                    response,
                    null).show();
        } catch (JSONException e) {
            e.printStackTrace();
            Toast.makeText(activity, "JSONException threw.", Toast.LENGTH_SHORT).show();
        }
    }

    public static void addOrderSubmitInterceptor(Activity activity) {
        // Adds a new OrderSubmitInterceptor on every press, and each one removes itself after
        // rewriting the first matching response.
        Control.getInstance().getConnection().getFixDispatcher().addInterceptor(new OrderSubmitInterceptor(activity));
        Toast.makeText(activity, "Added interceptor to Order Entry submit response", Toast.LENGTH_SHORT).show();
    }

    public static void setCqeCacheTimeToThirtySeconds(Activity activity) {
        // 30 seconds is 30000 ms; this overwrites the static cacheTtl for the whole process.
        CqeCache.cacheTtl = TimeUnit.SECONDS.toMillis(30);
        Toast.makeText(activity, "CQE service cache time was set into 30 sec", Toast.LENGTH_SHORT).show();
    }

    public static void resetPendingPortalTasksTime(Activity activity) {
        PersistentSettings persistentSettings = UserPersistentStorage.currentSettings();
        if (persistentSettings != null) {
            // Needs logged-in settings; unlike forcePendingTasksResponse, no simulation flag is
            // touched here.
            persistentSettings.setPendingPortalTasksLastSuccessTime(-1l);
            Toast.makeText(activity, "Last success time for CQE service pending_portal_tasks was reset", Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(activity, "Private hot key was not applied. Please login before", Toast.LENGTH_SHORT).show();
        }
    }
}
