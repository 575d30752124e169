package app.orders.ui;

import account.Account;

import atws.shared.activity.orders.CryptoDisplayRule;
import atws.shared.activity.orders.OrderEntryViewModel;
import atws.shared.activity.orders.oe2.Oe2EditorType;

import app.contracts.SecurityType;

import control.Record;

import orders.OrderData;
import orders.OrderItem;
import orders.OrderRulesResponse;
import orders.OrderTypeSpec;
import orders.OrderTypeToken;

/**
 * Interface to communicate with the host.
 */
public interface OrderEntryHost {

    OrderTypeToken getOrderType();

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
}
