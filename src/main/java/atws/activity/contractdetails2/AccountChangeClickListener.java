/*
 * Wraps another click listener and drops each click while Control reports a pending account
 * change, logging a warning; otherwise the click is passed to the wrapped listener unchanged.
 */
package atws.activity.contractdetails2;

import android.view.View;

import control.Control;

import utils.CommonUtils;

/**
 * Click listener wrapper # ignore when account change is pending
 */
public class AccountChangeClickListener implements View.OnClickListener {
    public final View.OnClickListener delegate;

    public AccountChangeClickListener(View.OnClickListener delegate) {
      this.delegate = delegate;
    }

    @Override
    public void onClick(View v) {
      if (Control.getInstance().isAccountChangePending()) {
        CommonUtils.logWarning("click is ignored - AccountChangePending");
        return;
      }
      delegate.onClick(v);
    }
  }
