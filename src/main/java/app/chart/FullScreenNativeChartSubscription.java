/*
 * Ties a FullScreenChartMarketData, built with the default field set, to the lifecycle of its
 * state-bound base class. Subscribe and unsubscribe events are forwarded to it, while fragment
 * bind and unbind attach or detach the host as its record listener.
 */
package app.chart;

import control.RecordListener;

import atws.activity.base.BaseFragmentHost;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import control.Record;

public class FullScreenNativeChartSubscription extends StateBoundSubscription {
    public final FullScreenChartMarketData marketData;

    public FullScreenNativeChartSubscription(BaseSubscription.SubscriptionKey s, Record record) {
        super(s);
        marketData = new FullScreenChartMarketData(record, FullScreenChartMarketData.buildDefaultFields(), logger());
    }

    @Override
    public void onFragmentUnbind(BaseFragmentHost fragmentHost) {
        // The host stops being the listener before the base unbind runs.
        marketData.clear();
        super.onFragmentUnbind(fragmentHost);
    }

    @Override
    public void onFragmentBind(BaseFragmentHost fragmentHost) {
        super.onFragmentBind(fragmentHost);

        // A host that does not implement RecordListener is bound with no listener attached.
        if (fragmentHost instanceof RecordListener) {
            marketData.update((RecordListener) fragmentHost);
        }
    }

    @Override
    public void onSubscribe() {
        marketData.subscribe();
    }

    @Override
    public void onUnsubscribe() {
        marketData.unsubscribe();
    }

    @Override
    public String loggerName() {
        return "FullScreenNativeChartSubscription";
    }

}
