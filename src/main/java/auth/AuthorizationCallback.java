package auth;

import account.Account;

import android.view.View;

import control.Control;

import utils.PrefixedLogger2;

/**
 * Follows the account chosen on a screen with an account chooser and whether the session may
 * trade for it (it may not in a read-only session or for a restricted account). A choice in the
 * chooser becomes the session's account; a change of the trading authorisation is told through
 * onAuthChanged.
 */
public class AuthorizationCallback {
    private static final PrefixedLogger2 LOG = new PrefixedLogger2("AuthorizationCallback");

    private View rootView;
    private Account account;
    private Boolean authorized;

    /**
     * @param rootView the screen's view that holds the account chooser
     * @param account  the account the screen starts with, or null for the session's account
     */
    public AuthorizationCallback(View rootView, Account account) {
        this.rootView = rootView;
        Control control = Control.getInstance();
        this.account = account != null || control == null ? account : control.getSelectedAccount();
        this.authorized = computeAuthorized(this.account);
    }

    /**
     * The user chose the account in the chooser: it becomes the session's account.
     */
    public void onAccountSelected(Account account) {
        Control control = Control.getInstance();
        if (control != null && account != null) {
            control.setCurrentAccount(account);
        }
        onAccountChanged(account);
    }

    /**
     * The screen's account changed.
     */
    public void onAccountChanged(Account account) {
        this.account = account;
        boolean now = computeAuthorized(account);
        if (authorized == null || authorized != now) {
            authorized = now;
            onAuthChanged();
        }
    }

    /**
     * The session may trade for the screen's account.
     */
    private boolean isAuthorized() {
        return Boolean.TRUE.equals(authorized);
    }

    /**
     * Trading authorisation for the screen's account changed; screens override this to follow it.
     */
    public void onAuthChanged() {
        LOG.debug("trading " + (isAuthorized() ? "authorized" : "not authorized") + " for " + account
                + (rootView != null ? " on " + rootView.getClass().getSimpleName() : ""));
    }

    public void destroy() {
        rootView = null;
        account = null;
    }

    public void dispose() {
        destroy();
    }

    private static boolean computeAuthorized(Account account) {
        Control control = Control.getInstance();
        return account != null && account != Account.NONE && !account.isRestricted() && (control == null || !control.isReadOnly());
    }
}
