package atws.shared.activity.orders;

import android.app.Activity;
import android.view.View;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;

import app.contract.selection.ContractSelectedParcelable;

import control.Record;

import order.state.OrderPreviewState;

import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.PositionDataHolder;

/**
 * What an order screen offers the parts of the order form (the OCA and conditions rows, the preview
 * sheet) and what it hears back from them. The notifications default to no-ops, so a screen
 * overrides only the ones it handles; the order it builds comes from createRequest.
 */
public interface OrderCallbacks extends OrderDialogView {

    /**
     * The activity that shows the order, null once the screen is gone.
     */
    Activity getActivity();

    View findViewById(int viewId);

    /**
     * The activity hosting the order screen; the screen's own activity unless a host says otherwise.
     */
    default Activity getHostActivity() {
        return getActivity();
    }

    /**
     * True when the screen shows an order ticket that can't be edited.
     */
    default boolean hasOrderTicket() {
        return false;
    }

    /**
     * The chosen order type; null before the screen has one.
     */
    default OrderTypeSpec getOrderType() {
        return null;
    }

    /**
     * The position data the rules gave the screen; null before they arrive.
     */
    default PositionDataHolder getOrderRules() {
        return null;
    }

    /**
     * The order as the form holds it now; null when the screen builds no orders.
     */
    default OrderItem createRequest(OrderFlags flags) {
        return null;
    }

    default OrderItem createOrder(OrderFlags flags) {
        return createRequest(flags);
    }

    default OrderItem buildOrderRequest(OrderFlags flags) {
        return createOrder(flags);
    }

    /**
     * Registers for a result of an activity that the form starts; null when the screen can't.
     */
    default ActivityResultLauncher registerForResult(ActivityResultCallback callback) {
        return null;
    }

    default ActivityResultLauncher<android.content.Intent> registerForActivityResult(ActivityResultCallback<ActivityResult> callback) {
        return registerForResult(callback);
    }

    /**
     * The record of the contract being ordered.
     */
    default Record getCurrentRecord() {
        return null;
    }

    default Record record() {
        return getCurrentRecord();
    }

    default ContractSelectedParcelable getPreviousSelection() {
        return null;
    }

    default ContractSelectedParcelable selectedContract() {
        return getPreviousSelection();
    }

    /**
     * True while an order that was already placed is being modified.
     */
    default boolean isModifyMode() {
        return false;
    }

    /**
     * Key of the contract that orders are staged for in an OCA group: the contract's conidex.
     */
    default String stagingKey() {
        Record record = record();
        return record != null ? record.conidExchange() : null;
    }

    default void dismissView() {
    }

    default void showError(String message) {
    }

    default void onSubmitError(Activity activity, Long orderId, String orderText) {
    }

    default void onOrderRules(OrderRulesResponse rules, char side) {
    }

    default void onPreviewResult(OrderPreviewState previewResult) {
    }

    default void onOrder(OrderRulesResponse response, char action) {
    }

    default void onOrderChanged() {
    }

    default void onChangeRequested() {
    }

    default void onSelected() {
    }

    default void onRetry() {
    }

    default void resetOrder() {
    }

    default void clearOrderErrors() {
    }

    default void addOrder() {
    }

    default void onOcaChanged() {
    }

    default void onRestrictedAccount() {
    }

    default void openAccountChooser() {
    }

    default void showOrderDialog(Activity activity, Long orderPk, String conId) {
    }
}
