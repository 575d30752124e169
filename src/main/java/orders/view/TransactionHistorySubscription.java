/*
 * Subscription that asks for no data; it only listens for a local broadcast and records, in an
 * AtomicBoolean, that one arrived while no fragment host was bound, for a later reader of
 * getInvalidated.
 */
package orders.view;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.base.BaseFragmentHost;
import atws.app.TwsApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.StateBoundSubscription;

import java.util.concurrent.atomic.AtomicBoolean;

public class TransactionHistorySubscription extends StateBoundSubscription {

    public final AtomicBoolean invalidated = new AtomicBoolean(false);

    public TransactionHistorySubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
        // The receiver field is already built here, since instance field initializers run before
        // the constructor body; it stays registered until destroy.
        LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).registerReceiver(invalidateReceiver, new IntentFilter("INVALIDATE_LORVAVIA_PAGES"));
    }

    public final BroadcastReceiver invalidateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // With a host bound, the broadcast is ignored and the flag keeps its value.
            if (getFragmentHost() == null) {
                invalidated.set(true);
            }
        }
    };

    @Override
    public void subscribe() {
    }

    @Override
    public void unsubscribe() {
    }

    @Override
    public void destroy(BaseFragmentHost fragmentHost) {
        LocalBroadcastManager.getInstance(TwsApp.getInstance().getApplicationContext()).unregisterReceiver(invalidateReceiver);
        super.destroy(fragmentHost);
    }

    public AtomicBoolean getInvalidated() {
        return invalidated;
    }

    @Override
    public String subscriptionName() {
        return "TransactionHistorySubscription";
    }
}
