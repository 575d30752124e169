/*
 * Hosts the Gen2 web app fragment in a toolbar activity and adds special behaviour when the app
 * started in email verification mode. In that mode the toolbar's done button finishes the screen,
 * the base fragment-change handling and feedback are turned off, and a different header layout is
 * used. The SSO action of the fragment's current page drives the rest: any action hides the
 * toolbar, and a pending-complete action while startup params are active finishes the activity on
 * resume. Closing through finish() clears the startup mode when that mode asks to be reset and the
 * fragment's browser session is active.
 */
package atws.activity.melneno.restapiwebapp.am;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;
import atws.app.R;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.ui.TwsToolbar;
import atws.shared.web.WebAppParams;

import control.AppType;

import java.util.ArrayList;
import java.util.List;

import app.sso.SsoAuthenticator;

import ssoserver.SsoAction;

/**
 * Container activity for Gen2 WebApp.
 */
public class Gen2WebViewActivity extends RestWebAppToolbarActivity implements ConfigMenuSupport {
    @Override
    public boolean isSplitLayoutEnabled() {
        // Split layout also needs AppType.hsbc() to be false.
        return super.isSplitLayoutEnabled() && !AppType.hsbc();
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        super.onCreateContent(savedInstanceState);
        if (AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            View toolbar = getToolbar();

            // If the toolbar or its done button is missing, no click listener is set.
            View button = toolbar != null ? toolbar.findViewById(R.id.done) : null;

            if (button != null) {
                button.setOnClickListener(clicked -> closeOnClick(this, clicked));
            }
        }
        // Resets Gen2WebViewFragmentContainer's shared state each time content is created.
        Gen2WebViewFragmentContainer.Companion.reset();
    }

    @Override
    public void onMenuShown() {
        super.onMenuShown();
    }

    public static final void closeOnClick(Gen2WebViewActivity activity, View view) {
        activity.finishWebActivity();
    }

    @Override
    public void onFragmentsChanged() {
        // In email verification mode, fragment changes skip the base handling.
        if (!AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)) {
            super.onFragmentsChanged();
        }
    }

    @Override
    public TwsToolbar.NavDefaultDrawable getNavIcon() {
        return TwsToolbar.NavDefaultDrawable.CLOSE;
    }

    @Override
    public Gen2WebViewFragment createMainFragment() {
        Gen2WebViewFragment fragment = new Gen2WebViewFragment();
        // The fragment gets the launching intent's extras as its arguments.
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public void onResumeSetup() {
        SsoAction action = getSessionParams();

        // Both conditions are needed: a pending-complete action alone still goes through the
        // normal resume setup.
        if (SsoAction.isPendingComplete(action) && AppStartupParamsMgr.getInstance().isActive()) {
            getLog().debug("onResumeGuarded: finishing activity in Impact Email Verification mode with " + action);
            finishWebActivity();
        } else {
            super.onResumeSetup();
        }
    }

    public void resetStartupMode() {
        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        // Nothing happens without a startup mode, or when the mode does not reset on container
        // close.
        if (startupMode == null || !startupMode.resetOnCommonWebappContainerClose()) {
            return;
        }
        Gen2WebViewFragment fragment = (Gen2WebViewFragment) getMainFragment();
        // The startup mode is cleared only while the fragment's browser session is active.
        if (fragment != null && fragment.isBrowserSessionActive()) {
            AppStartupParamsMgr.clearStartupMode();
        }
    }

    @Override
    public boolean isFeedbackAllowed() {
        return !AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION) && super.isFeedbackAllowed();
    }

    @Override
    public boolean isImpactApp() {
        return false;
    }

    /**
     * Reads the SSO action of the main fragment's current page. It is null when there is no
     * fragment, no page info or no action.
     */
    public final SsoAction getSessionParams() {
        Gen2WebViewFragment fragment = (Gen2WebViewFragment) getMainFragment();
        if (fragment != null) {
            WebAppParams params = fragment.getCurrentPageInfo();
            if (params != null) {
                return params.getSsoAction();
            }
        }
        return null;
    }

    @Override
    public boolean isToolbarVisible() {
        // The toolbar shows only while the current page carries no SSO action.
        return getSessionParams() == null;
    }

    @Override
    public boolean isRefreshable() {
        return false;
    }

    @Override
    public int getHeaderLayoutRes() {
        return AppStartupParamsMgr.isStartupMode(AppStartupParamsMgr.StartupMode.EMAIL_VERIFICATION)
                ? R.layout.window_title_impact_signup
                : R.layout.window_title_nofyi_back_3dot;
    }

    @Override
    public List getMenuItems() {
        Gen2WebViewFragment fragment = (Gen2WebViewFragment) getMainFragment();
        // Gives an empty list, not null, before the fragment exists.
        return fragment != null
                ? fragment.getMenuItems()
                : new ArrayList<>();
    }

    @Override
    public String getLogName() {
        return "Gen2WebViewActivity";
    }

    @Override
    public void finish() {
        super.finish();
        // Runs after super.finish() and still reads the main fragment's session state.
        resetStartupMode();
    }

    public static final void dismissAndClose(Gen2WebViewActivity activity, DialogInterface dialog) {
        activity.finishWebActivity();
    }

    @Override
    public Dialog onCreateDialog(int dialogId, Bundle bundle) {
        // For dialog id 48 it builds the SSO authenticator dialog, whose dismissal finishes the
        // web activity; other ids go to the base class.
        if (dialogId == 48) {
            return SsoAuthenticator.createDialogWithDismiss(this, dialog -> dismissAndClose(this, (DialogInterface) dialog));
        }
        return super.onCreateDialog(dialogId, bundle);
    }
}
