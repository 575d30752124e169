/*
 * Drop-down controller for the account field of an OrderParamItemAccount. Spinner changes and
 * dialog picks both end in owner.changeAccount, which may defer the switch behind a confirmation.
 * Opening builds a Bundle that configures the account dialog and picks one of the owner's two
 * inner dialog classes depending on the preferred-account feature. It registers the dialog through
 * showDialog and then shows it. The drop-down is widened when allocated accounts exist.
 */
package atws.shared.activity.orders;

import atws.app.R;
import account.Account;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

import atws.shared.account.AccountDialog;
import atws.shared.account.ExpandableAllocationDisplayMode;
import atws.shared.app.BaseAlertDialog;
import atws.shared.util.ExpandedTouchDelegate;

import control.AllowedFeatures;

import localization.ResourceStrings;

/**
 * AccountSelectorItem is a controller which connects OrderParamItemAccount and DropDownFieldEditor.
 */
public class AccountSelectorItem extends DropDownFieldEditor {

    public final OrderParamItemAccount owner;

    public AccountSelectorItem(OrderParamItemAccount owner, DropDownHost dialogHost) {
        super(dialogHost);
        this.owner = owner;
    }

    @Override
    public void onSelectionChanged(Object oldItem, Object newItem) {
        // Both items are cast to Account, so the adapter must hold only Account objects (or null).
        onAccountChanged((Account) oldItem, (Account) newItem);
    }

    public static void selectAccountFromSpinner(AccountSelectorItem item, Account account) {
        item.applyAccountSelection(account);
    }

    public final void applyAccountSelection(Account selectedItem) {
        owner.changeAccount(selectedItem);
    }

    public void onAccountChanged(Account fromAccount, Account toAccount) {
        applyAccountSelection(toAccount);
    }

    @Override
    public ExpandedTouchDelegate updateTouchDelegate() {
        // No touch delegate is supplied, so the touch area is not expanded.
        return null;
    }

    @Override
    public void openDialog(Activity activity, View anchor) {

        // Configures the dialog without an all-accounts entry, a summary or search, using the
        // primary chooser mode for order placement.
        Bundle bundle = new Bundle();
        bundle.putBoolean(AccountDialog.EXTRA_SHOW_ALL_ACCOUNTS, false);
        bundle.putBoolean(AccountDialog.EXTRA_SHOW_SUMMARY, false);
        bundle.putString("expandable_allocation_display_mode", ExpandableAllocationDisplayMode.PRIMARY_CHOOSER_FOR_ORDER_PLACE_CONTEXT.name());
        bundle.putBoolean(AccountDialog.EXTRA_SHOW_SEARCH, false);

        BaseAlertDialog dialog;

        // The callbacks hold this item, so a selection in the dialog comes back through
        // selectAccountFromSpinner to owner.changeAccount.
        AccountSelectorCallbacks accountSelectorCallbacks = new AccountSelectorCallbacks(this);

        if (AllowedFeatures.isPreferredAccountEnabled()) {
            // The dialogs are inner classes of the owner, created with owner.new, so they can read
            // the owner's current value.
            dialog = owner.new DefaultAccountDialog(activity, bundle, accountSelectorCallbacks);
        } else {
            dialog = owner.new AccountItemDialog(activity, bundle, accountSelectorCallbacks);
        }
        showDialog(dialog);

        dialog.show();
    }

    @Override
    public int computeDropDownWidth() {
        // Width grows by 80% of the measured extra text. For example, a base of 200 px and text
        // measuring 50 px give 200 + 40 = 240; the cast truncates any fraction.
        int result = super.computeDropDownWidth();
        boolean hasSubUsers = OrderParamItemAccount.getSettings().hasAllocatedAccounts();
        if (hasSubUsers) {
            result = (int) (result + getTextPaint().measureText(ResourceStrings.getString(R.string.sub_accounts_extra_text)) * 0.8);
        }
        return result;
    }
}
