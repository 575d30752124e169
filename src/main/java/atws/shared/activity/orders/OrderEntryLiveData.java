/*
 * Holds four LiveData streams for order entry: preview state, rules, order data and the parcelable
 * ticket. Each setter publishes through MutableLiveData.setValue, which LiveData requires to run
 * on the main thread. Observers get the read-only LiveData views, either under the get names or
 * under the alias names. currentOrder is kept beside the stream so callers can read the last real
 * order synchronously.
 */
package atws.shared.activity.orders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import order.state.OrderPreviewState;

import orders.OrderData;
import orders.OrderRulesResponse;

public final class OrderEntryLiveData {
    public final MutableLiveData<OrderPreviewState> orderData = new MutableLiveData<>();
    public final MutableLiveData<OrderRulesResponse> rulesData = new MutableLiveData<>();
    public final MutableLiveData<OrderData> eventData = new MutableLiveData<>();
    public final MutableLiveData<OrderDataParcelable> parcelableData = new MutableLiveData<>();
    /**
     * The last non-null order passed to setOrder; a later null does not clear it.
     */
    public OrderPreviewState currentOrder;

    public final OrderPreviewState getCurrentOrder() {
        return currentOrder;
    }

    public final LiveData getOrderData() {
        return orderData;
    }

    public final LiveData<OrderRulesResponse> getRulesData() {
        return rulesData;
    }

    public final LiveData<OrderData> getEventData() {
        return eventData;
    }

    public final LiveData<OrderDataParcelable> getParcelableData() {
        return parcelableData;
    }

    // The same data under the names the focused order editor reads it.

    public final LiveData<OrderRulesResponse> orderRulesLiveData() {
        return getRulesData();
    }

    public final LiveData<OrderDataParcelable> orderTicketLiveData() {
        return getParcelableData();
    }

    public final LiveData<OrderData> orderDataLiveData() {
        return getEventData();
    }

    public final void setOrderTicket(OrderDataParcelable ticket) {
        setParcelable(ticket);
    }

    /**
     * A null order is still published to observers, so they can clear their view, while
     * currentOrder keeps the previous order.
     */
    public final void setOrder(OrderPreviewState order) {

        if (order != null) {
            currentOrder = order;
        }
        orderData.setValue(order);
    }

    public final void setRules(OrderRulesResponse response) {
        rulesData.setValue(response);
    }

    public final void setEvent(OrderData data) {
        eventData.setValue(data);
    }

    public final void setParcelable(OrderDataParcelable data) {
        parcelableData.setValue(data);
    }
}
