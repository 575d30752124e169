/*
 * Extends OrderCallbacks with hooks for the order activity, all with defaults, so implementers
 * override only what they need. Most defaults do nothing or return null, false or an empty string.
 * createOrderItem, setPreviewState and applyRules instead delegate to createRequest,
 * onPreviewResult and onOrder.
 */
package atws.shared.activity.orders;

import android.app.Activity;

import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import control.Record;

import orders.OrderItem;
import orders.OrderRulesResponse;

import order.state.OrderPreviewState;

import app.contract.selection.ContractSelectedParcelable;

public interface OrderActivityCallbacks extends OrderCallbacks  {
   default void onOrderReset() { }
   default OrderItem createOrderItem(OrderFlags flags) { return createRequest(flags); }
   /**
    * The default ignores the request, so an order is placed only by implementers that override
    * this.
    */
   default void placeOrder(final Activity activity, final Long date, final String orderType) { }

   default void setPreviewState(OrderPreviewState state) { onPreviewResult(state); }

   default void showMessage(String s) { }
   default void onRulesRequestFinished() { }
   default void onOrderUpdated() { }
   default void refreshPreview() { }
   default Record getRecord() { return null; }

   default ContractSelectedParcelable getSelectedContract() { return null; }
   default boolean isModifyingOrder() { return false; }

   default boolean isPreviewOnly() { return false; }

   default String getOrderDescription() { return ""; }

   default void onOrderClosed() { }

   default void onOrderSubmitted() { }
   default void applyRules(OrderRulesResponse rules, char exchangeSelected) { onOrder(rules, exchangeSelected); }
   default ActivityResultLauncher registerForResult(ActivityResultCallback callback) { return null; }
}
