package app.orders.ui;

import atws.shared.activity.orders.OrderScreenHost;

import account.Account;

import atws.shared.activity.orders.BaseOrderEntryDataHolder;

import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderEntryViewModel;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.contracts.SecurityType;

import control.EventContract;
import control.Record;

import orders.OrderData;
import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

import portfolio.Position;

/**
 * Interface to communicate with the host.
 */
public interface OrderEntryHost extends OrderScreenHost {

    OrderTypeSpec getOrderType();

    Record getRecord();

    boolean isCashOrder();

    boolean isExpanded();

    /**
     * Called after every step repeat with the repeating field's editor type.
     */
    void showKeyboard(Oe2EditorType field);

    boolean hasEditorRequiringFocus();

    void hideKeyboardIfFocused();

    CryptoDisplayRule getCryptoDisplayRule();

    /**
     * In preview mode, field binders treat every value as valid and keep labels enabled even when
     * read-only.
     */
    boolean isPreviewMode();

    boolean isClosingOrder();

    OrderItem getSelectedOption(String param);

    boolean isOutsideRthAllowed();

    void setTifDefOutsideRth(boolean isTifDefOutsideRth);

    boolean isOptionContract();

    boolean isActive();

    SecurityType getSecurityType();

    Record getBaseRecord();

    boolean isDirty();

    char getSide();

    void hideKeyboard(boolean animate);

    /**
     * Called by a field holder when its edit text gains focus or is clicked.
     */
    void setActiveEditor(Oe2EditorType param);

    Account getAccount();

    void refresh();

    boolean isNewOrder();

    OrderTypeSpec getOrderTypeSpec();

    void updateLayout();

    OrderEntryViewModel getViewModel();

    OrderRulesResponse getOrderRules();

    boolean isModification();

    boolean isPriceEditable();

    boolean isQuantityEditable();

    boolean isReadOnly();

    Double getLastPrice();

    boolean isTransmitted();

    OrderData.RulesOrderData getRulesOrderData();

    boolean isVisible();

    boolean isWhatIf();

    void hideKeyboardFor(boolean scroll, Oe2EditorType field);

    boolean isMinTickRequestPending();

    String getDescription();

    /** Quantity is entered as an amount of money rather than as a number of units. */
    boolean isAmountMode();

    void setAmountMode(boolean amountMode);

    OrderTypeSpec getOrderTypeItem();

    /** The order can be previewed: the preview (action) row is shown. */
    boolean isPreviewable();

    /** The account the order is placed for. */
    Account getAccountModel();

    /** The position of the contract that the order is for, null for none. */
    Position getContract();

    /** The entry is locked (submitted, being sent): fields can't be changed. */
    boolean isLocked();

    boolean isUnlocked();

    /** Shows or hides the field of the editor type. */
    void setFieldState(boolean visible, Oe2EditorType field);

    /** The order entry data: amount or quantity control among others. */
    OrderEntryViewModel controlModel();

    void submitOrder();

    /** The whole form is read-only (an order that can only be viewed). */
    boolean isReadOnlyForm();

    /** The simplified (overnight) order entry. */
    boolean isSimpleMode();

    /** The event contract that the order is for, null for other contracts. */
    EventContract getOrderContext();

    boolean isAccountRequired();

    boolean isAccountFixed();

    String getAccountLabel();

    /** The default account is selected when no account is chosen yet. */
    boolean shouldSelectDefault();

    boolean requiresPrice();

    boolean isPriceAllowed();

    /** The user pressed the keyboard's submit key in the field of the editor type. */
    void onEditorSubmit(Oe2EditorType field);

    /** The order is a working (submitted, not done) order. */
    boolean isWorkingOrder();

    boolean isEditable();

    boolean isReadyToSubmit();

    /** Market hours changed: extended or regular, from the field of the editor type. */
    void updateState(boolean extendedHours, Oe2EditorType field);

    /** The multiplier of the order size (contract size), null when not known. */
    Double getSizeMultiplier();

    /** Quantities may have decimals (fractional shares). */
    boolean supportsDecimals();

    /** Recomputes which fields are shown and enabled. */
    void refreshControls();

    /** Rebuilds the order from the fields. */
    void refreshOrder();

    /** The order rules of the contract, null until they arrive. */
    OrderRulesResponse getRules();

    /** The order whose price is used for the given side. */
    OrderItem getPriceType(char side);

    /** The side code that values are formatted for. */
    char getStrategy();
}
