package orders.view;

import android.app.Activity;

import atws.activity.base.BaseFragmentHost;
import atws.activity.jaltavio.TransactionsContainerFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.web.WebAppParams;

import control.Control;

import ssoserver.SsoAction;

import webview.LoginActionHandler;

/**
 * Behind the transactions screen: when subscribed it shows the transaction history web app, or,
 * while the session is read-only, the container's login prompt; startLogin begins the full login
 * that the web app needs.
 */
public class TransactionsPresenter extends LoginActionHandler {

    public TransactionsPresenter(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    @Override
    public void onSubscribe() {
        super.onSubscribe();
        BaseFragmentHost host = getFragmentHost();
        if (!(host instanceof TransactionsContainerFragment)) {
            return;
        }
        TransactionsContainerFragment container = (TransactionsContainerFragment) host;
        if (Control.getInstance().authStore().isReadOnlyMode()) {
            container.onHostReady();
        } else {
            container.showUrl(new WebAppParams().setSsoAction(SsoAction.VIEW_TRANS_HISTORY));
        }
    }

    /** Starts the full login; the screen shows the web app when it is subscribed again. */
    public void startLogin() {
        Activity activity = getActivity();
        RoRwSwitchLogic.startFullAuth(activity);
    }

    @Override
    public String getSubscriptionName() {
        return "TransactionsPresenter";
    }
}
