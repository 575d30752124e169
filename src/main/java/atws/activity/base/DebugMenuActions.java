/*
 * Holds the private hot key menu as the process-wide key handler and opens it from three triggers:
 * repeated hot key characters passed to handleKey, repeated taps on toolbar titles, and a
 * preference click. Each trigger ends in showMenu, which lists the entries built once by
 * addHotkeys in the constructor; a pick goes through runHotkey, which confirms first or invokes
 * right away. The nested dialog classes give entries a one-line text prompt or a list pick, and
 * showMessage reports results as a toast from any thread. requireInstance creates and installs the
 * handler on demand, so callers need not call initialize first.
 */
package atws.activity.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.preference.Preference;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import app.sso.SsoAuthenticator;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.TwsToolbar;

import utils.CommonUtils2;
import utils.ThresholdCounter;

/**
 * The private hot key menu: a list of named debug actions that testers open by tapping a title
 * five times within two seconds, by typing the hot key character five times in a web page, or from
 * the login options. Each entry is a {@link HotkeyAction}; an entry asks for confirmation first
 * when it is flagged so.
 */
public class DebugMenuActions extends KeyActionHandler {

    /** Typing this character five times within two seconds opens the menu. */
    public static final char HOTKEY_CHAR = '#';
    /**
     * Passed as the hit count to every ThresholdCounter in this class, for both typed keys and
     * title taps.
     */
    public static final int HOTKEY_CLICKS = 5;
    /**
     * The window in milliseconds given to every ThresholdCounter here, next to HOTKEY_CLICKS.
     */
    public static final long HOTKEY_WINDOW_MS = 2000;

    /**
     * A debug action that runs on the activity that shows the menu.
     */
    public interface ActivityAction {
        /**
         * Gets the activity that shows the menu, so the action can open dialogs or toasts on it.
         */
        void onInvoke(Activity activity);
    }

    /**
     * Asks for one line of text and hands it to {@link #onInputConfirmed(String)} on OK. The dialog
     * shows itself when created.
     */
    public abstract static class InputDialog {
        /**
         * Public so that a subclass can read or change the field beyond the text passed to
         * onInputConfirmed.
         */
        public final EditText input;
        public final AlertDialog dialog;

        public InputDialog(Context context, String title) {
            // The shorter constructors pass null for the default value and hint, so the field
            // starts empty and unhinted.
            this(context, title, null, null);
        }

        public InputDialog(Context context, String title, String defaultValue) {
            this(context, title, defaultValue, null);
        }

        public InputDialog(Context context, String title, String defaultValue, String hint) {
            input = new EditText(context);
            input.setInputType(InputType.TYPE_CLASS_TEXT);
            input.setSingleLine(true);
            if (defaultValue != null) {
                input.setText(defaultValue);
                // Puts the cursor after the default text, so typing appends to it instead of
                // inserting at the start.
                input.setSelection(defaultValue.length());
            }
            if (hint != null) {
                input.setHint(hint);
            }
            // The OK listener reads the field when it is pressed, not when the dialog is built;
            // Cancel has no listener and only closes the dialog.
            dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setView(input)
                    .setPositiveButton(android.R.string.ok, (d, which) -> onInputConfirmed(input.getText().toString()))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            // Shown from inside the constructor; onInputConfirmed still runs only on a later OK
            // press, after construction has finished.
            dialog.show();
        }

        public abstract void onInputConfirmed(String value);
    }

    /**
     * Lets the user pick one of the given items; the pick goes to {@link #onItemPicked(String)}.
     * The dialog shows itself when created.
     */
    public abstract class ItemPickerDialog {
        public final AlertDialog dialog;

        /**
         * An inner, non-static class, so it is created through a DebugMenuActions instance.
         */
        public ItemPickerDialog(Context context, String title, String[] items) {
            dialog = new AlertDialog.Builder(context)
                    .setTitle(title)
                    .setItems(items, (d, which) -> onItemPicked(items[which]))
                    .setNegativeButton(android.R.string.cancel, null)
                    .create();
            dialog.show();
        }

        public abstract void onItemPicked(String item);
    }

    /**
     * The order of insertion in addHotkeys is the order of rows in the menu.
     */
    public final List<HotkeyAction> hotkeys = new ArrayList<>();
    /**
     * One counter for all typed keys; its callback is set on each key in handleKey, so it is
     * created with null here.
     */
    public final ThresholdCounter keyCounter;

    public DebugMenuActions() {
        keyCounter = new ThresholdCounter(HOTKEY_CLICKS, null, HOTKEY_WINDOW_MS);
        // Runs once per instance, so each instance holds its own list of entries.
        addHotkeys();
    }

    /**
     * Installs the menu as the process-wide key handler.
     */
    public static void initialize() {
        DebugMenuActions actions = new DebugMenuActions();
        // Installs the new object as the shared handler that KeyActionHandler.getInstance returns
        // and requireInstance checks.
        actions.setInstance(actions);
    }

    public static DebugMenuActions requireInstance() {
        KeyActionHandler handler = KeyActionHandler.getInstance();
        // Also covers a shared handler of another KeyActionHandler type: it is replaced by a new
        // menu handler, so the cast below cannot fail.
        if (!(handler instanceof DebugMenuActions)) {
            initialize();
            handler = KeyActionHandler.getInstance();
        }
        return (DebugMenuActions) handler;
    }

    public void addHotkeys() {
        // Receives this handler, unlike the shared actions added further down.
        hotkeys.add(new HotkeyAction("Recover account", new RecoveryStarter(this)));
        hotkeys.add(new HotkeyAction("Reset password", new PasswordResetMenuItem(this)));
        hotkeys.add(new HotkeyAction("Reset second factor", new SecondFactorMenuItem(this)));
        // Each lambda builds a new dialog object per invocation, so values such as the stored
        // simulated ADID are read when the entry runs, not when the menu is built.
        hotkeys.add(new HotkeyAction("Simulate ADID",
                activity -> new AdidSimulationAction(this, activity, "Simulated ADID", ConfigStorage.instance.getSimulatedAdid(), "empty clears", activity)));
        hotkeys.add(new HotkeyAction("Simulate MCC",
                activity -> new MccSimulationAction(this, activity, "Mobile Country Code, e.g. \"us\"", activity)));
        hotkeys.add(new HotkeyAction("Simulate SSO base URL",
                activity -> new SsoBaseUrlAction(this, activity, "SSO base URL", ConfigStorage.instance.getSimulateSsoBaseUrl(), activity)));
        // The current timeout is shown in whole minutes; toMinutes truncates, so 90000 ms appears
        // as 1.
        hotkeys.add(new HotkeyAction("Web app SSO expiration",
                activity -> new WebAppSsoTimeoutAction(this, activity, "WEB_APP_ACTION SSO expiration, minutes",
                        String.valueOf(TimeUnit.MILLISECONDS.toMinutes(SsoAuthenticator.cacheTimeoutMs)), "minutes", activity)));
        hotkeys.add(new HotkeyAction("Account threshold",
                activity -> new ThresholdAction(this, activity, "Threshold", null, "integer", activity)));
        hotkeys.add(new HotkeyAction("Open link in the app",
                activity -> new OpenLinkAction(this, activity, "Link", null, activity)));
        hotkeys.add(new HotkeyAction("Open link externally",
                activity -> new HotkeyLinkAction(this, activity, "Link", activity)));
        hotkeys.add(new HotkeyAction("Simulate login redirect",
                activity -> new SimulatedRedirectAction(this, activity, "Redirect to", null, "host:port", activity)));
        hotkeys.add(new HotkeyAction("Report test exception", true,
                activity -> new ExceptionTestAction(this, activity, "Exception context", null)));
        hotkeys.add(new HotkeyAction("Open QR code link",
                activity -> new QrCodeDialog(this, activity, "QR code query", null, activity)));
        // From here on, entries reuse action objects held in static fields of other classes,
        // shared by every menu instance instead of created per run.
        hotkeys.add(new HotkeyAction("CQE link override", DebugActions.linkOverrideAction));
        hotkeys.add(new HotkeyAction("Force portal message", DebugActions.forcePortalMessageAction));
        hotkeys.add(new HotkeyAction("Reset login messages time", DebugActions.loginMessagesResetAction));
        hotkeys.add(new HotkeyAction("Force pending tasks", DebugActions.pendingTasksForceAction));
        hotkeys.add(new HotkeyAction("Reset pending portal tasks time", DebugActions.pendingPortalResetAction));
        hotkeys.add(new HotkeyAction("CQE result simulation", DebugActions.resultSimulationAction));
        hotkeys.add(new HotkeyAction("CQE mocks", DebugActions.useMocksAction));
        hotkeys.add(new HotkeyAction("CQE cache time 30 s", DebugActions.cqeCacheTimeAction));
        hotkeys.add(new HotkeyAction("Liquidation explanation", DebugActions.liquidationAction));
        hotkeys.add(new HotkeyAction("Order submit interceptor", DebugActions.interceptorAction));
        hotkeys.add(new HotkeyAction("Web app CQE invalidate simulation", DebugActions.webappSimulationAction));
        hotkeys.add(new HotkeyAction("ForecastTrader environment", DebugMenuActions2.forecastSwitchAction));
        hotkeys.add(new HotkeyAction("Native ForecastTrader", DebugMenuActions2.toggleNativeForecastTraderAction));
        hotkeys.add(new HotkeyAction("Event contract market data", DebugMenuActions2.toggleEventMarketDataAction));
        hotkeys.add(new HotkeyAction("Representative contract response", DebugMenuActions2.toggleRepContractResponseAction));
        hotkeys.add(new HotkeyAction("Representative contract error", DebugMenuActions2.toggleRepContractErrorAction));
        hotkeys.add(new HotkeyAction("Missing conidex simulation", DebugMenuActions2.missingConidexSimulationAction));
        hotkeys.add(new HotkeyAction("Reset forecast banner", DebugMenuActions2.forecastBannerResetAction));
        hotkeys.add(new HotkeyAction("Trade push advertisement", PresetDebugActions.firstStatusAction));
        hotkeys.add(new HotkeyAction("In-app trade push (paper)", PresetDebugActions.secondStatusAction));
        hotkeys.add(new HotkeyAction("Reset MTA push banner", PresetDebugActions.mtaBannerResetAction));
        hotkeys.add(new HotkeyAction("Reset post trade push sheet", PresetDebugActions.postTradeSheetResetAction));
        hotkeys.add(new HotkeyAction("Reset impact push sheet", PresetDebugActions.impactSheetResetAction));
        hotkeys.add(new HotkeyAction("Fail watchlist list request", FailureHotkeys.wlListHotkey));
        hotkeys.add(new HotkeyAction("Fail watchlist remove request", FailureHotkeys.wlRemoveHotkey));
        hotkeys.add(new HotkeyAction("Fail watchlist hide request", FailureHotkeys.wlHideHotkey));
        hotkeys.add(new HotkeyAction("Fail watchlist import request", FailureHotkeys.wlImportHotkey));
        hotkeys.add(new HotkeyAction("Fail order editor init", FailureHotkeys.editorInitHotkey));
    }

    /**
     * Returns the live list, not a copy, so changes by a caller show up in the menu.
     */
    public List<HotkeyAction> getHotkeys() {
        return hotkeys;
    }

    @Override
    public void handleKey(char key, Activity activity) {
        // Any other character is ignored and does not count toward the threshold.
        if (key != HOTKEY_CHAR) {
            return;
        }
        // Replaced on every key, so when the threshold is reached the menu opens on the activity
        // that got the last key.
        keyCounter.callback = () -> showMenu(activity);
        keyCounter.recordHit();
    }

    /**
     * Shows the list of hot keys; the chosen one runs, after a confirmation when it asks for one.
     */
    public void showMenu(Activity activity) {
        // The array matches the list by index, which lets the row listener map which back to an
        // entry.
        String[] names = new String[hotkeys.size()];
        for (int i = 0; i < names.length; i++) {
            HotkeyAction hotkey = hotkeys.get(i);
            // An entry with a detail gets it in parentheses, for example a name "CQE mocks" with
            // detail "on" reads "CQE mocks (on)".
            names[i] = hotkey.getDetail() != null ? hotkey.getName() + " (" + hotkey.getDetail() + ")" : hotkey.getName();
        }
        new AlertDialog.Builder(activity)
                .setTitle("Private hot keys")
                .setItems(names, (dialog, which) -> runHotkey(activity, hotkeys.get(which)))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    /**
     * Static so that a caller holding a HotkeyAction can run it with the same confirmation rule
     * without a menu instance.
     */
    public static void runHotkey(Activity activity, HotkeyAction hotkey) {
        if (hotkey.isConfirm()) {
            new AlertDialog.Builder(activity)
                    .setTitle(hotkey.getName())
                    .setMessage("Run \"" + hotkey.getName() + "\"?")
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> hotkey.invoke(activity))
                    .setNegativeButton(android.R.string.cancel, null)
                    .show();
        } else {
            hotkey.invoke(activity);
        }
    }

    public static void promptDebugHotkey(Activity activity) {
        // Goes through requireInstance, so the menu works even if initialize was never called.
        requireInstance().showMenu(activity);
    }

    /**
     * The login options' preference opens the menu.
     */
    public static void bindDebugKey(Preference preference, Activity activity) {
        // Returning true tells the preference framework that the click was handled.
        preference.setOnPreferenceClickListener(p -> {
            promptDebugHotkey(activity);
            return true;
        });
    }

    /**
     * Once the activity is laid out, five taps on a toolbar title within two seconds open the menu.
     */
    public static void attachDelayedClickListener(BaseActivity activity) {
        // Posted to the decor view's queue so it runs after the current setup pass, when the
        // toolbars and their title views exist.
        activity.getWindow().getDecorView().post(() -> {
            for (TwsToolbar toolbar : activity.getToolbars()) {
                View titleView = toolbar.getTitleView();
                // A title that already has a click listener keeps it; the tap counter is only
                // added where nothing else handles clicks.
                if (titleView != null && !titleView.hasOnClickListeners()) {
                    // Each title has its own counter, so taps spread over different toolbars do
                    // not add up to the threshold.
                    ThresholdCounter counter = new ThresholdCounter(HOTKEY_CLICKS, () -> promptDebugHotkey(activity), HOTKEY_WINDOW_MS);
                    titleView.setOnClickListener(v -> counter.recordHit());
                }
            }
        });
    }

    /**
     * Shows the outcome of a debug action; may be called from any thread.
     */
    public static void showMessage(DebugMenuActions actions, Activity activity, String message, int duration) {
        // Logged first, so the outcome is recorded even when the toast is not seen.
        CommonUtils2.logWithFlag("Private hot key: " + message, true);
        // Toasts must be made on the UI thread; runOnUiThread runs the toast at once when already
        // there and posts it otherwise.
        activity.runOnUiThread(() -> Toast.makeText(activity, message, duration).show());
    }
}
