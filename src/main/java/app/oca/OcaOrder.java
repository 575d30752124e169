/*
 * Holds one order of an OCA group together with its tracking state. The final fields (key, quotes,
 * order data, order item, parent flag) are what equals and hashCode use. The seven volatile id and
 * error fields are mutable tracking state outside equality. create makes a child that has two
 * quotes, and createParent makes a parent whose secondary quote is null. copyStateFrom carries the
 * tracking state from an earlier instance to its replacement.
 */
package app.oca;

import app.contract.selection.ContractSelectedParcelable;

import atws.shared.activity.orders.OrderDataParcelable;

import java.util.Objects;

import orders.OrderItem;

public class OcaOrder {
    public final String key;
    public final ContractSelectedParcelable primaryQuote;
    public final ContractSelectedParcelable secondaryQuote;
    public final OrderDataParcelable orderData;
    public final OrderItem order;
    public final boolean parent;
    /**
     * Each volatile field is read and written on its own, so copyStateFrom is not atomic across
     * the seven fields.
     */
    public volatile String errorCode;
    public volatile String submitId;
    public volatile String fillId;
    public volatile String cancelId;
    public volatile String modifyId;
    public volatile String statusId;
    public volatile String stateId;

    public OcaOrder(String key, ContractSelectedParcelable primaryQuote, ContractSelectedParcelable secondaryQuote,
                     OrderDataParcelable orderData, OrderItem order, boolean parent) {
        this.key = key;
        this.primaryQuote = primaryQuote;
        this.secondaryQuote = secondaryQuote;
        this.orderData = orderData;
        this.order = order;
        this.parent = parent;
    }

    public static OcaOrder create(String key,
                                  ContractSelectedParcelable mainQuote,
                                  ContractSelectedParcelable secondaryQuote,
                                  OrderDataParcelable orderData,
                                  OrderItem order ) {
        return new OcaOrder(key, mainQuote, secondaryQuote, orderData, order, false);
    }

    public static OcaOrder createParent(String key, ContractSelectedParcelable mainQuote, OrderDataParcelable orderData, OrderItem order) {
        return new OcaOrder(key, mainQuote, null, orderData, order, true);
    }

    public ContractSelectedParcelable getPrimaryQuote() {
        return primaryQuote;
    }

    public void copyStateFrom(OcaOrder order) {
        // A null source leaves this order's state unchanged.
        if (order == null)
            return;
        // All seven fields are copied, nulls included, overwriting whatever this order held.
        submitId = order.submitId;
        fillId = order.fillId;
        cancelId = order.cancelId;
        modifyId = order.modifyId;
        stateId = order.stateId;
        statusId = order.statusId;
        errorCode = order.errorCode;
    }

    public OrderItem getOrder() {
        return order;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Because of the getClass check, an instance of a subclass is never equal to a plain
        // OcaOrder.
        if (o == null || getClass() != o.getClass()) return false;
        OcaOrder order = (OcaOrder) o;
        // secondaryQuote is compared too. Orders that differ only there are not equal.
        return parent == order.parent &&
                Objects.equals(key, order.key) &&
                Objects.equals(primaryQuote, order.primaryQuote) &&
                Objects.equals(secondaryQuote, order.secondaryQuote) &&
                Objects.equals(orderData, order.orderData) &&
                Objects.equals(this.order, order.order);
    }

    @Override
    public int hashCode() {
        // Hashes exactly the fields equals compares, so equal orders always share a hash code.
        return Objects.hash(key, primaryQuote, secondaryQuote, orderData, order, parent);
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public boolean isParent() {
        return parent;
    }

    public String getKey() {
        return key;
    }

    /** The order's local id: its key in the group. */
    public String localOrderId() {
        return key;
    }

    public OrderDataParcelable getOrderData() {
        return orderData;
    }

    public ContractSelectedParcelable getSecondaryQuote() {
        return secondaryQuote;
    }

    public String getSubmitId() {
        return submitId;
    }

    public void setSubmitId(String submitId) {
        this.submitId = submitId;
    }

    public String getFillId() {
        return fillId;
    }

    public void setFillId(String fillId) {
        this.fillId = fillId;
    }

    public String getCancelId() {
        return cancelId;
    }

    public void setCancelId(String cancelId) {
        this.cancelId = cancelId;
    }

    public String getModifyId() {
        return modifyId;
    }

    public void setModifyId(String modifyId) {
        this.modifyId = modifyId;
    }

    public String getStatusId() {
        return statusId;
    }

    public void setStatusId(String statusId) {
        this.statusId = statusId;
    }

    public String getStateId() {
        return stateId;
    }

    public void setStateId(String stateId) {
        this.stateId = stateId;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
