package atws.shared.activity.base;

import android.app.Activity;
import android.content.res.Resources;

import atws.activity.base.BaseFragmentHost;
import atws.shared.chart.ChartView;

/**
 * A screen subscription that carries a chart: the chart's own subscription (createSubscription)
 * follows the screen, it is bound with the activity and the fragment and subscribed while the
 * screen is.
 */
public abstract class ActivityChartHelper extends StateBoundSubscription {

    private Subscription m_chartSubscription;

    public ActivityChartHelper(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /**
     * The chart's subscription; screens with their own chart flavour override this.
     */
    public Subscription createSubscription() {
        return new ChartSubscription(this, false, ChartView.Mode.readonly);
    }

    public Subscription getSubscription() {
        if (m_chartSubscription == null) {
            m_chartSubscription = createSubscription();
        }
        return m_chartSubscription;
    }

    public ChartSubscription getChartSubscription() {
        return (ChartSubscription) getSubscription();
    }

    public Object getChartOwner() {
        return getSubscription();
    }

    /**
     * The parent screen's subscription (the activity's, for a fragment).
     */
    public BaseSubscription getActivitySubscription() {
        return getParent();
    }

    /**
     * The chart spans the screen's width.
     */
    public int getChartAreaWidth() {
        Activity activity = getActivity();
        Resources resources = activity != null ? activity.getResources() : Resources.getSystem();
        return resources.getDisplayMetrics().widthPixels;
    }

    /**
     * Called by the chart once its loading hourglass was cleared.
     */
    public void onStatesCleared() {
        logger().log(".onStatesCleared", true);
    }

    public void onAttachSubscription(BaseFragmentHost host) {
        getSubscription().onAttach(host);
    }

    public void onDetachSubscription(BaseFragmentHost host) {
        Activity activity = host.getActivity();
        if (activity != null) {
            getSubscription().onDetach(activity);
        }
    }

    @Override
    public void onFragmentAttached(BaseFragmentHost host) {
        super.onFragmentAttached(host);
        onAttachSubscription(host);
    }

    @Override
    public void onFragmentDetached(BaseFragmentHost host) {
        onDetachSubscription(host);
        super.onFragmentDetached(host);
    }

    @Override
    public void onActivityAttached(Activity activity) {
        super.onActivityAttached(activity);
        getSubscription().onCreate(activity);
    }

    @Override
    public void onActivityDetached(Activity activity) {
        getSubscription().onDetach(activity);
        super.onActivityDetached(activity);
    }

    @Override
    public void onSubscriptionStart() {
        super.onSubscriptionStart();
        getSubscription().enable();
    }

    @Override
    public void onSubscriptionEnd() {
        getSubscription().disable();
        super.onSubscriptionEnd();
    }
}
