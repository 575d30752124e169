package account;

import control.Control;

/**
 * An account listener registered with Control. A change of the selected account or of the account
 * list runs, in turn, onAccountUpdate, onAccountChanged, onAccountsChanged, onAccountsUpdated and
 * onChanged: a subclass overrides the step that it needs and stops there.
 */
public abstract class AccountListener implements AccountListener3 {
    private final String name;

    public AccountListener() {
        this(null);
    }

    public AccountListener(String name) {
        this.name = name;
    }

    public void subscribe() {
        Control.getInstance().addAccountListener(this);
    }

    public void unsubscribe() {
        Control.getInstance().removeAccountListener(this);
    }

    @Override
    public void accountSelected(Account account) {
        onAccountUpdate();
    }

    @Override
    public void onAccountsChanged(Account account) {
        onAccountUpdate();
    }

    @Override
    public void onDefaultAccountChanged() {
        onAccountUpdate();
    }

    public void onAccountUpdate() {
        onAccountChanged();
    }

    public void onAccountChanged() {
        onAccountsChanged();
    }

    public void onAccountsChanged() {
        onAccountsUpdated();
    }

    public void onAccountsUpdated() {
        onChanged();
    }

    /** The last step: nothing more happens unless a subclass overrides it. */
    public void onChanged() {
    }

    @Override
    public String toString() {
        return name != null ? name : super.toString();
    }
}
