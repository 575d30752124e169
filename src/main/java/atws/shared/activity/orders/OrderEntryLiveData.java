package atws.shared.activity.orders;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import order.state.OrderPreviewState;

import orders.OrderData;
import orders.OrderRulesResponse;

/**
 * Observable holders for order, rules, event and parcelable data. LiveData.setValue must run on
 * the main thread.
 */
public final class OrderEntryLiveData {
    public final MutableLiveData orderData = new MutableLiveData();
    public final MutableLiveData rulesData = new MutableLiveData();
    public final MutableLiveData eventData = new MutableLiveData();
    public final MutableLiveData parcelableData = new MutableLiveData();
    public OrderPreviewState currentOrder;

    public final OrderPreviewState getCurrentOrder() {
        return currentOrder;
    }

    public final LiveData getOrderData() {
        return orderData;
    }

    public final LiveData getRulesData() {
        return rulesData;
    }

    public final LiveData getEventData() {
        return eventData;
    }

    public final LiveData getParcelableData() {
        return parcelableData;
    }

    // The same data under the names the focused order editor reads it.

    @SuppressWarnings("unchecked")
    public final LiveData<OrderRulesResponse> orderRulesLiveData() {
        return getRulesData();
    }

    @SuppressWarnings("unchecked")
    public final LiveData<OrderDataParcelable> orderTicketLiveData() {
        return getParcelableData();
    }

    @SuppressWarnings("unchecked")
    public final LiveData<OrderData> orderDataLiveData() {
        return getEventData();
    }

    public final void setOrderTicket(OrderDataParcelable ticket) {
        setParcelable(ticket);
    }

    public final void setOrder(OrderPreviewState order) {

        // A null order is still published, but currentOrder keeps the last non-null order.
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
