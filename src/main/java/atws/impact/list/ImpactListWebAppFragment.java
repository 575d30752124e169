/*
 * Impact lens web-app fragment on an ImpactListSubscription, reporting an empty title and its own
 * subscription name.
 */
package atws.impact.list;

import atws.activity.melneno.restapiwebapp.lens.impact.ImpLensWebAppFragment;

import impactlist.ImpactListSubscription;

public final class ImpactListWebAppFragment extends ImpLensWebAppFragment<ImpactListSubscription> {
    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactListWebAppFragment";
    }
}
