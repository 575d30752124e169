/*
 * Hosts the landing screen shown while login is pending, and finishes itself once login completes.
 * Both onCreateContent and onResumeSetup first pass the current auth state to
 * AuthLogic.abortIfInvalid and stop there when it returns true. Otherwise resume tells the login
 * subscription the landing page is showing before the base setup runs.
 */
package atws.activity.lorvavia.landing;

import app.attrs.Client;

import android.os.Bundle;

import app.lorvavia2.LorvaViaBaseActivity;

import atws.activity.login.LoginStateListener;
import atws.app.R;
import atws.shared.auth.AuthLogic;
import atws.shared.util.ThemeUtils;

import control.AppType;

public class LorvaViaLandingActivity extends LorvaViaBaseActivity implements LoginStateListener {

    /**
     * True means the caller must skip the rest of its setup, as both callers do.
     */
    private boolean handleAuthRedirect() {
        return AuthLogic.abortIfInvalid(Client.getInstance2().getLoginSubscription().getAuthState(), this);
    }

    @Override
    public LorvaViaLandingHostFragment createHostFragment() {
        return new LorvaViaLandingHostFragment();
    }

    @Override
    public void onCreateContent(Bundle savedInstanceState) {
        if (handleAuthRedirect()) {
            return;
        }
        super.onCreateContent(savedInstanceState);
    }

    @Override
    public String loggerName() {
        return "LorvaViaLandingActivity";
    }

    @Override
    public boolean supportsNavMenu() {
        return true;
    }

    @Override
    public boolean isLoginPending() {
        return true;
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.window_title_notitle_nofyi_back;
    }

    @Override
    public void onResumeSetup() {
        if (handleAuthRedirect()) {
            return;
        }
        Client.getInstance2().getLoginSubscription().onLandingResumed();
        super.onResumeSetup();
    }

    @Override
    public void onLoginComplete() {
        finish();
    }

    @Override
    public int getThemeResId() {
        // Impact builds keep the base theme; others pick the transparent-window-title style that
        // matches the dark or light theme.
        return (AppType.impact() ? super.getThemeResId() :
                ThemeUtils.isDarkTheme(this) ? R.style.TwsDarkTheme_TransparentWindowTitle :
                        R.style.TwsLightTheme_TransparentWindowTitle);
    }
}
