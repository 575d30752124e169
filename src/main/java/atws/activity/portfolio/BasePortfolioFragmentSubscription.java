/*
 * Ties a portfolio page subscription to its hosting fragment and to a queued table container. The
 * constructor registers the instance with the subscription manager. Fragment bind and unbind calls
 * are passed to the fragment before the base class runs. When a fragment is bound, the container
 * is hidden, the fragment's adapter is attached, and the container is shown again if the
 * subscription is live. Subscribing shows the container, clears the shared progress state and
 * requests the base currency; unsubscribing hides the container and drops the web fragment
 * reference. The progress state also serves as the portfolio settings handle, and its callback
 * finishes the hosting activity.
 */
package atws.activity.portfolio;

import android.app.Activity;

import androidx.fragment.app.FragmentActivity;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.ActivityChartHelper;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.ExpandedRowSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import app.contracts.ContractOpener;

import currency.BaseCurrencyProvider;

import java.util.List;

import portfolio.Position;

/**
 * Encapsulates Portfolio fragment subscription.
 */
public abstract class BasePortfolioFragmentSubscription extends ActivityChartHelper implements PortfolioSubscriptionHandle {

    /**
     * Table container that this subscription shows and hides; it is replaced through setContainer.
     */
    public PortfolioQueuedTable container;
    /**
     * Cleared on every unsubscribe, so it must be set again after the next subscribe.
     */
    public PortfolioWebFragment webFragment;

    /**
     * Shared progress state. refresh clears it, and getPortfolioSettings hands it to tables, which
     * set a message and start it for slow sorts. Its callback finishes the bound activity.
     */
    public final StateBoundSubscription.ProgressDialogState resubscribeTask = new StateBoundSubscription.ProgressDialogState(true, this::closeActivity);

    public BasePortfolioFragmentSubscription(PortfolioQueuedTable container, BaseSubscription.SubscriptionKey key) {
        super(key);
        // Registration happens during construction, so every instance is known to the subscription
        // manager from creation; the container field is assigned only after this call.
        app.attrs.SubscriptionMgr.setSubscription(this);
        this.container = container;
    }

    /**
     * Callback of the progress state; it does nothing when no activity is bound.
     */
    private void closeActivity() {
        Activity activity = activity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public void onFragmentBound(BaseFragmentHost view) {
        // Hiding comes before the base bind, so the container is reset while the new fragment
        // takes over.
        container.onHide();
        super.onFragmentBound(view);
        // the bound fragment's table shows the rows of this subscription's model
        ((BasePortfolioFragment) view).attachAdapter();
        if (isSubscribed()) {
            container.onShow(); // a new page fragment bound while subscribed: the reset container asks for its rows again
        }
    }

    @Override
    public void onActivityUnbind(Activity activity) {}

    @Override
    public void onFragmentUnbind(BaseFragmentHost view) {
        // Unbinding notifies the fragment before the base class releases it, the mirror of
        // onFragmentBind.
        BasePortfolioFragment fragment = (BasePortfolioFragment) view;
        fragment.onSubscriptionUnbind();
        super.onFragmentUnbind(view);
    }

    @Override
    public void onActivityBind(final Activity activity) {}

    @Override
    public void refresh() {
        // Runs on both subscribe and unsubscribe, so any progress started by a slow sort is
        // cleared at each transition.
        clearStateSync(resubscribeTask);
    }

    @Override
    public void onFragmentBind(BaseFragmentHost view) {
        BasePortfolioFragment fragment = (BasePortfolioFragment) view;
        fragment.onSubscriptionBind();
        super.onFragmentBind(view);
    }

    @Override
    public void onSubscribe() {
        // The container is shown before the base subscribe runs. A base currency request is issued
        // on every subscribe; its result goes to an empty handler and failures are ignored.
        container.onShow();
        refresh();

        logger().log(".onSubscribe", true);

        BaseCurrencyProvider.instance.requestBaseCurrency(new BaseCurrencyProvider.BaseCurrencyCallback() {
            @Override
            public void onFail(String error) {}

            @Override
            public void onData(Object data) {
                onCurrencies((List) data);
            }

            public void onCurrencies(List list) {}
        });

        super.onSubscribe();
    }

    @Override
    public void onUnsubscribe() {
        // Unlike onSubscribe, the base class runs first here and the container is hidden
        // afterwards.
        super.onUnsubscribe();
        container.onHide();
        webFragment = null;
        refresh();

        logger().log(".onUnsubscribe", true);
    }

    @Override
    public StateBoundSubscription.ProgressDialogState getPortfolioSettings() {
        return resubscribeTask;
    }

    @Override
    public void resubscribe() {
        // Two cases mark the request as ignored: no bound fragment, or a fragment with no host
        // activity. The base resubscribe runs afterwards in all three cases.
        BaseFragmentHost fragment = getFragment();
        if (fragment == null) {
            logger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since no bound fragment", true);
            ignoreSubscribeRequest();
        } else if (fragment.getHostActivity() == null) {
            logger().log("BasePortfolioFragmentSubscription.resubscribe: ignoreSubscribeRequest since fragment is not active", true);
            ignoreSubscribeRequest();
        }
        super.resubscribe();
    }

    @Override
    public ExpandedRowSubscription getPageModel() {
        // The cast holds for PortfolioFragmentSubscription, whose createSubscription returns an
        // ExpandedRowSubscription.
        return (ExpandedRowSubscription) getSubscription();
    }

    public PortfolioQueuedTable getContainer() {
        return container;
    }

    public void setContainer(PortfolioQueuedTable container) {
        this.container = container;
    }

    public void openContractDetails(final Position position, final Runnable callback) {
        // Opening details needs a FragmentActivity; with no activity or another kind, only an
        // error is logged and the callback is not run.
        Activity activity = activity();
        if (activity instanceof FragmentActivity) {
            new ContractOpener().openPosition(new StateBoundSubscription.ProgressState(), (FragmentActivity) activity, position, callback);
        } else {
            logger().error(".openContractDetails can't open contract details. Activity is not instance of FragmentActivity. Activity: " + activity);
        }
    }

    public PortfolioWebFragment getWebFragment() {
        return webFragment;
    }

    public void setWebFragment(PortfolioWebFragment webFragment) {
        this.webFragment = webFragment;
    }
}
