/*
 * Static factories for the dialogs the login form shows: no-network, offline and retry dialogs, an
 * info panel and a progress dialog. The no-network and offline dialogs share configureDialog,
 * which picks their buttons from the app facade's readiness at creation time: when ready, a button
 * that launches account management through SSO plus cancel, otherwise only OK. The retry dialog
 * sets its own buttons and hands its action to runWhenReady only when Activate is pressed. Each
 * message text is passed through LocalizedStrings.replaceTokens with the ${mobileTws} token.
 */
package app.locale;

import resources.StringResources;

import app.dialog3.CheckDialog;
import app.dialog3.CollapsibleSection;
import app.dialog3.ColoredButtonDialog;
import app.nav.AppFacade;
import app.resources.StringIds;
import app.sso.SsoAuthenticator;
import app.strings.LocalizedStrings;

import ssoserver.SsoAction;

import atws.shared.ui.SafeProgressDialog;
import atws.shared.util.BaseUIUtil;

import android.app.Activity;
import android.app.ProgressDialog;

import helpers.Checks;

/**
 * Dialogs for LoginForm
 */
public abstract class LoginDialogs {

    /**
     * Sets the buttons according to readiness, clears the dismiss action in both branches, and
     * returns the same instance it was given so the factories can return it directly.
     */
    public static CheckDialog configureDialog(final Activity activity, CheckDialog dialog) {
        if (Checks.isEnabled(AppFacade.getInstance().isReady())) {
            dialog.setPositiveButton(LocalizedStrings.getString(LocalizedStrings.launchAccountManagement), new Runnable() {
                @Override
                public void run() {
                    launchSsoLogin(activity);
                }
            });
            // Cancel is given no action of its own.
            dialog.setCancelButton(StringResources.getString(StringIds.cancel), null);
        } else {
            dialog.setPositiveButton(StringResources.getString(StringIds.ok), null);
        }
        dialog.setDismissAction(null);
        return dialog;
    }

    public static CheckDialog createNoNetworkDialog(final Activity activity) {
        // Unlike the offline dialog, this one is built with a null title.
        final CheckDialog dialog = new CheckDialog(activity, 47, false, false, null);
        dialog.setMessageText(LocalizedStrings.replaceTokens(LocalizedStrings.getString(LocalizedStrings.expressLoginBodyNotActiveAd), "${mobileTws}"));
        return configureDialog(activity, dialog);
    }

    public static CheckDialog createOfflineDialog(final Activity activity) {
        final CheckDialog dialog = new CheckDialog(activity, 42, false, false, LocalizedStrings.getString(LocalizedStrings.expressLoginTitleNotActive));
        dialog.setMessageText(LocalizedStrings.replaceTokens(LocalizedStrings.getString(LocalizedStrings.expressLoginBodyNotActive), "${mobileTws}"));
        return configureDialog(activity, dialog);
    }

    public static CheckDialog createRetryDialog(final Activity activity, final Runnable retryAction) {

        String title = LocalizedStrings.getString(LocalizedStrings.expressLoginTitleActive);
        // Built as a ColoredButtonDialog yet returned as a CheckDialog, so it must be a subtype;
        // it skips configureDialog, so its buttons never depend on readiness.
        final ColoredButtonDialog dialog = new ColoredButtonDialog(activity, 41, false, false, title);
        dialog.setMessageText(LocalizedStrings.replaceTokens(LocalizedStrings.getString(LocalizedStrings.expressLoginBodyActive), "${mobileTws}"));
        dialog.setPositiveButton(LocalizedStrings.getString(LocalizedStrings.activate), new Runnable() {
            @Override
            public void run() {
                // Readiness is consulted when Activate is pressed, not when the dialog is built;
                // retryAction goes to runWhenReady on the app facade.
                AppFacade.getInstance().runWhenReady(retryAction);
            }
        });
        dialog.setCancelButton(LocalizedStrings.getString(LocalizedStrings.noThanks), null);
        dialog.setDismissAction(null);
        return dialog;
    }

    public static CollapsibleSection createInfoPanel(Activity activity) {
        // Returns a CollapsibleSection from BaseUIUtil.createProgressDialog, with the message read
        // from the current session state of the trading intents.
        return BaseUIUtil.createProgressDialog(activity, 46, AppFacade.getTradingIntents().getSessionState().getDialogMessage());
    }

    public static ProgressDialog createProgressDialog(Activity activity) {
        ProgressDialog dialog = new SafeProgressDialog(activity);
        dialog.setMessage(LocalizedStrings.getString(LocalizedStrings.activatingExpressLogin));
        dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The horizontal bar is fixed at 50 and nothing here updates it, so it shows a constant
        // halfway mark rather than real progress.
        dialog.setProgress(50);
        return dialog;
    }

    public static void launchSsoLogin(final Activity activity) {
        // Reached from the positive button configureDialog adds when the app is ready; opens SSO
        // with the MOBILE_READONLY action.
        SsoAuthenticator.openSsoByType(activity, SsoAction.MOBILE_READONLY);
    }
}
