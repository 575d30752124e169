/*
 * Shows one account as its id in a text row and lets the user pick another from a dialog.
 * reloadItems supplies the choices; a tapped or recorded account goes through setValue, applyValue
 * stores the account that getRawValue returns, and formatValue and parseValue convert between an
 * account and its id.
 */
package atws.shared.activity.orders;

import account.Account;
import account.AllocationDataHolder;

import android.app.Activity;
import android.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.alert.AlertInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * The account row of the alert editor: a text row added to the holder shows the account id. While
 * the field is not disabled, a tap offers the allowed accounts to choose from.
 */
public class AccountOrderField extends OrderParamItem {

    /**
     * Choices offered by the tap dialog and searched first by parseValue; empty until reloadItems
     * is called, and while empty a tap does nothing.
     */
    private final List<Account> accounts = new ArrayList<>();
    private Account account;

    public AccountOrderField(Activity activity, List items, View holder, int textId) {
        super(new OrderEditorParams()
                .setActivity(activity)
                .setItems(items)
                .setView(holder)
                .setFirstIndex(textId)
                .setSecondIndex(textId));
        // The text view is both the shown value and the tap target, so the listener goes on the
        // same id passed as both indexes.
        holder.findViewById(textId).setOnClickListener(this::chooseAccount);
    }

    /**
     * The row's text view is created here; a field that is not editable starts disabled.
     */
    public static AccountOrderField createAccountItemForEditAlertScreen(Activity activity, List items, LinearLayout holder, boolean editable) {
        TextView accountView = new TextView(activity);
        // A generated id lets the constructor find this view inside the holder with findViewById.
        accountView.setId(View.generateViewId());
        holder.addView(accountView);
        AccountOrderField field = new AccountOrderField(activity, items, holder, accountView.getId());
        field.setDisabled(!editable);
        return field;
    }

    /** The accounts the user may choose from. */
    public void reloadItems(List<Account> items) {
        accounts.clear();
        accounts.addAll(items);
    }

    public void setAccount(Account selected) {
        setValue(selected);
    }

    @Override
    public void applyRecord(Object data) {
        // An id with no known account leaves the current account unchanged.
        Account recordAccount = AllocationDataHolder.findAccount(((AlertInfo) data).getAccountId());
        if (recordAccount != null) {
            setAccount(recordAccount);
        }
    }

    @Override
    public void applyValue(Object value) {
        account = (Account) value;
    }

    @Override
    public String formatValue(Object value) {
        return ((Account) value).getAccountId();
    }

    @Override
    public Account parseValue(String value) {
        // An id among the loaded choices resolves to that list entry; any other id falls back to
        // the lookup over all known accounts.
        for (Account item : accounts) {
            if (item.getAccountId().equals(value)) {
                return item;
            }
        }
        return AllocationDataHolder.findAccount(value);
    }

    @Override
    public Account getRawValue() {
        return account;
    }

    private void chooseAccount(View view) {
        // A disabled field or an empty choice list opens no dialog.
        if (isDisabled() || accounts.isEmpty()) {
            return;
        }
        String[] names = new String[accounts.size()];
        for (int i = 0; i < names.length; i++) {
            // Dialog rows keep the list order, so the tapped index which picks accounts.get(which)
            // directly.
            names[i] = formatValue(accounts.get(i));
        }
        new AlertDialog.Builder(activity)
                .setItems(names, (dialog, which) -> {
                    setAccount(accounts.get(which));
                    listener.onChange(this, account);
                })
                .show();
    }
}
