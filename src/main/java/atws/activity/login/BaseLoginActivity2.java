/*
 * Login screen base activity that builds the credential form, shows a title or logo, starts a
 * stored-token login on first creation, and hands typed credentials to the login subscription.
 * Subclasses supply the layout, the version label and the BaseLoginActLogic controller.
 * onCreateContent creates that controller before anything that calls it, and the lifecycle
 * callbacks pass start, stop and dialog creation on to it. The background drawable is kept so
 * applyBackgroundTint can add or clear a tint later. finishOnce makes the finish cleanup run a
 * single time, whether onStop or onDestroy sees the finish first.
 */
package atws.activity.login;

import app.tst.access.TokenLoadCallback;
import app.login.UserCredentials;
import app.attrs.Client;
import app.attrs.LoginSubscription;
import app.bulletin.BulletinMarker;
import app.buildinfo.AppBuildConfig;
import app.locale.BaseLoginActLogic;
import app.locale.LoginScreen;
import app.logging.StringUtils;

import android.app.Dialog;
import android.graphics.ColorFilter;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.ViewStub;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseActivity;
import atws.activity.config.LoginOptionsActivity;
import atws.app.R;
import atws.shared.persistent.ConfigStorage;
import atws.shared.util.AccessibilityUtils;
import atws.shared.util.BaseUIUtil;
import atws.util.UiUtil;

import control.AllowedFeatures;
import control.AppContext;
import control.AppType;
import control.Control;

import utils.CommonUtils2;

public abstract class BaseLoginActivity2 extends BaseActivity implements BulletinMarker, LoginScreen {

    /**
     * Loaded only when getBackgroundResId is non-zero and cleared in onDestroy; while it is null,
     * applyBackgroundTint only logs an error.
     */
    public Drawable backgroundDrawable;
    /**
     * Created on the first tint and reused for every later one.
     */
    public ColorFilter backgroundColorFilter;

    public EditText usernameField;
    public EditText passwordField;
    public BaseLoginActLogic loginController;

    /**
     * Set by finishOnce so the finish cleanup runs at most once for this activity.
     */
    public boolean finishHandled;

    @Override
    public boolean isSplitLayoutEnabled() {
        return false;
    }

    @Override
    public boolean isCustomTitleAllowed() {
        return false;
    }

    @Override
    public void onCreateContent( Bundle savedInstanceState ) {

        // A subclass that returns 0 gets no background drawable, so later tint calls have nothing
        // to act on.
        int backgroundResId = getBackgroundResId();
        if( backgroundResId != 0 ) {
            backgroundDrawable = getBackgroundDrawable( backgroundResId );
        }
        disableHeader();

        getWindow().setNavigationBarColor( android.graphics.Color.TRANSPARENT );
        getWindow().setStatusBarColor( android.graphics.Color.TRANSPARENT );

        // The layout must be set before the findViewById lookups below, which would otherwise find
        // nothing.
        setContentView( getLayoutResId() );

        // Created before restoreSavedUsername, which asks this controller to check the stored
        // username.
        loginController = createLoginController();

        // username and password
        usernameField = (EditText) findViewById( R.id.edit_username );
        // Both filters run on each edit in array order, so the second one sees the output of the
        // first.
        usernameField.setFilters( new InputFilter[]{new BaseLoginActLogic.UsernameInputFilter(), new BaseLoginActLogic.LowerCaseInputFilter() } );
        passwordField = (EditText) findViewById( R.id.edit_password );
        // Pressing enter in the password field takes the same path as the login button.
        BaseUIUtil.setEnterAction( this, passwordField, this::onPasswordEnter);
        restoreSavedUsername();

        // login title or company name/logo
        View loginTitleView;
        if( AppType.impact() && !AllowedFeatures.isLogoEnabled() ) {
            // IMPACT builds show the login label instead of the logo
            loginTitleView = getRootView2().findViewById( R.id.login_label );
        } else {
            // Otherwise the logo stub is inflated. Whichever view ends up in loginTitleView,
            // either the company name text or the large logo, receives the click listener below.
            loginTitleView = UiUtil.inflateLogoView((ViewStub) getRootView2().findViewById( R.id.companyLogoStub ));
            TextView companyName = (TextView) loginTitleView.findViewById( R.id.companyName );
            if( companyName != null ) {
                // In paper mode the text is the default region; in any other mode it is the app
                // version name.
                companyName.setText( Control.isPaperMode() ? Control.getDefaultRegion() : AppBuildConfig.getAppVersionName() );
                loginTitleView = companyName;
            } else {
                loginTitleView = loginTitleView.findViewById( R.id.largeLogo );
            }
        }

        LoginOptionsActivity.addBackdoorClickListener(loginTitleView);

        // build version
        setVersionText( "8.4.918" + BaseUIUtil.getVersionSuffix() );

        // Check if accessibility is enabled
        AppContext.getInstance().setAccessibilityEnabled( AccessibilityUtils.isAccessibilityServiceActive( this ) );

        // a trusted-device token kept from an earlier login: the login starts with it
        if( savedInstanceState == null ) {
            // Skipped when the activity is recreated with saved state, so the token login starts
            // only on the first creation.
            Client.getInstance2().getLoginSubscription().startTokenLogin( loginController.isPaperMode() );
        }
    }

    public int getBackgroundResId() {
        return R.drawable.login_welcome_screen;
    }

    public abstract int getLayoutResId();

    public EditText getPasswordField() {
        return passwordField;
    }

    public EditText getUsernameField() {
        return usernameField;
    }

    /**
     * The field is filled from config only when saving is enabled, a username is stored and
     * loginController.isInvalidEmail returns true for it. In every other case the field is set to
     * the empty string.
     */
    public void restoreSavedUsername() {
        String uname = "";

        // check if we have saved username
        ConfigStorage config = ConfigStorage.instance;
        String savedUsername = config.getUname();

        if( config.isSaveUsernameEnabled() && StringUtils.isNotEmpty(savedUsername) &&
                loginController.isInvalidEmail(savedUsername) ) {

            uname = savedUsername;
        }

        usernameField.setText(uname);
    }

    public abstract BaseLoginActLogic createLoginController();

    public abstract void setVersionText( CharSequence sequence );

    /**
     * Enter in the password field and a login click share one path through onLoginClicked.
     */
    public final void onPasswordEnter() {
        onLoginClicked();
    }

    public void setTokenLoadCallback( TokenLoadCallback callback ) {
        loginController.setTokenLoadCallback( callback );
    }

    @Override
    public void onLoginClicked() {
        CommonUtils2.logWithFlag("Login clicked.", true);

        // The app context is told that the login has started before the credentials are checked.
        AppContext.getInstance().onLoginStarted();

        CommonUtils2.logWithFlag("Paid login started", true);

        // A null callback makes handleLoginResult build its own, which passes non-null credentials
        // on to the login subscription.
        handleLoginResult( null );
        // make sure one of the credential fields has focus
        if( !usernameField.hasFocus() && !passwordField.hasFocus() ) {
            usernameField.requestFocus();
        }
    }

    @Override
    public FragmentActivity getFragmentActivity() {
        return this;
    }

    /**
     * The form is this activity's own content.
     */
    @Override
    public boolean isEmbedded() {
        return false;
    }

    /**
     * The paper trading FAQ link and its divider.
     */
    @Override
    public void setSecondaryVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        View faqButton = findViewById(R.id.paperFaqButton);
        if (faqButton != null) {
            faqButton.setVisibility(visibility);
        }
        View faqDivider = findViewById(R.id.paperFaqDivider);
        if (faqDivider != null) {
            faqDivider.setVisibility(visibility);
        }
    }

    /**
     * Reads the credentials of the form (or of the given token callback) and starts the login with
     * them. Empty fields are reported by the form and start nothing.
     */
    public void handleLoginResult(TokenLoadCallback callback) {
        // A caller-supplied callback replaces the built-in one entirely, so that callback must
        // start the login itself.
        TokenLoadCallback request = callback != null ? callback : new TokenLoadCallback(null, this) {
            @Override
            public void deliverResult(UserCredentials credentials) {
                if (!UserCredentials.isNullCredentials(credentials)) {
                    Client.getInstance2().getLoginSubscription().onLoginAuthRequired(credentials);
                }
            }
        };
        loginController.validateCredentials(request);
    }

    @Override
    public boolean shouldInsertFragments() {
        return false;
    }

    @Override
    public boolean shouldSkipDecorView() {
        return true;
    }

    @Override
    public boolean isThemeable() {
        return true;
    }

    @Override
    public Boolean getDarkThemeOverride() {
        return AppType.impact() ? null : true;
    }

    @Override
    public void onResumeSetup() {
        super.onResumeSetup();
        LoginSubscription loginSubscription = Client.getInstance2().getLoginSubscription();
        loginSubscription.showPendingError();

        // While the subscription still reports logged in, the form is reset: the password is
        // wiped, the username is reloaded and the flag is cleared so the reset happens once.
        if( loginSubscription.isLoggedIn() ) {
            passwordField.setText( "" );
            restoreSavedUsername();
            loginSubscription.setLoggedIn( false );
        }
        // The controller is told of host start here and of host stop in onStop.
        if (loginController != null) {loginController.onHostStart();}
    }

    @Override
    public void applyBackgroundTint( boolean apply ) {

        // Adding a tint leaves an existing filter untouched, so repeated calls with true do
        // nothing; removing only clears a filter that is present.
        if( backgroundDrawable != null ) {
            if( apply ) {
                if( backgroundDrawable.getColorFilter() != null ) {
                    return;
                }
                if( backgroundColorFilter == null ) {
                    // A semi-transparent color is drawn over the background with SRC_OVER; the
                    // filter is built once and then reused.
                    backgroundColorFilter = new PorterDuffColorFilter( getResources().getColor(
                            R.color.rta_login_screen_red_semi_transparent ), PorterDuff.Mode.SRC_OVER );
                }
                backgroundDrawable.setColorFilter( backgroundColorFilter );
            } else if( backgroundDrawable.getColorFilter() != null ) {
                backgroundDrawable.clearColorFilter();
            }
        } else {
            CommonUtils2.logError( "applyBackgroundColorFilter(...) is called on Login screen, but Activity has been already stopped. It is strange." );
        }
    }

    @Override
    public Boolean getSystemDarkOverride() {
        return AppType.impact() ? null : true;
    }

    @Override
    public Dialog onCreateDialog( int id, Bundle args ) {
        if( loginController != null ) {
            // The controller gets the first chance to build the dialog, and a null result falls
            // back to the base activity.
            Dialog d = loginController.onCreateDialog( id, args );
            if( d != null ) {
                return d;
            }
        }
        return super.onCreateDialog( id, args );
    }

    @Override
    public void onDestroy() {
        // Dropping the drawable here is what makes any later applyBackgroundTint call log instead
        // of tinting.
        backgroundDrawable = null;
        backgroundColorFilter = null;

        finishOnce();
        super.onDestroy();
    }

    @Override
    public void onStop() {
        // A finishing activity may be seen first in either onStop or onDestroy, so both call this
        // method; finishHandled keeps the cleanup to one run.
        finishOnce();
        super.onStop();
        if (loginController != null) {
            loginController.onHostStop();
        }
    }

    public final void finishOnce() {
        // Only a finishing activity is cleaned up. A plain stop leaves finishHandled false, so a
        // later call can still act.
        if (!finishHandled && isFinishing()) {
            finishHandled = true;
            BaseUIUtil.cleanupOnFinish(getActivity());
        }
    }

    @Override
    public void setTheme( int resId ) {
        super.setTheme( resId );
        // The primary overlay is applied only for non-IMPACT builds outside paper mode. It must
        // come after super.setTheme so that it overrides the base login theme.
        if( !AppType.impact() && !Control.isPaperMode() ) {
            getTheme().applyStyle( R.style.ThemeOverlay_IBKR_Login_Primary, true );
        }
    }

    @Override
    public int getThemeResId() {
        return R.style.Theme_IBKR_Login;
    }

}
