/*
 * Helpers shared by the app's screens: they build page configuration menu entries, toggle privacy
 * mode, show messages, re-select ViewPager2 pages, and set view visibility, edit dialogs, intents,
 * the app bar and orientation. Menu helpers add a PageConfigContext only when the account's
 * permissions or a feature flag allow it, and each entry's runnable opens its screen when tapped.
 * The edit dialog built by createEditDialog routes its buttons, key presses, editor actions, show
 * and dismiss through the static onEdit* methods. These apply the validator and show or hide the
 * keyboard. Stored flags such as privacy mode and the legacy menu live in ConfigStorage.
 */
package atws.util;

import app.nav.AppFacade;
import app.logging.Logger;

import app.logging.StringUtils;

import app.nav.ActivityDialogs;

import app.dialog3.InfoDialog;

import resources.StringResources;

import account.Account;
import account.AccountFilter;

import account.AllocationTarget;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spannable;
import android.text.SpannableString;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import atws.activity.base.ActivityCollapser;
import atws.activity.base.BaseActivity;
import atws.activity.closeallpositions.CloseAllPositionsActivity;
import atws.activity.converter.CloseCurrenciesActivity;
import atws.activity.converter.ConverterActivity;
import atws.activity.image.StartupActivity;
import atws.activity.navmenu.DefaultNavMenu;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.PrivacyDisplayMode;
import atws.shared.ui.component.PrivacyModeTextView;
import atws.shared.util.ActivityStateUtils;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.InputValidator;

import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputLayout;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import utils.CommonUtils2;

public abstract class UiUtil extends BaseUIUtil {

    /**
     * Adds nothing unless FX conversion is allowed; the converter opens only when the entry is
     * tapped.
     */
    public static void addConvertCurrencyItem(final BaseActivity act, List<PageConfigContext> configMenuItems) {
        if (Control.getInstance().getAuthStore().isFxConversionAllowed()) {
            configMenuItems.add(new PageConfigContext(
                    StringResources.getString(R.string.CONVERT_CURRENCY),
                    PageConfigContext.PageConfigType.ACTION,
                    () -> openConverter(act),
                    null,
                    "Convert currency"));
        }
    }

    public static void addCloseCashItem(final BaseActivity act, List<PageConfigContext> configMenuItems, String acctType) {
        if (Control.getInstance().getAuthStore().isFxConversionAllowed()) {
            configMenuItems.add(new PageConfigContext(
                    StringResources.getString(R.string.CLOSE_CASH_POSITIONS),
                    PageConfigContext.PageConfigType.ACTION,
                    () -> openCloseCurrencies(act, acctType),
                    null,
                    "CloseCashPositions"));
        }
    }

    /**
     * The entry is added whenever close-all is enabled, but it is greyed out unless the selected
     * account has an allocation target that reports enabled. A missing account or target therefore
     * gives a disabled entry, not a missing one.
     */
    public static void addCloseAllPositionsItem(final BaseActivity activity,
                                                List<PageConfigContext> configMenuItems,
                                                boolean useShortTitle) {

        if (Control.getInstance().getAuthStore().isCloseAllEnabled()) {

            Account selectedAccount = Control.getInstance().getSelectedAccount();
            AllocationTarget accountTarget = selectedAccount != null ? selectedAccount.getAllocationTarget() : null;
            boolean isEnabled = (accountTarget != null ) && accountTarget.isEnabled();

            PageConfigContext item = new PageConfigContext(StringResources.getString(R.string.CLOSE_POSITIONS),
                    PageConfigContext.PageConfigType.ACTION,
                    () -> openCloseAllPositions(activity),
                    null, isEnabled, "CloseAllPositions");
            // useShortTitle only sets an icon; the title text is the same either way.
            if (useShortTitle) {
                item.setIconRes(R.drawable.ic_close_positions_unavailable);
            }

            configMenuItems.add(item);
        }
    }

    public static void openConverter(final BaseActivity activity) {
        ConverterActivity.start(activity, null);
    }

    public static void openCloseAllPositions(final BaseActivity activity) {
        CloseAllPositionsActivity.launch(activity);
    }

    public static void openCloseCurrencies(final BaseActivity activity, String acctType) {
        CloseCurrenciesActivity.start(activity, acctType);
    }

    public static void setLegacyMenuEnabled(boolean enabled) {
        // Other app types leave the stored flag, parameter sink and nav menu untouched.
        if (AppType.currentApp() == AppType.ATWS) {
            // Stored first, then pushed to the parameter sink, then the nav menu is rebuilt so it
            // reflects the new value.
            ConfigStorage.INSTANCE.putBoolean("SHOW_LEGACY_MENU", enabled);
            Control.getInstance().getParametersSink().setEnabled(enabled);
            DefaultNavMenu.INSTANCE.refreshMenu();
        }
    }

    /**
     * Adds nothing for a null provider or when the privacy-mode feature is not allowed. The
     * activity is fetched only when the switch or info icon is tapped.
     */
    public static void addPrivacyModeItem(ActivityProvider activity,
                                          List<PageConfigContext> configMenuItems,
                                          Logger s_log) {
        if (activity == null) {
            return;
        }

        if (!AllowedFeatures.PRIVACY_MODE.isAllowed(true)) {
            return;
        }

        Runnable switchListener = () -> togglePrivacyMode(activity, s_log);
        Runnable infoClickListener = () -> showPrivacyModeTooltip(activity, s_log);
        // The switch's initial state is the stored privacy flag read at the moment the menu is
        // built.
        configMenuItems.add(new PageConfigContext(
                StringResources.getString(R.string.PRIVACY_MODE),
                PageConfigContext.PageConfigType.SWITCH,
                switchListener, ConfigStorage.INSTANCE.isPrivacyModeEnabled(), true, "PrivacyMode",
                infoClickListener, R.drawable.design_password_eye
        ));
    }


    public static void togglePrivacyMode(ActivityProvider activity,
                                         Logger s_log) {
        BaseActivity baseActivity = activity.getActivity();
        if (baseActivity != null) {
            ConfigStorage storage = ConfigStorage.INSTANCE;
            // The flag is flipped in storage first, so the reads below all see the new value.
            storage.setPrivacyModeEnabled(!storage.isPrivacyModeEnabled());
            baseActivity.setBusy(ConfigStorage.INSTANCE.isPrivacyModeEnabled());
            baseActivity.setPrivacyModeConfig(ConfigStorage.INSTANCE.isPrivacyModeEnabled());
            baseActivity.refreshPrivacyModeViews();
            // The broadcast goes last, after this activity's own views are refreshed, and notifies
            // other privacy-aware text views.
            PrivacyModeTextView.sendPrivacyBroadcast(baseActivity);
        } else {
            s_log.warning("UIUtil.setupPrivacyModeMenuItem can't setup privacy mode. Activity is null");
        }
    }

    public static void showPrivacyModeTooltip(ActivityProvider activity, Logger s_log) {
        BaseActivity baseActivity = activity.getActivity();
        if (baseActivity != null) {
            createDialogWithResId(baseActivity, R.string.PRIVACY_MODE_SETTING_TOOLTIP_, null).show();
        } else {
            s_log.warning("UIUtil.setupPrivacyModeMenuItem can't show info dialog");
        }
    }

    /**
     * Tries to show the [message] within the [root] view if this view is attached to a window.
     * Falls back to the current Activity if the view is not present.
     * Shows nothing if current activity is null.
     *
     * @param root container view for the snackbar
     * @param message displayed message
     */
    public static void showMessage(View root, String message) {
        // A non-ViewGroup view becomes null, so the message always falls back to a toast on the
        // current activity.
        showMessage(root instanceof ViewGroup ? (ViewGroup) root : null, message);
    }

    public static void showMessage(ViewGroup root, String message) {
        // A detached container is treated like no container: the Snackbar needs an attached view,
        // otherwise the message falls back to a long toast.
        ViewGroup container = root != null && root.isAttachedToWindow() ? root : null;
        if (container != null) {
            Snackbar.make(container, message, Snackbar.LENGTH_SHORT).show();
        } else {
            Activity currentActivity = ActivityDialogs.getCurrentActivity();
            if (currentActivity != null) {
                android.widget.Toast.makeText(currentActivity, message, android.widget.Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Forces ViewPager2 to rebind its current page by moving to another page and straight back
     * without animation. Listeners are detached around the jump so they see no page change.
     */
    public static void refreshViewPager(ViewPager2 viewPager,
                                        List<ViewPager2.OnPageChangeCallback> onPageSelectListener,
                                        Logger s_log) {
        RecyclerView.Adapter<?> adapter = viewPager.getAdapter();
        if (adapter != null) {
            // -1 means the adapter cannot say which index to use, so a neighbour page is picked
            // below.
            int selectedIndex = adapter instanceof SelectedIndexProvider ? ((SelectedIndexProvider) adapter).currentIndex() : -1;
            onPageSelectListener.forEach(viewPager::unregisterOnPageChangeCallback);
            {
                int positionToSet = viewPager.getCurrentItem();
                int totalPages = viewPager.getAdapter().getItemCount();
                if (selectedIndex == -1) {
                    // tricky way to obtain selected index: use a neighbour page
                    selectedIndex = positionToSet < totalPages - 1 ? positionToSet + 1 : positionToSet - 1;
                }
                viewPager.setCurrentItem(selectedIndex, false);
                viewPager.setCurrentItem(positionToSet, false);
            }
            // Re-registered in the same order they were removed, after the pager is back on its
            // original page.
            onPageSelectListener.forEach(viewPager::registerOnPageChangeCallback);
        } else {
            s_log.warning("UIUtil.viewPager2_bug175796502 can't make trick. ViewPager2 has no adapter");
        }
    }

    /**
     * Visits only fragments held directly by this manager; fragments in child managers are not
     * notified.
     */
    public static void notifyAccountSelected(androidx.fragment.app.FragmentManager fm, Account ac) {
        for (Fragment f : fm.getFragments()) {
            if (f instanceof AccountFilter) {
                ((AccountFilter) f).accountSelected(ac);
            }
        }
    }

    /**
     * A null view is ignored, and setVisibility is skipped when the view already has the target
     * state.
     */
    public static void setVisibleOrGone(View v, boolean visible) {
        if (v != null) {
            int visibility = visible ? View.VISIBLE : View.GONE;
            if (visibility != v.getVisibility()) {
                v.setVisibility(visibility);
            }
        }
    }

    public static void setVisibleOrInvisible(View v, boolean visible) {
        if (v != null) {
            int visibility = visible ? View.VISIBLE : View.INVISIBLE;
            if (visibility != v.getVisibility()) {
                v.setVisibility(visibility);
            }
        }
    }

    public static boolean canCollapseAll(Activity activity) {
        // The flag only causes an error log here; the result below does not read it.
        if (suppressAutoLogout) {
            CommonUtils2.logError("not allowed to show - s_simulateCollapseAll on " + activity);
        }
        // Because of short-circuiting, a pending collapse is applied only when logout is allowed.
        // Returns false when logout is not allowed or when applyPendingCollapse returns true.
        return isLogoutAllowed() && !ActivityCollapser.getInstance().applyPendingCollapse(activity);
    }

    /** Leaves the app: the platform logs out, tears down and ends the process. */
    public static Runnable createShutdownAction() {
        return () -> AppFacade.getPlatform().destroyApp(true, true, true);
    }

    /** Logs an event in an activity's life under the activity's name. */
    public static void logActivityEvent(String message, Activity activity) {
        CommonUtils2.logWithFlag(message + " activity=" + activity, true);
    }

    /**
     * Builds, but does not show, an exit confirmation with no message body.
     */
    public static Dialog createExitDialog(Activity activity) {
        Runnable exitActionRunnable = createShutdownAction();

        InfoDialog dlg = new InfoDialog(activity, 2, true, false);
        // The same shutdown runnable is given both as the dismiss action and as the positive
        // button's action.
        dlg.setDismissAction(exitActionRunnable);
        dlg.setTitle(StringResources.getString(R.string.EXIT_APPLICATION) + "?");
        dlg.setMessageText("");
        dlg.setPositiveButton(StringResources.getString(R.string.EXIT), exitActionRunnable);
        dlg.setCancelButton(StringResources.getString(R.string.CANCEL), null);
        // Hides the main content area so only the title and buttons remain.
        dlg.getContentView().findViewById(R.id.main).setVisibility(View.GONE);

        return dlg;
    }

    /**
     * Expects an AlertDialog; a null dialog or one without a window does nothing.
     */
    public static void onEditShow(DialogInterface dialog) {
        Window window = dialog != null ? ((AlertDialog) dialog).getWindow() : null;
        if (window != null) {
            BaseUIUtil.showKeyboard(window.getDecorView());
        }
    }

    public static void applyEditText(Activity activity, int key, EditText control, InputValidator validator) {
        String text = control.getText().toString();
        // The keyboard is hidden only when the validator accepts the text; rejected text leaves it
        // open.
        if (validator.validate(text)) {
            hideKeyboardFromBinder(activity, control.getWindowToken());
        }
    }

    public static void onEditDismiss(Activity activity, int key, DialogInterface dlg) {
        Window window = dlg != null ? ((AlertDialog) dlg).getWindow() : null;
        if (window != null) {
            BaseUIUtil.hideKeyboard(window.getDecorView());
        }
        // Removes the managed dialog with this id from the activity, so the next request for that
        // id builds a new dialog.
        activity.removeDialog(key);
    }

    public static void onEditConfirm(Activity activity, int key, EditText control, InputValidator validator, DialogInterface dlg, int arg) {
        applyEditText(activity, key, control, validator);
    }

    public static void onCancelClick(DialogInterface dlg, int arg) {
    }

    public static boolean onEditKey(Activity activity, int key, EditText control, InputValidator validator, AlertDialog dialog, View v,
                                    int keyCode, KeyEvent event) {
        // Only Enter on the dialog's own entry field is handled, and only on key-down, so the
        // key-up of the same press does not apply the text twice.
        if (v.getId() == R.id.entry_edit) {
            if (event.getAction() == KeyEvent.ACTION_DOWN && keyCode == KeyEvent.KEYCODE_ENTER) {
                applyEditText(activity, key, control, validator);
                // Dismissing can throw IllegalArgumentException when the dialog's window is no
                // longer attached; it is logged at debug level and the key is still consumed.
                try {
                    dialog.dismiss();
                } catch (IllegalArgumentException e) {
                    CommonUtils2.logDebug("Dialog dismiss error: " + e.getMessage());
                }
                // True consumes the Enter key so it does not reach the field.
                return true;
            }
        }
        return false;
    }


    /**
     * Only IME_ACTION_DONE applies the text and dismisses. The method always returns false, so the
     * editor's default handling of the action still runs.
     */
    public static boolean onEditAction(Activity activity, int key, EditText control, InputValidator validator, AlertDialog dialog, TextView view, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            applyEditText(activity, key, control, validator);
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                CommonUtils2.logDebug("Dialog dismiss error: " + e.getMessage());
            }
        }
        return false;
    }

    static public InputValidator.DialogEditTextHolder createRenameDialog(final Activity activity, final int key, final String title,
                                                                         final String hint, final String imeActionLabel,
                                                                         final InputValidator validator) {
        return createEditDialog(R.layout.page_rename_dialog, activity, key, title, hint,
                imeActionLabel, StringResources.getString(R.string.OK), validator);
    }

    /**
     * The layout must contain R.id.entry_edit and R.id.text_input_layout; requireViewById throws
     * when either is missing. The dialog is returned unshown, together with its field.
     */
    static public InputValidator.DialogEditTextHolder createEditDialog(int layoutResId, final Activity activity, final int key, final String title,
                                                                       final String hint, final String imeActionLabel, String positive, final InputValidator validator) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View view = LayoutInflater.from(activity).inflate(layoutResId, null);
        final EditText control = view.requireViewById(R.id.entry_edit);
        TextInputLayout textInputLayout = view.requireViewById(R.id.text_input_layout);

        // The hint is shown only when one is given; otherwise the layout's own hint setting stays.
        if (StringUtils.isNotEmpty(hint)) {
            textInputLayout.setHint(hint);
            textInputLayout.setHintEnabled(true);
        }
        control.requestFocus();

        // The same label is set for the DONE, GO and SEARCH actions.
        if (StringUtils.isNotEmpty(imeActionLabel)) {
            control.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_DONE);
            control.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_GO);
            control.setImeActionLabel(imeActionLabel, EditorInfo.IME_ACTION_SEARCH);
        }

        builder
                .setView(view)
                .setTitle(title)
                .setPositiveButton(positive, (dialog, arg) -> onEditConfirm(activity, key, control, validator, dialog, arg))
                .setNegativeButton(StringResources.getString(R.string.CANCEL), (dialog, arg) -> onCancelClick(dialog, arg))
                .setOnDismissListener(dlg -> onEditDismiss(activity, key, dlg));

        // The key and editor listeners need the dialog itself, so they can only be attached after
        // create().
        AlertDialog dialog = builder.create();

        // These locals hold the control and dialog that the two lambdas below capture.
        EditText s_control = control;
        AlertDialog s_dialog = dialog;
        control.setOnKeyListener((v, keyCode, event) -> onEditKey(activity, key, s_control, validator, s_dialog, v, keyCode, event));
        control.setOnEditorActionListener((v, actionId, event) -> onEditAction(activity, key, s_control, validator, s_dialog, v, actionId, event));

        dialog.setOnShowListener(dialog1 -> onEditShow(dialog1));

        Window window = dialog.getWindow();
        // Asks for the soft keyboard as soon as the dialog window gets focus; onEditShow shows it
        // again once the dialog is displayed.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);

        return new InputValidator.DialogEditTextHolder(dialog, control);
    }

    /**
     * The extra is added only when the intent, key and data are all non-null; otherwise the intent
     * (possibly null) is returned unchanged.
     */
    public static Intent createIntentWithExtra(Context context, Class clazz, String key, String data) {
        Intent result = createIntentForClass(context, clazz);
        if (result != null && key != null && data != null) {
            result.putExtra(key, data);
        }
        return result;
    }

    public static void finishActivityForced(Activity activity) {
        // After a logout from elsewhere the login screen is launched first. A StartupActivity in
        // an initialized app is then left running instead of being finished.
        if (AutoLogoutMgr.isOtherLogout()) {
            AutoLogoutMgr.launchLoginScreen(activity);
            if (TwsApp.isInitialized() && activity instanceof StartupActivity) {
                return;
            }
        }

        // Logout is read again here, so the log shows the state at the moment of finishing.
        logActivityEvent("Finish activity forced: logout=" + AutoLogoutMgr.isOtherLogout() + " corrStart=" +
                TwsApp.isInitialized(), activity);

        activity.finish();
    }

    /**
     * The app bar must sit in a CoordinatorLayout, or the cast throws ClassCastException. Any
     * behavior set earlier is replaced by this new one, which refuses every drag.
     */
    public static void disableAppBarDrag(AppBarLayout appBarLayout) {
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) appBarLayout.getLayoutParams();
        AppBarLayout.Behavior behavior = new AppBarLayout.Behavior();
        behavior.setDragCallback(new AppBarLayout.Behavior.DragCallback() {
            @Override
            public boolean canDrag(AppBarLayout appBarLayout) {
                return false;
            }
        });
        params.setBehavior(behavior);
    }

    public static CharSequence formatPrivacyText(Activity activity, CharSequence actual) {
        // Text is masked only while the activity is ready; otherwise it is returned unchanged.
        return ActivityStateUtils.isActivityReady(activity) ? PrivacyDisplayMode.HIDE.getFormattedText(actual) : actual;
    }

    /**
     * The pattern runs over the lowercased text, so it must be written in lowercase terms.
     * Example: "Apple Inc" with pattern "inc" matches 6 to 9, and the spans cover "Inc" in the
     * original text. Only the first match is highlighted, and every span gets that same range.
     */
    public static void setHighlightedText(TextView tv, String actualText, Pattern pattern, Object... spans) {
        Matcher matcher = pattern.matcher(actualText.toLowerCase());
        int startPos = -1, endPos = -1;
        if (matcher.find()) {
            startPos = matcher.start();
            endPos = matcher.end();
        }

        if (startPos > -1) {
            final SpannableString sb = new SpannableString(actualText);
            for (Object span : spans) {
                sb.setSpan(span, startPos, endPos, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            tv.setText(sb);
        } else {
            // With no match the plain text is set, which also clears any spans set earlier.
            tv.setText(actualText);
        }
    }

    public static View inflateLogoView(ViewStub viewStub) {
        // The layout resource has to be set before inflate(). A ViewStub inflates once and then
        // leaves its parent, so a second call on the same stub throws.
        viewStub.setLayoutResource(R.layout.welcome_fragment_logo_full_graph);
        View v = viewStub.inflate();

        View logoImage = v.findViewById(R.id.largeLogo);
        // The logo's parent must be a FrameLayout for this cast. Its gravity is changed in place,
        // and setting the same params again makes the view lay itself out again.
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) logoImage.getLayoutParams();
        lp.gravity = Gravity.START;
        logoImage.setLayoutParams(logoImage.getLayoutParams());
        return v;
    }

    /** Keeps the activity in the given orientation (an ActivityInfo.SCREEN_ORIENTATION_ value). */
    public static void lockOrientation(Activity activity, int orientation) {
        activity.setRequestedOrientation(orientation);
    }

    public static void requestOrientationOnLayout(BaseActivity activity, int orientation) {
        // applies the requested orientation whenever the content view is laid out
        activity.getContentRoot().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                activity.setRequestedOrientation(orientation);
            }
        });
    }

    /**
     * Supplies the activity only when it is needed; a null result makes togglePrivacyMode and
     * showPrivacyModeTooltip log a warning instead of acting.
     */
    public interface ActivityProvider {
        BaseActivity getActivity();
    }
}
