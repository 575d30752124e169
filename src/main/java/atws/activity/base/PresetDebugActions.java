/*
 * Debug-menu actions for trade push promotion. Two of them cycle static AllowedFeatures simulation
 * flags and three reset a counter or shown flags in ConfigStorage, and each ends with a confirming
 * Toast. The fields wrap the static methods as ActivityActions so the debug menu can call them
 * with the current Activity.
 */
package atws.activity.base;

import android.app.Activity;
import android.widget.Toast;

import atws.shared.persistent.ConfigStorage;

import control.AllowedFeatures;

import utils.SimulationFlag;

public abstract class PresetDebugActions {

    public static DebugMenuActions.ActivityAction firstStatusAction = activity -> showFirstStatus(activity);
    public static DebugMenuActions.ActivityAction secondStatusAction = activity -> showSecondStatus(activity);
    public static DebugMenuActions.ActivityAction mtaBannerResetAction = activity -> resetMtaBanner(activity);
    public static DebugMenuActions.ActivityAction postTradeSheetResetAction = activity -> resetPostTradeSheet(activity);
    public static DebugMenuActions.ActivityAction impactSheetResetAction = activity -> resetImpactSheet(activity);

    public static void showFirstStatus(Activity activity) {
        SimulationFlag toggle = AllowedFeatures.tradePushAdvertisement;
        // This changes the flag rather than only showing it: cycleState advances the state and the
        // Toast prints the result.
        toggle.cycleState();
        Toast.makeText(activity, toggle.toString(), Toast.LENGTH_SHORT).show();
    }

    public static void showSecondStatus(Activity activity) {
        SimulationFlag toggle = AllowedFeatures.inAppTradePushPaper;
        toggle.cycleState();
        Toast.makeText(activity, toggle.toString(), Toast.LENGTH_SHORT).show();
    }

    public static void resetMtaBanner(Activity activity) {
        // Writes 0 to the shown count in the shared ConfigStorage instance; unlike the settings
        // resets in DebugActions, no login check is made.
        ConfigStorage.instance.setTradePushAdvOnMtaShownCnt(0);
        Toast.makeText(activity, "Push trade adv banner for MTA screen is reset", Toast.LENGTH_SHORT).show();
    }

    public static void resetPostTradeSheet(Activity activity) {
        // Clears the shown flag for the post-trade sheet; resetImpactSheet does the same for the
        // Impact sheet.
        ConfigStorage.instance.setPostTradePushSheetShown(false);
        Toast.makeText(activity, "Push trade bottom sheet on Post Trade screen is reset", Toast.LENGTH_SHORT).show();
    }

    public static void resetImpactSheet(Activity activity) {
        ConfigStorage.instance.setImpactPushSheetShown(false);
        Toast.makeText(activity, "Push trade bottom sheet on Impact/GT Trades screen is reset", Toast.LENGTH_SHORT).show();
    }
}
