/*
 * Lens settings web-app fragment that follows the app-wide account selection. An AccountFilter
 * registered with Control on resume forwards each selection to handleAccountSelected, which passes
 * only a change of account on to the base accountSelected. The filter is removed in onDestroy. The
 * subscription type depends on the lens.
 */
package atws.impact.lens;

import app.logging.StringUtils;

import account.AccountFilter;
import account.Account;

import android.os.Bundle;

import atws.activity.melneno.restapiwebapp.lens.settings.BaseLensSettingsWebAppFragment;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.Lens;
import atws.shared.web.WebAppParams;

import app.solvalix.SolvaLixSettingsSubscription;

import control.Control;

import explore.ExploreCustomDataSubscription;

import lenssettings.LensSettingsSubscription;

public class ImpactLensSettingsWebAppFragment extends BaseLensSettingsWebAppFragment<LensSettingsSubscription> {
    /**
     * Id of the last account passed to accountSelected; it is null until the first selection.
     */
    public String accountId;
    public final AccountFilter accountListener = new AccountFilter() {
        @Override
        public final void accountSelected(Account account2) {
            ImpactLensSettingsWebAppFragment.this.handleAccountSelected(account2);
        }
    };

    public static ImpactLensSettingsWebAppFragment newInstance(Bundle bundle) {
        ImpactLensSettingsWebAppFragment impactLensSettingsWebAppFragment = new ImpactLensSettingsWebAppFragment();
        impactLensSettingsWebAppFragment.setArguments(bundle);
        return impactLensSettingsWebAppFragment;
    }

    // Reacts only when a valid account other than the current one is selected
    private void handleAccountSelected(Account account2) {
        if (Account.isNullOrEmpty(account2) || StringUtils.equals(accountId, account2.getId())) {
            return;
        }
        // The id is stored before accountSelected runs, so a repeated notification is dropped. For
        // example, with accountId B, selecting B returns early, while selecting C stores C and
        // proceeds.
        String id = account2.getId();
        accountId = id;
        accountSelected(account2);
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        // isFullScreenSupported is always true here, so registration on resume pairs with the
        // removal in onDestroy.
        if (isFullScreenSupported()) {
            Control.getInstance().addObserverAndCallback(this.accountListener);
        }
    }

    @Override
    public final boolean isFullScreenSupported() {
        return true;
    }

    @Override
    public void onDestroy() {
        if (isFullScreenSupported()) {
            Control.getInstance().removeObserverAndCallback(this.accountListener);
        }
        super.onDestroy();
    }

    @Override
    public LensSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, WebAppParams webAppParams) {
        // The FIN lens uses SolvaLixSettingsSubscription; every other lens falls back to
        // ExploreCustomDataSubscription.
        return getLens() == Lens.FIN ? new SolvaLixSettingsSubscription(subscriptionKey, webAppParams) : new ExploreCustomDataSubscription(subscriptionKey, webAppParams);
    }

    @Override
    public String getSubscriptionName() {
        return "ImpactLensSettingsWebAppFragment";
    }
}
