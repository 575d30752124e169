/*
 * Handles rejected server certificates and mobile-auth state during login.
 * SslCertificateProblemDialog shows the host and error with three buttons: accept trusts the
 * certificate and reconnects through acceptBadCertificate, cancel only logs, and the neutral
 * button opens SslCertificateDialog, whose positive action reopens the problem dialog. Both
 * dialogs are inner classes bound to hostActivity and must be created by initDialogs before use.
 * The handler also tracks a pending AuthProcessor and derives mobileAuthEnabled from the auth
 * config and startup mode.
 */
package atws.shared.app;

import resources.StringResources;

import authstate.PendingAuthState;
import app.dialog3.CollapsibleSection;
import dialog.DialogBase;
import app.nav.AppFacade;
import app.nav.ConnectionHost;
import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.logging.StringUtils;

import android.app.Activity;
import android.view.View;
import android.widget.Button;

import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.auth.ADsaManager;
import atws.shared.persistent.ConfigStorage;

import com.connection.auth2.AuthProcessor;
import com.connection.auth2.AuthenticationHandler2;
import com.connection.auth2.MobileAuthParams;
import com.connection.connect.ConnectMode;
import com.connection.connect.ConnectionInfo;

import control.LogoutReason;

import java.security.cert.X509Certificate;

import utils.CommonUtils2;
import utils.LabeledValue;

public class SslCertificateHandler implements PendingAuthState {
    public final StateBoundSubscription hostActivity;
    public final AppActivityHost reloginHandler;
    /**
     * Set by updateAuthState; stays false until that runs.
     */
    public boolean mobileAuthEnabled;
    /**
     * Seeded from ConfigStorage, then changed only through setRememberChoice; it is not written
     * back here.
     */
    public boolean rememberChoice;
    /**
     * hasNoPendingAuth reads this once into a local, so both of its checks see the same object.
     */
    public volatile AuthProcessor pendingAuth;
    /**
     * Null until initDialogs runs.
     */
    public SslCertificateProblemDialog sslProblemDialog;
    public SslCertificateDialog sslCertDialog;

    public SslCertificateHandler(StateBoundSubscription hostActivity,
                                 AppActivityHost reloginHandler) {
        this.hostActivity = hostActivity;
        this.reloginHandler = reloginHandler;
        rememberChoice = ConfigStorage.instance.getRememberChoice();
    }

    @Override
    public void setRememberChoice(boolean rememberChoice) {
        this.rememberChoice = rememberChoice;
    }

    @Override
    public boolean isRememberChoice() {
        return rememberChoice;
    }

    public boolean isMobileAuthEnabled() {
        return mobileAuthEnabled;
    }

    @Override
    public AuthProcessor getPendingAuth() {
        return pendingAuth;
    }

    public boolean hasNoPendingAuth() {
        AuthProcessor pendingAuth = this.pendingAuth;
        // A pending processor that uses token selection counts as no pending auth.
        return pendingAuth == null || pendingAuth.usesTokenSelect();
    }

    public void setPendingAuth(AuthProcessor challenge) {
        pendingAuth = challenge;
    }

    public SslCertificateProblemDialog getSslProblemDialog() {
        return sslProblemDialog;
    }

    /**
     * After trusting the certificate for the host, it reads the redirect flag from the connection
     * context before logging out with RELOGIN, because the retry depends on it. A redirect is
     * repeated with the redirect URL set as the session token; otherwise a relogin is sent through
     * the navigator.
     */
    public final void acceptBadCertificate(String dlgName, final String host, X509Certificate cert) {
        CommonUtils2.logInfo("User confirmed BadSslCertificate in " + dlgName + " dialog for host=" + host);
        SslCertificateTrustStore.trustCertificate(host, cert);

        ConnectionHost connectionManager = getConnectionManager();
        ConnectionInfo connectionParams = connectionManager.getConnectionContext();
        CommonUtils2.logInfo("ConnectionParams=" + connectionParams);
        boolean isRedirected = connectionParams.isRedirected();
        LogoutManager.logoutWithReason(LogoutReason.RELOGIN);
        if (isRedirected) {
            final String url = connectionParams.getRedirectUrl();
            CommonUtils2.logInfo("repeat redirect to =" + url);
            connectionManager.setSessionToken(url);
        } else {
            CommonUtils2.logInfo("relogin");
            connectionManager.sendWithConnection(reloginHandler.getNavigator(), ConnectMode.RELOGIN);
        }
    }

    public static ConnectionHost getConnectionManager() {
        return AppFacade.getTradingIntents();
    }

    /**
     * Passing null picks the marker constructor, which only delegates to the no-arg one. Both
     * dialogs use hostActivity as their outer instance, so call this before showProblem or
     * onNeutral.
     */
    public void initDialogs() {
        sslProblemDialog = new SslCertificateProblemDialog(null);
        sslCertDialog = new SslCertificateDialog(null);
    }

    /**
     * An empty server address skips ADsaManager.onPaidUserAuthStarted and forces mobileAuthEnabled
     * to false. Otherwise mobile auth is on only when the config needs a password, hasB2fro is
     * true, and no startup mode requires read-write; a null startup mode counts as not requiring
     * it.
     */
    public void updateAuthState(AuthenticationHandler2.AuthConfig config) {
        String apType = getConnectionManager().getServerAddress();
        if (StringUtils.isNotEmpty(apType)) {
            ADsaManager.onPaidUserAuthStarted(config);
        }

        AppStartupParamsMgr.StartupMode startupMode = AppStartupParamsMgr.getStartupMode();
        mobileAuthEnabled = StringUtils.isNotEmpty(apType)
                && config.needsPassword()
                && config.hasB2fro()
                && (startupMode == null || !startupMode.rwModeRequire());
    }

    /**
     * Clears the pending auth and the background disconnect before passing params to the session
     * and token state, so later hasNoPendingAuth checks return true.
     */
    public void applyAuthParams(MobileAuthParams params) {
        setPendingAuth(null);
        ADsaManager.clearBackgroundDisconnect();
        getConnectionManager().getSessionState().onLogin(params);
        getConnectionManager().getTokenState().onLogin(params);
    }

    /**
     * Holds host, certificate and message between showProblem and the button callbacks: onPositive
     * uses host and cert, and onNeutral reuses cert and message.
     */
    public final class SslCertificateProblemDialog extends StateBoundSubscription.ButtonDialogState {
        public LabeledValue message;
        public String host;
        public X509Certificate cert;

        public SslCertificateProblemDialog(ConstructorMarker marker) {
            this();
        }

        public SslCertificateProblemDialog() {
            // Qualified superclass call: ButtonDialogState is an inner class of
            // StateBoundSubscription, so hostActivity must be its enclosing instance.
            hostActivity.super(StringIds.ssl_problem_title, StringIds.ssl_problem_first_option, StringIds.ssl_problem_second_option);
        }

        @Override
        public DialogBase buildDialog(Activity activity, String title, final int positiveBtnTextResId, final int negativeBtnTextResId, final int neutralBtnTextResId, final Runnable posButtonAction, final Runnable negButtonAction, final Runnable neutralButtonAction) {
            // The layout carries its own three buttons, so the overrides below return false for
            // default buttons and set up nothing.
            return new CollapsibleSection(activity, -1, message) {
                @Override
                public int getLayoutId() {
                    return LayoutIds.ssl_problem_dialog;
                }

                @Override
                public void bindSection(LabeledValue subable) {
                    super.bindSection(subable);
                    // Each button runs its action when one was given and then dismisses, so every
                    // choice closes the dialog.
                    final Button positiveButton = (Button) getContentView().findViewById(ViewIds.positive_button);
                    positiveButton.setText(positiveBtnTextResId);
                    positiveButton.setVisibility(View.VISIBLE);
                    positiveButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (posButtonAction != null) {
                                posButtonAction.run();
                            }
                            dismiss();
                        }
                    });

                    final Button negativeButton = (Button) getContentView().findViewById(ViewIds.negative_button);
                    negativeButton.setText(negativeBtnTextResId);
                    negativeButton.setVisibility(View.VISIBLE);
                    negativeButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (negButtonAction != null) {
                                negButtonAction.run();
                            }
                            dismiss();
                        }
                    });

                    final Button neutralButton = (Button) getContentView().findViewById(ViewIds.neutral_button);
                    neutralButton.setText(neutralBtnTextResId);
                    neutralButton.setVisibility(View.VISIBLE);
                    neutralButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (neutralButtonAction != null) {
                                neutralButtonAction.run();
                            }
                            dismiss();
                        }
                    });

                    // The message section is enabled once the buttons are wired.
                    message.setEnabled(true);
                }

                @Override
                public boolean showsDefaultButtons() {
                    return false;
                }

                @Override
                public void setupButtons(int posBtnTextResId, int negBtnTextResId, int neutralBtnResId, Runnable posBtnAction, Runnable negBtnAction, Runnable neutralBtnAction) {
                    // no buttons
                }

                @Override
                public void setupNeutralButton(Activity activity, int neutralTextResId, Runnable neutralBtnAction, Runnable negBtnAction ) {
                    // no buttons
                }
            };
        }

        @Override
        public void onPositive() {
            acceptBadCertificate("SslCertificateProblem", host, cert);
        }

        @Override
        public void onNegative() {
            CommonUtils2.logInfo("User canceled SslCertificateProblem dialog");
        }

        @Override
        public void onNeutral() {
            CommonUtils2.logInfo("open SslCertificate dialog");
            // The callback reopens this dialog under the same message name when the certificate
            // view's positive button is pressed.
            sslCertDialog.showCertificate(cert, new Runnable() {
                @Override
                public void run() {
                    show3(message.getName());
                }
            });
        }

        /**
         * Host and cert are stored before the message is built, so the button handlers see this
         * problem's values.
         */
        public void showProblem(String host, X509Certificate cert, String errorMsg) {
            this.cert = cert;
            this.host = host;

            message = new LabeledValue(StringResources.formatString(StringIds.ssl_problem_host_message, host), errorMsg);
            show3(message.getName());
        }
    }

    public final class SslCertificateDialog extends StateBoundSubscription.ButtonDialogState {
        public X509Certificate cert;
        public Runnable run;

        public SslCertificateDialog(ConstructorMarker marker) {
            this();
        }

        public SslCertificateDialog() {
            hostActivity.super(StringIds.ssl_certificate_title, Integer.MAX_VALUE, Integer.MAX_VALUE);
        }

        @Override
        public DialogBase buildDialog(Activity activity, String title, int positiveBtnTextResId, int negativeBtnTextResId, int neutralBtnTextResId, Runnable posButtonAction, Runnable negButtonAction, Runnable neutralButtonAction) {
            // Builds a new CertificateDialog around the cert stored by showCertificate.
            return new CertificateDialog(activity, positiveBtnTextResId, negativeBtnTextResId, posButtonAction, negButtonAction, cert);
        }

        @Override
        public void onPositive() {
            // Runs the callback passed to showCertificate.
            run.run();
        }

        @Override
        public void onNegative() {
            CommonUtils2.logInfo("User canceled SslCertificate dialog");
        }

        /**
         * The certificate is stored before show3, so buildDialog can read it.
         */
        public void showCertificate(X509Certificate cert, Runnable run) {
            this.cert = cert;
            this.run = run;
            super.show3("");
        }
    }
}
