/*
 * Builds and starts the account screens, asking ActivityRouter for the account activity class so
 * that createAccountIntent and isAccountOpen always agree on it. openAccountScreen can refresh all
 * data through Control before starting that screen, and the direct-debit screen gets its intent
 * from LorvaViaDdActivity.
 */
package app.attrs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import app.nav.AccountIntentFactory;

import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.shared.util.DirectDebitUtils;

import control.Control;

/**
 * Opens the account screens: the account of the flavour and the direct-debit request of an
 * account.
 */
public class AccountController implements AccountIntentFactory {
    private final ActivityRouter m_router = new ActivityRouter();

    @Override
    public Intent createAccountIntent(Context ctx) {
        Intent intent = new Intent(ctx, m_router.getAccountActivityClass());
        // A Context that is not an Activity has no task to start into, so the intent needs
        // FLAG_ACTIVITY_NEW_TASK.
        if (!(ctx instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }

    @Override
    public void setFragmentVisible(Fragment fragment, boolean visible) {
        // Returns when the fragment is detached or already in the asked state: for example,
        // visible=true with isHidden()=false gives false != true, so nothing is done.
        if (!fragment.isAdded() || fragment.isHidden() != visible) {
            return;
        }
        FragmentTransaction transaction = fragment.getParentFragmentManager().beginTransaction();
        if (visible) {
            transaction.show(fragment);
        } else {
            transaction.hide(fragment);
        }
        // Allowing state loss lets this run after the state is saved, but the change may then be
        // lost when the state is restored.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public Intent createAccountDetailIntent(Context ctx, DirectDebitUtils.DirectDebitData data) {
        return LorvaViaDdActivity.createIntentForAccount(ctx, data);
    }

    @Override
    public boolean isAccountOpen(Activity activity) {
        // Compares exact classes, so a subclass of the account activity does not count as open.
        return activity != null && activity.getClass() == m_router.getAccountActivityClass();
    }

    /** Refreshes the account data when asked (doPull) and opens the account screen (showAccountWindow). */
    @Override
    public void openAccountScreen(Context ctx, boolean showAccountWindow, boolean doPull) {
        if (doPull) {
            Control.refreshAll(Control.getInstance());
        }
        if (showAccountWindow) {
            ctx.startActivity(createAccountIntent(ctx));
        }
    }

    @Override
    public void openAccountDetail(Activity ctx, DirectDebitUtils.DirectDebitData data) {
        ctx.startActivity(createAccountDetailIntent(ctx, data));
    }

    /** The enable-user flow of the second factor, in its streamline (migration) mode when asked. */
    @Override
    public void startMigration(Activity activity, boolean streamlineMode) {
        LorvaViaEnableUserActivity.launch(activity, streamlineMode);
    }
}
