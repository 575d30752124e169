/*
 * Hosts the Balances web app as a REST web-app subscription and hooks it to the control layer and
 * to a local broadcast. Building the subscription registers a receiver for the
 * "PortfolioPagesEditorClosed" action, and onDetach unregisters it. onStart subscribes to updates
 * and sends a Balances web-driven command through Control, keeping it so that onStop can remove
 * the same command before unsubscribing. The nested URL logic builds the page from init data with
 * header, footer, filter, sort, refresh, edit, selection, drag and page switching all turned off.
 */
package balances;

import app.logging.StringUtils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenView;
import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import control.Control;

import org.json.JSONObject;

import melneno.RestWebAppName;
import melneno.WebAppHandshake;
import melneno.WebDrivenCommand;

public class BalancesWebAppSubscription extends RestWebAppSubscription {
    /**
     * Command sent in onStart; onStop passes this same reference to removeWebDrivenCommand, so it
     * must be set before onStop runs.
     */
    public WebDrivenCommand command;

    public BalancesWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams params){
        super(key, params);
        // Registered on the application context's broadcast manager rather than the host's, so it
        // outlives views; onDetach must unregister it.
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).registerReceiver(pagesEditorClosedReceiver, new IntentFilter("PortfolioPagesEditorClosed"));
    }

    public final BroadcastReceiver pagesEditorClosedReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Checks the action again, even though the filter only admits this action, before
            // clearing the editor-open flag.
            if (StringUtils.areEqual(intent.getAction(), "PortfolioPagesEditorClosed")) {
                setPagesEditorOpen(false);
            }
        }
    };

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        // Passes the subscription itself as the web-driven host and the shared init data to the
        // URL logic.
        return new BalancesUrlLogic(this, RestWebAppName.BALANCES, initData);
    }

    @Override
    public String getSubscriptionName() {
        return "BalancesWebAppSubscription";
    }

    @Override
    public WebDrivenCommand.Type getCommandType() {
        return WebDrivenCommand.Type.BALANCES;
    }

    @Override
    public void onDetach(BaseFragmentHost host) {
        LocalBroadcastManager.getInstance(TwsApp.getInstance()).unregisterReceiver(pagesEditorClosedReceiver);
        super.onDetach(host);
    }

    @Override
    public String parseUrl(JSONObject protocol) {
        return extractUrl(protocol);
    }

    @Override
    public WebAppHandshake createResponseHandler() {
        // Handshake keyed by this web app with a null second argument; the empty addPayload adds
        // nothing to the outgoing payload.
        return new WebAppHandshake(webAppKey(), null) {
            @Override
            public void addPayload(JSONObject payload) {}
        };
    }

    @Override
    public void onStart() {
        super.onStart();

        subscribeToUpdates();
        // The local variable hides the field until the assignment below stores it.
        WebDrivenCommand command = new WebDrivenCommand(webAppId(), commandCallback(), getCommandType().type());
        Control.getInstance().sendWebDrivenCommand(command);
        this.command = command;
    }

    @Override
    public void onStop() {
        // Runs before unsubscribeFromUpdates and before the superclass stop, which is the reverse
        // of the order used in onStart.
        Control.getInstance().removeWebDrivenCommand(command);
        unsubscribeFromUpdates();
        super.onStop();
    }

    @Override
    public void reload() {
        reloadWebApp();
    }

    public static class BalancesUrlLogic extends RestWebAppInitDataLogic {
        public BalancesUrlLogic(WebDrivenHost webDrivenHost, RestWebAppName portfolio, WebAppParams webAppParams) {
            super(webDrivenHost, portfolio, webAppParams);
        }

        @Override
        public boolean shouldSkipSso() {
            // The only flag that is not fixed; it follows WebDrivenView's global SSO setting.
            return WebDrivenView.isSsoDisabled();
        }

        @Override
        public boolean showsHeader() {
            return false;
        }

        @Override
        public boolean allowsFilter() {
            return false;
        }

        @Override
        public boolean allowsRefresh() {
            return false;
        }

        @Override
        public boolean allowsSort() {
            return false;
        }

        @Override
        public boolean allowsEdit() {
            return false;
        }

        @Override
        public boolean showsFooter() {
            return false;
        }

        @Override
        public boolean allowsSelection() {
            return false;
        }

        @Override
        public boolean allowsDrag() {
            return false;
        }

        @Override
        public boolean allowsPageSwitch() {
            return false;
        }
    }
}
