/*
 * Base logic for REST web apps tied to the selected account. It stores the id of the account that
 * is selected at construction. While registered, it can also listen for lens user-state changes
 * and reload the web app on the UI thread when a state really changes. Listening is paired:
 * registerStateListener adds the listener after calling super, and unregisterStateListener removes
 * it before calling super.
 */
package atws.activity.melneno.restapiwebapp.lens;

import app.logging.StringUtils;

import account.Account;

import android.app.Activity;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.shared.web.WebAppParams;

import control.Control;

import melneno.RestWebAppName;

/**
 * This class is intended as a base class for any rest web apps that depends on currently selected account
 */
public abstract class AccountAwareLensWebApp extends RestWebAppInitDataLogic implements LensStatesManager.UserStateListener {
    /**
     * Fixed at construction and checked on both add and remove, so the listener is only removed
     * from LensStatesManager if it was also added.
     */
    public final boolean registerStates;
    /**
     * Id of the account selected when this app was created
     */
    public String accountId;

    /**
     * @param registerStates true will register a state listener on {@link #registerStateListener()}.
     */
    public AccountAwareLensWebApp(WebDrivenHost host, RestWebAppName restWebAppname, boolean registerStates, WebAppParams rpcParams) {
        super(host, restWebAppname, rpcParams);
        Account account = Control.getInstance().getSelectedAccount();
        // With no selected account, accountId stays null.
        if (account != null) {
            accountId = account.getAccountId();
        }
        this.registerStates = registerStates;
    }

    @Override
    public void unregisterStateListener() {
        if (registerStates) {
            LensStatesManager.getInstance().removeListener(this);
        }
        super.unregisterStateListener();
    }
    
    @Override
    public String getAccountName(Account account) {
        // The account argument is ignored; the value shared by all accounts from the web app
        // params is passed through StringUtils.notNull, and "" is returned when there are no
        // params.
        return getWebAppParams() != null ? StringUtils.notNull(getWebAppParams().getValueForAllAccounts()) : "";
    }

    public String getAccountDisplayName(Account account) {
        return getAccountName(account);
    }

    public boolean hasAccountSelector() {
        return true;
    }

    @Override
    public void registerStateListener() {
        super.registerStateListener();
        if (registerStates) {
            LensStatesManager.getInstance().addListener(this);
        }
    }

    @Override
    public void onUserStateChanged(String accountId, LensStatesManager.UserState oldState, LensStatesManager.UserState newState) {
        // A callback where old and new states are equal causes no reload, and with no host
        // activity the change is dropped without a reload.
        if (oldState != newState) {
            Activity activity = m_host.getActivity();
            if (activity != null) {
                activity.runOnUiThread(this::reloadWebApp);
            }
        }
    }

    /**
     * Final, so every state-change reload goes through reload(true).
     */
    public final void reloadWebApp() {
        reload(true);
    }

}
