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
        // Made here, so a subclass reads its chart's subscription right after super(key).
        m_chartSubscription = createChildSubscription(key);
    }

    /**
     * The chart's subscription; screens with their own chart flavour override this.
     */
    public Subscription createSubscription() {
        return createRowSubscription();
    }

    /**
     * The subscription of the screen's rows (a read-only chart unless the screen says otherwise).
     */
    public Subscription createRowSubscription() {
        return createChartPanel();
    }

    public Subscription createChartPanel() {
        return new ChartSubscription(this, false, ChartView.Mode.readonly);
    }

    /**
     * The chart's subscription for this screen's key; screens whose chart depends on the key (or
     * on another screen's chart) override this. Null when the screen has no chart.
     */
    public Subscription createChildSubscription(BaseSubscription.SubscriptionKey key) {
        return createSubscription();
    }

    public Subscription getSubscription() {
        if (m_chartSubscription == null) {
            m_chartSubscription = createChildSubscription(getKey());
        }
        return m_chartSubscription;
    }

    /** Sets the chart's subscription, for screens that make it after construction. */
    public void setChildSubscription(Subscription subscription) {
        m_chartSubscription = subscription;
    }

    /** The chart's subscription, the model of the screen's chart (as getSubscription). */
    public Subscription getModel() {
        return getSubscription();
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
        Subscription chart = getSubscription();
        if (chart != null) {
            chart.onAttach(host);
        }
    }

    public void onDetachSubscription(BaseFragmentHost host) {
        Activity activity = host.getActivity();
        Subscription chart = getSubscription();
        if (activity != null && chart != null) {
            chart.onDetach(activity);
        }
    }

    /** The activity was bound: the chart is bound to it too. */
    public void onBindActivity(Activity activity) {
        Subscription chart = getSubscription();
        if (chart != null) {
            chart.onCreate(activity);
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
        onBindActivity(activity);
    }

    @Override
    public void onActivityDetached(Activity activity) {
        Subscription chart = getSubscription();
        if (chart != null) {
            chart.onDetach(activity);
        }
        super.onActivityDetached(activity);
    }

    @Override
    public void onSubscriptionStart() {
        super.onSubscriptionStart();
        Subscription chart = getSubscription();
        if (chart != null) {
            chart.enable();
        }
    }

    @Override
    public void onSubscriptionEnd() {
        Subscription chart = getSubscription();
        if (chart != null) {
            chart.disable();
        }
        super.onSubscriptionEnd();
    }
}
