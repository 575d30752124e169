/*
 * Field controls read the screen's contract, account, order rules and order data through the
 * getters and boolean queries, and report back to it only through the void methods, which take the
 * editor type or new mode involved. Since it extends OrderEntryHost, any screen that implements it
 * also serves as that host.
 */
package orderui;

import account.Account;

import app.orders.ui.OrderEntryHost;

import app.contracts.SecurityType;

import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderEntryViewModel;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import control.Record;

import orders.OrderData;
import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

/**
 * What the field controls of an order screen ask of the screen: the contract, the order being
 * built and its state, and the screen's reactions to editor events.
 */
public interface OrderParamActionCallbacks extends OrderEntryHost {

    OrderTypeToken getOrderTypeToken();

    Record getRecord();

    Record getTargetRecord();

    SecurityType getSecType();

    char getSide();

    Account getAccount();

    OrderRulesResponse getOrderRules();

    OrderEntryViewModel getDataHolder();

    /**
     * Rules-side order data, a nested type of OrderData, kept apart from the view model that
     * getDataHolder returns.
     */
    OrderData.RulesOrderData getStatusOrderData();

    CryptoDisplayRule getCryptoDisplayRule();

    /**
     * Takes the contract id as a plain string and returns a new OrderItem for it.
     */
    OrderItem createOrder(String conidEx);

    String getOrderReference();

    double getReferencePrice();

    boolean isComboOrder();

    boolean isStrategyOrder();

    boolean isAttachedOrder();

    boolean isBracketOrder();

    boolean isOutsideRth();

    boolean isSimplifiedUi();

    boolean isPadForClose();

    boolean isContractTradable();

    boolean isEditable();

    boolean isAdvanced();

    boolean isPositionClose();

    boolean isConfirmEnabled();

    boolean isAmountMode();

    boolean canUseAmountMode();

    boolean isModify();

    boolean isOrderLocked();

    boolean isOrderFilled();

    boolean isQuantityVisible();

    /**
     * Gets the new amount mode as its argument, as onAmountModeToggled does.
     */
    void applyAmountMode(boolean amountMode);

    void onAmountModeToggled(boolean amountMode);

    void onEditorRequested(Oe2EditorType editorType);

    void onEditorSelected(Oe2EditorType type);

    /**
     * Gets the editor type whose focus changed; focused tells whether that editor gained or lost
     * focus.
     */
    void onFocusChanged(boolean focused, Oe2EditorType type);

    void onContentChanged();

    void onLayoutChanged();

    void onValueSyncReset();
}
