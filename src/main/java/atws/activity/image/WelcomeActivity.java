/*
 * Hosts the welcome screen shown before login. Static helpers build the launch Intent, which
 * carries the WelcomeHostFragment argument bundle and a destroy-on-back flag, and onCreateContent
 * reads that flag back, makes both system bars transparent and resets root-activity and
 * auto-logout state. The host fragment is built from the Intent's bundle and owns a
 * WelcomeController; the config menu's Contact Us entry and the dialog callbacks both reach that
 * fragment. Startup-mode handling passes a promotion action only in promotion-notification mode. A
 * back press either destroys the activity or records that the welcome screen was dismissed.
 */
package atws.activity.image;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;

import androidx.core.graphics.Insets;
import androidx.fragment.app.Fragment;

import atws.activity.base.ActivityCollapser;
import atws.activity.promotion.PromotionBottomSheetDialogFragment;
import atws.app.R;
import atws.app.TwsApp;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.AutoLogoutMgr;
import atws.shared.log.Uploader;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.TwsToolbar;
import atws.shared.util.BaseUIUtil;
import atws.shared.welcome.signup.TwsSignupBottomSheetDialogFragment;
import atws.util.RootActivity;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import app.lorvavia2.LorvaViaBaseActivity;

import resources.StringResources;

import startup.WelcomeController;

import java.util.ArrayList;
import java.util.List;

public class WelcomeActivity extends LorvaViaBaseActivity implements ConfigMenuSupport {

    /**
     * Read from the launch Intent in onCreateContent and checked in onBackPressed; without that
     * extra it stays false.
     */
    public boolean destroyOnBack;

    /**
     * The extra keys used here must match the ones read in onCreateContent and createHostFragment,
     * or the flag defaults to false and the host fragment gets no arguments.
     */
    public static Intent createIntent(Context context, boolean destroyOnBack) {
        Intent intent = new Intent(context, WelcomeActivity.class);
        intent.putExtra("atws.activity.image.Arguments", WelcomeHostFragment.createArguments());
        intent.putExtra("atws.activity.image.DestroyOnBack", destroyOnBack);
        return intent;
    }

    /**
     * Startup counts as complete exactly when WelcomeController.hasExtraFlags() returns true.
     */
    public static boolean isStartupComplete() {
        return WelcomeController.hasExtraFlags();
    }

    public static void start(Context context, boolean destroyOnBack) {
        Intent intent = createIntent(context, destroyOnBack);
        context.startActivity(intent);
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        // Read before super.onCreateContent, so the flag is already set when the base class builds
        // the content and its host fragment.
        destroyOnBack = getIntent().getBooleanExtra("atws.activity.image.DestroyOnBack", false);
        disableHeader();
        getBackgroundDrawable(R.drawable.login_welcome_screen);
        super.onCreateContent(savedInstanceState);
        getWindow().setNavigationBarColor(Color.TRANSPARENT);
        getWindow().setStatusBarColor(Color.TRANSPARENT);
        // Clearing the root activity and resetting auto-logout state leaves no earlier session's
        // state behind once the welcome screen is shown.
        RootActivity.clear();
        AutoLogoutMgr.resetLogoutState();
    }

    @Override
    public Boolean getSystemDarkOverride()
    {
        return true;
    }

    @Override
    public Boolean getDarkThemeOverride()
    {
        return true;
    }

    /**
     * In promotion-notification mode the returned action shows the promotion bottom sheet; in
     * every other mode it is null, and processStartupMode hands that null to the mode.
     */
    public final Runnable getPromotionAction() {
        if (AppStartupParamsMgr.getStartupMode() == AppStartupParamsMgr.StartupMode.PROMOTION_NOTIFICATION) {
            return this::showPromotion;
        } else {
            return null;
        }
    }

    @Override
    public boolean isTransparent() {
        return true;
    }

    @Override
    public boolean isAllowedToShow() {
        // Any pending collapse is applied before the check, whatever the check returns.
        ActivityCollapser.getInstance().applyPendingCollapse(this);
        // The screen may show only after the app is initialized and while auto logout is not
        // suppressed.
        return TwsApp.isInitialized() && !BaseUIUtil.suppressAutoLogout;
    }

    @Override
    public WelcomeHostFragment createHostFragment() {
        WelcomeHostFragment hostFragment = new WelcomeHostFragment();
        // Uses the bundle that createIntent stored, so the host fragment's WelcomeController gets
        // the arguments from WelcomeController.createArguments.
        hostFragment.setArguments(getIntent().getBundleExtra("atws.activity.image.Arguments"));
        return hostFragment;
    }

    @Override
    public void applyWindowInsets(View view, Insets statusBars, Insets cutoutInsets, boolean insetsChanged) {
        View scrollview = view.findViewById(R.id.content_scrollview);
        if (scrollview != null) {
            // The insetsApplied flag grows the toolbar once: a 56-pixel toolbar with a top inset
            // of 24 becomes 80, and later inset callbacks leave it at 80 instead of adding 24
            // again.
            if (!insetsApplied) {
                TwsToolbar toolbar = view.requireViewById(R.id.twsToolbar0);
                int newHeight = toolbar.getLayoutParams().height + statusBars.top;
                toolbar.getLayoutParams().height = newHeight;
                // The status bar inset becomes toolbar padding, so its content sits below the
                // status bar while its background fills the added height.
                toolbar.setPadding(statusBars.left, statusBars.top, statusBars.right, 0);
                insetsApplied = true;
            }
            // With a scroll view in the layout, the base inset handling is applied to the scroll
            // view instead of the whole view.
            super.applyWindowInsets(scrollview, statusBars, cutoutInsets, insetsChanged);
        } else {
            super.applyWindowInsets(view, statusBars, cutoutInsets, insetsChanged);
        }
    }

    public final void showPromotion()
    {
        PromotionBottomSheetDialogFragment.show(getSupportFragmentManager());
    }

    @Override
    public void setupNavigation() { /* do not setup navigation */}

    @Override
    public void lockPortraitOrientation() { }

    @Override
    public void processStartupMode(AppStartupParamsMgr.StartupMode mode)
    {
        // The mode decides how to proceed; the promotion action is non-null only for
        // promotion-notification mode.
        mode.proceedInMode(this, getPromotionAction());
    }

    @Override
    public boolean isNotImpactApp() {
        return false;
    }

    @Override
    public boolean supportsNavMenu() {
        return true;
    }

    @Override
    public List getMenuItems() {
        // Report Problem is always the first entry; it starts a user log upload through Uploader.
        List actions = new ArrayList();
        Runnable uploaderAction = WelcomeActivity.this::uploadLogs;
        String report = StringResources.getString(R.string.REPORT_PROBLEM);
        actions.add(new PageConfigContext(report, PageConfigContext.PageConfigType.ACTION, uploaderAction, null, "UploadDiagnostics"));
        // Contact Us is added only outside paper mode, and in a CN build only when contact is not
        // restricted.
        if (!Control.isPaperMode() && (!AllowedFeatures.isCnBuild() || !Control.getInstance().isContactRestricted())) {
            // Goes through retryLorvaVia, which calls onSignupCompleted on the welcome controller,
            // the same callback the fragment's Contact Us button uses.
            Runnable contactUs = WelcomeActivity.this::retryLorvaVia;
            actions.add(new PageConfigContext(StringResources.getString(R.string.CONTACT_US), PageConfigContext.PageConfigType.ACTION, contactUs, null, null));
        }
        return actions;
    }

    public final void uploadLogs() {
        Uploader.startReport(this, false, Uploader.LogType.USER);
    }

    /**
     * Does nothing while there is no host fragment or it has no controller yet.
     */
    public final void retryLorvaVia () {
        WelcomeController controller = null;
        WelcomeHostFragment hostFragment = (WelcomeHostFragment) getHostFragment();
        if (hostFragment != null) {
            controller = hostFragment.getController();
        }
        if (controller != null) {
            controller.onSignupCompleted();
        }
    }

    @Override
    public void onBackPressed() {
        // With destroyOnBack the destroy helper tears the activity down; otherwise only the
        // dismissed flag is stored in ConfigStorage.
        super.onBackPressed();
        if (destroyOnBack) {
            getDestroyHelper().destroy(true);
        } else {
            ConfigStorage.instance.setWelcomeDismissed(true);
        }
    }

    @Override
    public Dialog onCreateDialog(int id, Bundle args) {
        // The host fragment gets first chance at every dialog id; only when it returns null does
        // id 213 go to the signup bottom sheet, if one is attached under its tag, and then to the
        // base class.
        Dialog dialog = ((WelcomeHostFragment) getHostFragment()).createDialog(id, args, this);
        if (dialog != null) {
            return dialog;
        }

        if (id == 213) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("TwsSignupBottomSheetDialogFragment");
            if (fragment != null) {
                dialog = ((TwsSignupBottomSheetDialogFragment) fragment).createDialog(id);
                if (dialog != null) {
                    return dialog;
                }
            }
        }
        return super.onCreateDialog(id, args);
    }

    @Override
    public void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        super.onPrepareDialog(id, dialog, args);
        ((WelcomeHostFragment) getHostFragment()).onDialogAction(id, dialog, args);
    }

    @Override
    public void setTheme(int resId) {
        super.setTheme(resId);
        // The primary login overlay is applied on top of the chosen theme only when the app is
        // neither an impact app nor in paper mode.
        if(!AppType.impact() && !Control.isPaperMode()) {
            getTheme().applyStyle(R.style.ThemeOverlay_IBKR_Login_Primary, true);
        }
    }

    @Override
    public int getThemeResId() {
        return R.style.Theme_IBKR_Login;
    }

    @Override
    public String getSubscriptionName() {
        return "WelcomeActivity";
    }
}
