/*
 * Login screen logic on top of BaseLoginActLogic. The constructor looks up the form's views,
 * decides the sign-up hint, then runs updateRememberMe and setupViews, which applies paper-mode
 * styling, wires soft-keyboard scrolling and finishes with refreshViews. refreshViews recomputes
 * the secondary button, the remember-me row and the live-mode buttons, and onHostStart repeats
 * only the secondary button check. Scrolling relies on shared state: either field's soft-keyboard
 * listener sets m_scrollPending, and ScrollListener, after each global layout, waits
 * SCROLL_TIMEOUT ms and scrolls to the username field only if the flag is still set, then clears
 * it.
 */
package app.locale;

import resources.StringResources;

import app.nav.AppFacade;

import app.resources.AlertEvent;
import app.resources.ColorIds;
import app.resources.ColorIds2;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.os.Bundle;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.widget.NestedScrollView;

import atws.shared.activity.base.ConfigMigrationState;
import atws.shared.activity.login.LorvaViaEntryPointFragment;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.auth.ADsaManager;
import atws.shared.persistent.ConfigStorage;
import atws.shared.ui.component.SoftmenuAwareEditText;
import atws.shared.util.BaseUIUtil;

import com.connection.connect.RouterType;

import control.AllowedFeatures;
import control.Control;
import control.StateChecks;

import helpers.Checks;

import utils.CommonUtils2;

public class LoginForm extends BaseLoginActLogic {

    public final View m_secondaryButton;
    /**
     * Becomes true the first time the remember-me row is made visible; from then on
     * applyRememberMe hides it with INVISIBLE instead of GONE.
     */
    public boolean m_rememberMeShown;
    public final View m_rememberMeContainer;
    public final CheckBox m_rememberMeCheck;
    public final TextView m_dsaMessage;
    public final View m_dsaAdsView;
    public final View m_dsaCloseButton;
    /**
     * Raised by either field's soft-keyboard listener and cleared by ScrollListener once it has
     * scrolled.
     */
    public boolean m_scrollPending;
    /**
     * Not final because it is assigned in setupViews; it must be set before the ScrollListener
     * there is registered, as the listener reads it via getScrollView.
     */
    public NestedScrollView m_scrollView;
    public final ImageView m_logoView;
    public final Button m_loginButton2;

    public LoginForm(LoginScreen activity, int primaryButton, int secondaryButton) {
        // Paper mode passes 0 as the color instead of the login color.
        super(activity, StringIds.loginTitle, Control.isPaperMode() ? 0 : ColorIds2.loginColor);
        m_dsaMessage = (TextView) activity.findViewById(ViewIds.dsaMessage);
        m_dsaAdsView = activity.findViewById(ViewIds.dsaAdsPanel);
        // The DSA ads panel starts hidden; showDsaAds later decides whether to show it.
        m_dsaAdsView.setVisibility(View.GONE);
        m_dsaCloseButton = activity.findViewById(ViewIds.dsaCloseButton);
        m_rememberMeCheck = (CheckBox) activity.findViewById(ViewIds.rememberMeCheck);
        m_rememberMeContainer = activity.findViewById(ViewIds.rememberMeContainer);
        m_logoView = (ImageView) activity.findViewById(ViewIds.logo);
        m_loginButton2 = (Button) activity.findViewById(primaryButton);
        m_secondaryButton = activity.findViewById(secondaryButton);
        View signUpHint = activity.findViewById(ViewIds.signUpHint);

        // The sign-up hint needs both a non-compact layout and isSignUpVisible; its link opens
        // help through onSignUpClick.
        if (!activity.isCompactLayout() && isSignUpVisible()) {
            signUpHint.setVisibility(View.VISIBLE);
            signUpHint.findViewById(ViewIds.signUpLink).setOnClickListener(this::onSignUpClick);
        } else {
            signUpHint.setVisibility(View.GONE);
        }
        // Runs before setupViews, whose closing refreshViews calls updateRememberMe again unless a
        // subclass overrides refreshViews.
        updateRememberMe();
        setupViews(activity);
        // The logo is visible only when enabled in config and outside paper mode.
        BaseUIUtil.setVisibleOrInvisible(m_logoView, ConfigStorage.instance.isLogoEnabled() && !Control.isPaperMode());
        m_logoView.setImageResource(BaseUIUtil.getBackgroundRes(activity.getActivity()));
    }

    public static boolean isSignUpVisible() {
        return computeSignUpVisible(AllowedFeatures.isCnBuild(), Control.isPaperMode());
    }

    /**
     * Visible only outside paper mode, with no startup params, and not for a CN build while
     * Control reports online; e.g. paperMode=false, cnBuild=true, offline, params null gives true.
     */
    public static boolean computeSignUpVisible(boolean cnBuild, boolean paperMode) {
        return
                !paperMode &&
                        !(cnBuild && Control.getInstance().isOnline()) &&
                        AppStartupParamsMgr.getStartupParams() == null;
    }

    public static boolean isFreeTrialVisible() {
        return computeFreeTrialVisible(AllowedFeatures.isCnBuild(), Control.isPaperMode());
    }

    /**
     * Hidden for CN builds; otherwise shown outside paper mode, and in paper mode only when the
     * paperFreeTrial alert event is enabled, e.g. cnBuild=false, paperMode=true, flag off gives
     * false.
     */
    public static boolean computeFreeTrialVisible(boolean cnBuild, boolean paperMode) {
        return !cnBuild && (!paperMode || Checks.isEnabled(AlertEvent.paperFreeTrial));
    }


    @Override
    public void refreshPaperMode() {
        super.refreshPaperMode();
        // Paper attention messages are blue color
        if (Control.isPaperMode()) {
            ColorStateList colorStateList = BaseUIUtil.getThemeColorStateList(watermarkView.getContext(), android.R.attr.textColorPrimaryInverse);
            watermarkView.setTextColor(colorStateList);
            colorStateList = BaseUIUtil.getThemeColorStateList(watermarkView.getContext(), ColorIds.paperHintColor);
            watermarkView.setHintTextColor(colorStateList);
        }

        // Every refresh re-applies the icon and replaces the click listener, so repeated calls do
        // not stack listeners; the button always opens the paper-trading link via onLoginClick.
        LorvaViaEntryPointFragment.applyIcon(m_loginButton2, ResourceIds.lorvaViaIcon);
        m_loginButton2.setOnClickListener(this::onLoginClick);
    }

    @Override
    public void updateLoginButton(Button loginButton, boolean isEnabled) {
        super.updateLoginButton(loginButton, isEnabled);
        // Outside paper mode the text uses the theme's login button text color when enabled and
        // the inverse primary text color when disabled; in paper mode only the base styling
        // applies.
        if (!Control.isPaperMode()) {
            loginButton.setTextColor(
                    isEnabled ?
                            ColorStateList.valueOf(BaseUIUtil.getThemeColor(loginButton.getContext(), ColorIds.loginButtonTextColor)) :
                            ColorStateList.valueOf(BaseUIUtil.getThemeColor(loginButton.getContext(), android.R.attr.textColorPrimaryInverse))
            );
        }
    }


    public final void setupViews(LoginScreen activity) {
        // In compact layout the remember-me row is removed and the SSL switch is set up; this is
        // the only caller of updateSslSwitch.
        if (activity.isCompactLayout()) {
            activity.findViewById(ViewIds.rememberMeContainer).setVisibility(View.GONE);
            updateSslSwitch();
        }

        refreshPaperMode();

        m_scrollView = (NestedScrollView) activity.findViewById(ViewIds.scrollView);

        SoftmenuAwareEditText txtUsername = (SoftmenuAwareEditText) activity.findViewById(ViewIds.edit_username);
        SoftmenuAwareEditText txtPassword = (SoftmenuAwareEditText) activity.findViewById(ViewIds.edit_password);

        // Both fields only raise the pending flag; the scroll itself happens later in
        // ScrollListener, after the layout has changed.
        txtUsername.setSoftmenuListener(
                new SoftmenuAwareEditText.SoftmenuListener() {
                    @Override
                    public void onSoftmenuShown() {
                        m_scrollPending = true;
                    }
                }
        );

        txtPassword.setSoftmenuListener(
                new SoftmenuAwareEditText.SoftmenuListener() {
                    @Override
                    public void onSoftmenuShown() {
                        m_scrollPending = true;
                    }
                }
        );

        // after a layout change, scrolls to the username field if a scroll is pending
        ViewTreeObserver observer = m_scrollView.getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ScrollListener(this, txtUsername));

        // Dispatched to the subclass override when there is one.
        refreshViews();
    }

    public final void showTrialDialog() {
        // The config flag is saved before the dialog is requested.
        ConfigStorage.instance.setAdsDialogShown(true);
        activity.showDialog(87, null);
    }

    public void updateRememberMe() {
        applyRememberMe(userNameField.getText().toString());
    }

    /**
     * After remember-me has been shown once, hiding it uses INVISIBLE so the layout does not
     * shift. Before that it uses GONE. It is hidden in the compact layout, when the persistent
     * store is enabled, remember-me is disabled, or paper trading is selected.
     */
    public final void applyRememberMe(String user) {
        int emptyViewId = m_rememberMeShown ? View.INVISIBLE : View.GONE;
        if (activity.isCompactLayout() || AppFacade.getPersistentStore().isEnabled() || !ConfigStorage.instance.isRememberMeEnabled()) {
            m_rememberMeContainer.setVisibility(emptyViewId);
            return;
        }

        boolean isPaperTrading = isPaperTradingSelected();
        if (isPaperTrading) {
            m_rememberMeContainer.setVisibility(emptyViewId);
            return;
        }

        m_rememberMeContainer.setVisibility(View.VISIBLE);
        m_rememberMeShown = true;
        boolean rememberMe = ConfigStorage.instance.getRememberMe();
        m_rememberMeCheck.setChecked(rememberMe);
        m_rememberMeCheck.setOnCheckedChangeListener(
                new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        boolean rememberMe = m_rememberMeCheck.isChecked();
                        CommonUtils2.logWithFlag("Login Screen-user selected use 'Remember Me':" + rememberMe, true);
                        ConfigStorage.instance.setRememberMe(rememberMe);
                        // Turning remember-me on before it has been acknowledged opens the trial
                        // dialog through promptTrial; turning it off never prompts.
                        if (rememberMe && !ConfigStorage.instance.isRememberMeAcknowledged()) {
                            promptTrial(LoginForm.this);
                        }
                    }
                }
        );
    }

    public void updateSslSwitch() {
        View sslLayout = activity.findViewById(ViewIds.sslLayout);
        // Layouts without the SSL row are left untouched.
        if (sslLayout == null) {
            return;
        }

        String gwName = AppFacade.getInstance().getCommandRouter(RouterType.MAIN).getValue();
        // Shown when the switch is globally visible or SSL is allowed for the main router's
        // gateway name.
        boolean sslSwitchVisible = ConfigStorage.instance.isSslSwitchVisible() || ConfigStorage.isSslAllowedFor(gwName);
        if (sslSwitchVisible) {
            sslLayout.setVisibility(View.VISIBLE);
            SwitchCompat sslCheck = (SwitchCompat) sslLayout.findViewById(ViewIds.sslSwitch);
            // The switch reflects the stored setting for this gateway, while a change is saved
            // through setUseSsl, which takes no gateway name.
            sslCheck.setChecked(ConfigStorage.instance.isUseSslFor(gwName));

            // In compact layout the switch is shown read-only: disabled and with no listener.
            if (activity.isCompactLayout()) {
                sslCheck.setEnabled(false);
            } else {
                sslCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        CommonUtils2.logWithFlag("user selected use SSL = " + isChecked, true);
                        ConfigStorage.instance.setUseSsl(isChecked);
                    }
                });
            }
        } else {
            sslLayout.setVisibility(View.GONE);
        }
    }

    public final boolean isSecondaryVisible() {
        // True only when paper trading is selected and the stored paper logon state is not the
        // zero state.
        return isPaperTradingSelected() && !StateChecks.isZeroState(ConfigStorage.instance.getPaperTradingLogonState());
    }

    public final void onSignUpClick(View view) {
        openHelp(view.getContext());
    }

    public final void onLoginClick(View view) {
        openPaperTradingLink();
    }

    @Override
    public void onHostStart() {
        updateSecondaryVisibility();
    }

    @Override
    public void refreshViews() {
        // Base refresh first, then the secondary button, remember-me row and live-mode buttons.
        super.refreshViews();
        updateSecondaryVisibility();
        updateRememberMe();
        updateButtonsVisibility();
    }

    /**
     * Fires on every global layout, including ones the keyboard did not cause, which is why the
     * pending flag gates the scroll.
     */
    public static class ScrollListener implements ViewTreeObserver.OnGlobalLayoutListener {
        public final LoginForm form;
        public final SoftmenuAwareEditText field;

        public ScrollListener(LoginForm activityLogic, SoftmenuAwareEditText textField) {
            form = activityLogic;
            field = textField;
        }

        @Override
        public void onGlobalLayout() {
            // Each layout posts its own delayed runnable; the first one to run after the flag is
            // set scrolls and clears it, so the rest do nothing.
            getScrollView(form).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (isScrollPending(form) ) {
                        // Always targets the field given at construction, the username field, even
                        // when the password field raised the flag.
                        scrollToField(form, field);
                        setScrollPending(form, false);
                    }
                }
            }, SCROLL_TIMEOUT);
        }
    }

    /**
     * Delay in milliseconds before the pending-scroll check runs.
     */
    private static final int SCROLL_TIMEOUT = 150;

    public static View getDsaAdsView(LoginForm loginLogic) {
        return loginLogic.m_dsaAdsView;
    }

    public static void promptTrial(LoginForm loginLogic) {
        loginLogic.showTrialDialog();
    }

    public static boolean isScrollPending(LoginForm loginLogic) {
        return loginLogic.m_scrollPending;
    }

    public static NestedScrollView getScrollView(LoginForm loginLogic) {
        return loginLogic.m_scrollView;
    }

    public static void setScrollPending(LoginForm loginLogic, boolean result) {
        loginLogic.m_scrollPending = result;
    }

    public static void scrollToField(LoginForm loginLogic, SoftmenuAwareEditText field) {
        loginLogic.scrollFieldIntoView(field);
    }

    /**
     * Scrolls the ScrollView to the passed field.
     *
     * @param field - field to be scrolled the view to
     */
    public final void scrollFieldIntoView(SoftmenuAwareEditText field) {
        // Scrolling to the top first makes getLocationInWindow report the field's position without
        // the current scroll offset.
        m_scrollView.scrollTo(0, 0);

        int[] coords = new int[2];
        field.getLocationInWindow(coords);

        int SCROLL_PADDING = 20;
        // E.g. a field at y=600 in the window with height 80 gives 600 - 80 - 20 = 500 as the
        // vertical scroll.
        int scroll = coords[1] - field.getHeight() - SCROLL_PADDING;

        m_scrollView.scrollTo(0, scroll);
    }

    public final void updateSecondaryVisibility() {
        boolean secondaryBtnVisible = isSecondaryVisible();
        activity.setSecondaryVisible(secondaryBtnVisible);
    }

    public void showDsaAds(boolean directLogin, Bundle savedInstanceState, final Intent intent) {
        // Layouts without the DSA message view skip the feature entirely.
        if (m_dsaMessage == null) {
            return;
        }

        boolean ro = intent.getBooleanExtra("atws.form.login.ro", false);
        boolean canShowDsaAdsFirstTime = false;
        // Only for a non-direct login whose intent carries the read-only extra. An intent already
        // marked show.dsa.ads shows again; otherwise only a fresh start without saved state asks
        // ADsaManager and stores the answer in the intent, so a recreated activity reuses it
        // instead of asking again.
        if (!directLogin && ro) {
            if (intent.getBooleanExtra("show.dsa.ads", false) ) {
                canShowDsaAdsFirstTime = true;
            } else {
                if (savedInstanceState == null) {
                    canShowDsaAdsFirstTime = ADsaManager.canShowDsaAdsOnLogin();
                    intent.putExtra("show.dsa.ads", canShowDsaAdsFirstTime);
                }
            }
        }

         if (!canShowDsaAdsFirstTime) {
            getDsaAdsView(this).setVisibility(View.GONE);
            return;
        }

        // Closing hides the panel, clears the intent flag so it stays hidden after recreation, and
        // resets the DSA counter.
        m_dsaCloseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDsaAdsView(LoginForm.this).setVisibility(View.GONE);
                intent.putExtra("show.dsa.ads", false);
                ADsaManager.resetDsaAdsCounter();
            }
        });

        getDsaAdsView(this).setVisibility(View.VISIBLE);
        String formatted = StringResources.getFormattedString(StringIds.dsaAdsMessage, "${keyApp}");
        m_dsaMessage.setText(formatted);
    }

    public void showFreeTrialHint() {
        // Shown at most once, because the flag is saved before the dialog opens, and only in a
        // non-compact layout outside paper mode when only free utilities have been used.
        if (!activity.isCompactLayout() && !Control.isPaperMode() && !ConfigStorage.instance.isFreeTrialHintShown() && ConfigMigrationState.isOnlyFreeUtilitiesUsed()) {
            ConfigStorage.instance.setFreeTrialHintShown(true);
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logInfo("LoginActLogic: only free utilities has been used, showing Dialog asking to register for free trial account");
            }
            activity.getActivity().showDialog(100);
        }
    }

    public final void updateButtonsVisibility() {
        // Both buttons share one visibility: VISIBLE only when live mode is selected, otherwise
        // GONE.
        int visible = isLiveModeSelected() ? View.VISIBLE : View.GONE;
        m_loginButton2.setVisibility(visible);
        m_secondaryButton.setVisibility(visible);
    }
}
