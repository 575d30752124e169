/*
 * Base for order entry screens that hands order actions to its content fragment, cast to
 * OrderEntryCallbacks. It takes the order side from that fragment or from the launching intent,
 * routes refresh requests to the subclass's refreshWith, and adds counter extras to every activity
 * it starts when its own intent carries a counter.
 */
package app.activity.base;

import android.content.Intent;

import atws.shared.activity.orders.OrderEntryCallbacks;
import atws.shared.activity.orders.OrderResettable;

import control.TradeAction;

abstract public class OrderEditBaseActivity extends OrderTableBaseFragment implements OrderResettable {

    @Override
    public boolean isNavigationRoot() {
        return false;
    }

    @Override
    public void reset() {
        // The cast requires the content fragment to implement OrderEntryCallbacks; when there is
        // no content fragment, the call is skipped.
        OrderEntryCallbacks callbacks = (OrderEntryCallbacks) getContentFragment();
        if (callbacks != null) {
            callbacks.switchToOvernightTrading();
        }
    }

    @Override
    public void onRefreshRequested() {
        refresh();
    }

    public void onResumeDelegate() {
        OrderEntryCallbacks callbacks = (OrderEntryCallbacks) getContentFragment();
        if (callbacks != null) {
            callbacks.hideAndSuppressOvernightTradingAd();
        }
    }

    @Override
    public boolean isOrderEntryScreen() {
        return true;
    }

    public char getOrderSide() {
        OrderEntryCallbacks callbacks = (OrderEntryCallbacks) getContentFragment();
        // With no fragment the side starts as char 0. Whenever TradeAction.fromCode gives UNKNOWN,
        // the side comes from the intent's side extra instead, defaulting to 'B' when there is no
        // extra or no intent.
        char side = callbacks != null ? callbacks.getSideCode() : (char) 0;
        if (TradeAction.fromCode(side) == TradeAction.UNKNOWN) {
            side = getIntent() != null ? getIntent().getCharExtra("atws.act.contractdetails.orderSide", 'B') : 'B';
        }
        return side;
    }

    public void addCounterExtras(Intent intent) {
        // A counter of -1 means none was passed, so nothing is added; otherwise this class's name
        // and the counter are copied onto the outgoing intent.
        final int counter = getIntent().getIntExtra("atws.intent.counter", -1);
        if (counter != -1) {
            intent.putExtra("atws.intent.counter.class.name.delegate", getClass().getName());
            intent.putExtra("atws.intent.counter.delegate", counter);
        }
    }

    public void refresh() {
        // Every refresh request ends in the subclass's refreshWith with a null reason.
        refreshWith(null);
    }

    public abstract void refreshWith(final String reason);

    @Override
    public void startActivity(Intent intent) {
        // Both start paths add the counter extras before delegating, so each activity launched
        // from here receives them.
        addCounterExtras(intent);
        super.startActivity(intent);
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        addCounterExtras(intent);
        super.startActivityForResult(intent, requestCode);
    }

    /** Whether the screen shows a toolbar; order screens do by default. */
    public boolean hasToolbar() {
        return true;
    }

    /** The menu of the screen; none by default. */
    public int getMenuResId() {
        return -1;
    }

    /** The order subscription of the content fragment, or null when there is none. */
    public atws.shared.activity.orders.BaseOrderFragment getOrderEditDialog() {
        OrderEntryCallbacks callbacks = (OrderEntryCallbacks) getContentFragment();
        return callbacks != null ? callbacks.getSubscription() : null;
    }
}
