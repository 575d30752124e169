/*
 * Runs the post-login sequence in two stages. run() requests Impact lens states when they apply,
 * clears session and time-series data and refreshes the portfolio. It then either starts step 2 at
 * once or waits for the CCP watchlist sync, which reports through a DelayedRunnableCallback. Step
 * 2 goes through WorkerSubsystem.postTask into loginStep2, which applies config defaults, resets
 * the login helper, initialises accounts, quotes and history, requests web app descriptors and
 * reports that login is complete. Both stages return early if the login was cancelled.
 */
package app.attrs;

import account.Account;

import session.ActiveSession;

import atws.activity.melneno.restapiwebapp.lens.LensStatesManager;
import atws.app.TwsApp;
import atws.shared.app.WorkerSubsystem;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import history.TimeSeriesManager;

import app.fix.AlertMessage;
import app.http2.CqeManager;
import app.logging.Logger;

import melneno.JsonPostRequest;
import melneno.WebAppDescriptorsDownloadCommand;
import melneno.WebDrivenCallback;
import melneno.WebDrivenCommand;

import org.json.JSONException;
import org.json.JSONObject;

import utils.PrefixedLogger2;

import utils.FeaturesHelper;

/**
 * Task run after login: clears session data, syncs the watchlists and then runs the second login step.
 */
public class PostLoginTask implements Runnable {
    public final LoginSubscription loginSubscription;

    public PostLoginTask( LoginSubscription loginSubscription ) {
        this.loginSubscription = loginSubscription;
    }

    /**
     * Registered in loginStep2 through FeaturesHelper.runWhenLoaded, so login step 1 fires once
     * the features are loaded, which may be after the rest of loginStep2 has run.
     */
    public final void onFeaturesLoaded() {
        LoginSubscription.onLoginStep1(loginSubscription);
    }
    
    public final void loginStep2() {
        // Checked again because this runs later as a posted task, so the login may have been
        // cancelled since run() returned.
        if (LoginSubscription.isLoginCancelled(loginSubscription))
            return;
        
        // Defaults are marked as applied only while the helper reports a connection, and this
        // happens before the helper is reset below.
        if  (LoginSubscription.getLoginHelper(loginSubscription).isConnected()) {
            ConfigStorage cfgStorage = LoginSubscription.getConfigStorage();
            if (!cfgStorage.isDefaultsApplied()) {
                cfgStorage.setDefaultsApplied( true );
            }
        }
        

        LoginSubscription.getLoginHelper(loginSubscription).reset();

        LoginSubscription.progressIndicator.setState( LoginSubscription.getProgressState(loginSubscription) );

        FeaturesHelper.getInstance().runWhenLoaded( this::onFeaturesLoaded );

        // Accounts, quotes and history are initialised before descriptors are requested.
        // Completion is reported right after these calls return, while the descriptor reply
        // arrives later through its callback.
        LoginSubscription.initAccounts(loginSubscription);
        LoginSubscription.initQuotes(loginSubscription);
        LoginSubscription.initHistory(loginSubscription);
        requestWebAppDescriptors();
        
        LoginSubscription.notifyLoginComplete(loginSubscription);
        CqeManager.requestStartupMessages(TwsApp.getInstance());
    }

    @Override
    public void run() {

        if (LoginSubscription.isLoginCancelled(loginSubscription))
            return;
            
        final Control control = Control.getInstance();

        // Lens states are requested only for an Impact account in a non-global-trader app, and
        // only if an account is selected; otherwise just a warning is logged.
        if( control.hasImpactAccount() && AppType.impactNonGlobalTrader() ){
            final Account selectedAccount = control.getSelectedAccount();
            if( selectedAccount != null ){
                LensStatesManager.getInstance().request( TwsApp.getInstance(), selectedAccount.getId() );
            } else {
                loginSubscription.getLog().warn( ".onLoginImp step2Task. Can't request for Impact settings. Account is null" );
            }
        }
        ActiveSession.clear();

        TimeSeriesManager timeSeriesManager = LoginSubscription.getControl().getTimeSeries();
        if (timeSeriesManager != null) {
            timeSeriesManager.clearAll();
        }

        LoginSubscription.getLoginHelper(loginSubscription).getPortfolioProvider().refresh();

        Runnable step2Task = this::runLoginStep2OnUi;

        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Settings that exist but are not yet loaded skip the CCP sync and go straight to step 2;
        // null or loaded settings wait for the sync.
        if(settings != null && !settings.isLoaded()){
            step2Task.run();
        } else {
            // step 2 runs once the CCP watchlist sync reports back
            WatchlistToCcpStorageMgr.CcpListsSync sync = new DelayedRunnableCallback( this, step2Task );

            WatchlistToCcpStorageMgr.getWatchlistFromCcpCloud( sync );
            WatchlistToCcpStorageMgr.updateScannersInCcpCloud( sync );
            // Both requests share one listener, and each onSyncResult call on it runs step 2;
            // scheduleRetry is armed only after both requests are sent.
            sync.scheduleRetry();
        }
        // finishLogin does not wait for step 2; it runs here whenever chart time zones are
        // allowed.
        if( AllowedFeatures.isChartTimeZoneAllowed() ) {
            LoginSubscription.finishLogin(loginSubscription);
        }


    }

    /**
     * Asks the server for the web apps' descriptor files (webapps.json, columns.json, ...) with the
     * versions held; its "DL" reply is saved and loaded by WebAppDescriptorsDownloadCommand.
     */
    public static void requestWebAppDescriptors() {
        final Logger log = new PrefixedLogger2("PostLoginTask");
        // Routing messages are only logged. Command replies carry the descriptor body, and JSON
        // errors in it are logged, not thrown.
        WebDrivenCallback callback = new WebDrivenCallback() {
            @Override
            public void onMessage(String routing) {
                log.warn(".requestWebAppDescriptors " + routing);
            }

            @Override
            public void onCommand(JSONObject body, AlertMessage header) {
                try {
                    WebAppDescriptorsDownloadCommand.handleFileDescriptorResponse(body, log);
                } catch (JSONException e) {
                    log.err(".requestWebAppDescriptors " + e.getMessage());
                }
            }
        };
        String request = new WebAppDescriptorsDownloadCommand().toString();
        Control.getInstance().sendMessage(JsonPostRequest.create(null, "DL", request, false), new WebDrivenCommand(callback, "DL", "descriptors"));
    }

    public final void runLoginStep2OnUi() {
        // Step 2 is handed to WorkerSubsystem.postTask instead of being called directly, both from
        // run() and from the sync listener.
        WorkerSubsystem.postTask( this::loginStep2 );
    }
}
