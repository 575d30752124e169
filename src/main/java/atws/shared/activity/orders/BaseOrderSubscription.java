package atws.shared.activity.orders;

import android.app.Activity;
import android.widget.Toast;

import atws.shared.activity.base.BaseSubscription;
import atws.shared.activity.base.UiHolder;

import control.Record;
import control.RecordListener;

import orders.OrderData2;
import orders.OrderFailResponse;
import orders.OrderRulesResponse;
import orders.OrderStatusListener;
import orders.OrderSubmitMessage;

/**
 * The subscription of a screen that places orders on one contract's record and draws them on its
 * chart (the exit strategy screen). The screen answers the order flow: the rules that arrive, the
 * preview, the completion and the status messages.
 */
public abstract class BaseOrderSubscription extends BaseSubscription {

    private final MessageState m_messages = new MessageState();
    private RecordListener m_recordListener;
    private UiHolder m_uiHolder;

    public BaseOrderSubscription(BaseSubscription.SubscriptionKey key) {
        super(key);
    }

    /** The record of the contract the orders are for. */
    public abstract Record record();

    /** Rules of an order of this screen arrived (the primary or the secondary ones). */
    public abstract void onOrderRules(OrderRulesResponse response);

    public abstract void onPreviewStarted();

    public abstract void onOrderPreviewed(Long orderId, Long parentId, boolean success);

    public abstract boolean isPreviewRequired();

    public abstract void onOrderCompleted(Long orderId, Long parentId, String message);

    public abstract void onStatusMessage(String message);

    public abstract void onCancel();

    public abstract void onAccountChanged();

    public abstract void onRefresh();

    /** Makes the holder of what the screen draws; called once, on the first subscribe or bind. */
    public abstract UiHolder createUiHolder();

    public UiHolder uiHolder() {
        if (m_uiHolder == null) {
            m_uiHolder = createUiHolder();
        }
        return m_uiHolder;
    }

    @Override
    public void onSubscribe() {
        uiHolder();
        super.onSubscribe();
    }

    @Override
    public void bind(Activity activity) {
        uiHolder();
        super.bind(activity);
    }

    /**
     * The listener of an order this screen submits: the answer completes the order with its ids,
     * a failure or a timeout completes it with the reason, which is also the status message.
     */
    public OrderStatusListener orderCallback() {
        return new OrderStatusListener() {
            @Override
            public void onDone() {
                onOrderCompleted(null, null, null);
            }

            @Override
            public void onError(String reason, OrderFailResponse failResponse) {
                onOrderCompleted(null, null, reason);
                onStatusMessage(reason);
            }

            @Override
            public void onOrder(OrderSubmitMessage message) {
                onOrderCompleted(message.getOrderId(), message.getParentOrderId(), null);
            }

            @Override
            public void onPosition(OrderData2 position) {
                onOrderCompleted(null, null, null);
            }
        };
    }

    /** The answer to a rules request (see OrderRulesListener). */
    public void onRules(OrderRulesResponse response) {
        onOrderRules(response);
    }

    /** A rules request failed: its reason is the screen's status message. */
    public void onError(String reason) {
        onStatusMessage(reason);
    }

    /** A status message of the order flow, shown briefly on the bound screen. */
    public void showStatusMessage(String message) {
        m_messages.show(message, Toast.LENGTH_SHORT);
    }

    /** A warning about the order, shown longer on the bound screen. */
    public void showWarning(String message) {
        m_messages.show(message, Toast.LENGTH_LONG);
    }

    /**
     * Runs the action on each change of the record until this unsubscribes; it replaces an
     * earlier one.
     */
    public void setRecordListener(Runnable action) {
        Record record = record();
        if (m_recordListener != null) {
            record.unsubscribe(m_recordListener);
        }
        m_recordListener = new RecordListener() {
            @Override
            public void onRecordChanged(Record changed) {
                action.run();
            }
        };
        record.subscribe(m_recordListener);
    }

    @Override
    public void onUnsubscribe() {
        if (m_recordListener != null) {
            record().unsubscribe(m_recordListener);
            m_recordListener = null;
        }
        super.onUnsubscribe();
    }

    /** The subscription of the screen this one's screen belongs to. */
    public BaseSubscription getActivitySubscription() {
        return getParent();
    }

    /** The contract id of the record; null without a record. */
    public String getConid() {
        Record record = record();
        return record != null ? record.conid() : null;
    }
}
