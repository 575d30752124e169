/*
 * Spinner adapter for the account picker: it keeps the base row rendering, then lets
 * AccountBackgroundBinder style each drop-down row for its account.
 */
package atws.shared.activity.orders;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import account.Account;

import atws.shared.ui.component.AccountBackgroundBinder;

import java.util.List;

public class AccountDropDownAdapter extends SpinnerOrderParam.ItemAdapter {
  public final AccountController accountController;
  public final Activity activity;
  public final AccountBackgroundBinder rowRenderer;

  public AccountDropDownAdapter(AccountController accountController, Context context, int layoutId, int textViewId, List objects, Activity activity) {
    // Qualified superclass call, needed because ItemAdapter is an inner class of SpinnerOrderParam
    // and must be bound to the controller instance.
    accountController.super(context, layoutId, textViewId, objects);
    this.accountController = accountController;
    this.activity = activity;

    rowRenderer = new AccountBackgroundBinder(activity);
  }

  @Override
  public View getDropDownView(int position, View view, ViewGroup parent) {
    View row = super.getDropDownView(position, view, parent);

    // Items must be Account objects; any other type fails this cast.
    Account account = (Account) getItem(position);
    rowRenderer.bind(row, account);

    return row;
  }
}
