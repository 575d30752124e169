/*
 * Subscription for the portfolio web page, opened at the relative URL "portfolio", with a one-shot
 * flag that marks a snapshot as pending. markSnapshotPending sets the flag. consumeSnapshotPending
 * returns and clears it atomically, so after each mark only one caller sees true.
 */
package atws.activity.portfolio;

import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import java.util.concurrent.atomic.AtomicBoolean;

import x2.UrlBuilderBase;

public class PortfolioWebSubscription extends RestWebAppSubscription {

    public final AtomicBoolean snapshotPending = new AtomicBoolean(false);

    public PortfolioWebSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        // The params get their relative URL set before they reach the base subscription.
        super(subscriptionKey, webAppParams.setRelUrl("portfolio"));
    }

    public boolean consumeSnapshotPending() {
        return snapshotPending.getAndSet(false);
    }

    public void markSnapshotPending() {
        snapshotPending.set(true);
    }

    @Override
    public void onSubscriptionEnd() {
        // The GUI component is detached before the base class ends the subscription.
        setGuiComponent(null);
        super.onSubscriptionEnd();
    }

    @Override
    public String getSubscriptionName() {
        return "PortfolioWebFragmentSubscription";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new UrlBuilderBase(this, getWebAppParams());
    }
}
