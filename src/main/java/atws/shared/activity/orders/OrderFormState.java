/*
 * Contract for an order form: validity, side, account, security type, visibility, and clearing its
 * fields.
 */
package atws.shared.activity.orders;

import account.Account;

import app.contracts.SecurityType;

public interface OrderFormState  {
    boolean isReadOnly();
    void clearFields();
    boolean isValid();
    SecurityType getModel();
    char getSide();

    Account getAccount();
    boolean isEnabled();
    boolean isVisible();
    
}
