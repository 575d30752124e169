/*
 * Contract for the account screens: it builds intents for the account and direct-debit detail
 * screens, opens them directly, tells whether the account screen is open and shows or hides an
 * account fragment.
 */
package app.nav;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;

import atws.shared.util.DirectDebitUtils;

public interface AccountIntentFactory {
  Intent createAccountIntent(Context ctx);

  void setFragmentVisible(Fragment fragment, boolean visible);

  Intent createAccountDetailIntent(Context ctx, DirectDebitUtils.DirectDebitData data);

  boolean isAccountOpen(Activity activity);

  void openAccountScreen(Context ctx, boolean showAccountWindow, boolean doPull);

  void openAccountDetail(Activity ctx, DirectDebitUtils.DirectDebitData data);

  /** Starts moving the second factor to this device. */
  void startMigration(Activity activity, boolean streamlineMode);
}
