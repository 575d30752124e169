/*
 * Decides at startup whether an allocation page should open and keeps the outcome in final fields.
 * The constructor checks session preconditions first, then the current allocation account, then
 * feature flags and app type. It fills in an intent, a request code, flags and an account. When
 * any check fails, the intent and account stay null and both numbers stay 0.
 */
package app.launcher;

import app.logging.StringUtils;

import app.nav.AppFacade;

import app.resources.ResourceIds;
import app.resources.ResourceStrings;
import app.resources.StringIds;

import account.Account;
import account.AllocationDataHolder;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import atws.shared.app.BaseClient;
import atws.shared.persistent.UserPersistentStorage;

import control.AppType;
import control.Control;

import utils.FeaturesHelper;

public class StartupIntentHolder {
    public final Intent allocation;
    public final int requestCode;
    public final int requestFlags;
    public final Account account;

    public StartupIntentHolder(Context context) {
        // Results are built in locals so each final field is assigned exactly once after all
        // branches, keeping its default when no branch matches.
        Intent allocation = null;
        int requestCode = 0;
        int requestFlags = 0;
        Account account = null;

        // Every condition must hold: storage exists, a context is given, the client is connected,
        // paper mode has a web app URL configured, and the observer registry is neither blocked
        // nor suspended.
        if (UserPersistentStorage.instance() != null && context != null
                && BaseClient.getInstance().isConnected()
                && (!Control.isPaperMode() || StringUtils.isNotNull(ResourceStrings.webAppUrl))
                && !Control.getInstance().getObserverRegistry().isBlocked()
                && !Control.getInstance().getObserverRegistry().isSuspended()) {
            Account allocationAccount = AllocationDataHolder.currentAccount();
            if (allocationAccount != null && allocationAccount.isValid()) {
                FeaturesHelper featuresHelper = FeaturesHelper.instance();
                // Non-impact apps, and global trader builds of impact, take the regular allocation
                // page, opening the configured web app URL in a viewer or else using the in-app
                // allocation intent.
                if (featuresHelper.isAllocationPageEnabled()
                        && (!AppType.impact() || AppType.globalTrader())) {
                    String webAppUrl = ResourceStrings.webAppUrl;

                    allocation = StringUtils.isNotNull(webAppUrl)
                            ? createViewIntent(webAppUrl)
                            : AppFacade.intentFactory().createAllocationIntent(context);
                    requestCode = StringIds.startupRequestCode;
                    requestFlags = ResourceIds.startupRequestFlags;
                    account = allocationAccount;
                } else if (featuresHelper.isImpactAllocationPageEnabled() && AppType.impact()) {
                    allocation = AppFacade.intentFactory().createImpactAllocationIntent(context);
                    account = allocationAccount;
                }
            }
        }

        this.allocation = allocation;
        this.requestCode = requestCode;
        this.requestFlags = requestFlags;
        this.account = account;
    }

    /**
     * Returns the selected account, not the intent; getIntent returns the intent.
     */
    public Account getAllocation() {
        return account;
    }

    public int getRequestCode() {
        return requestCode;
    }

    public int getRequestFlags() {
        return requestFlags;
    }

    public Intent getIntent() {
        return allocation;
    }

    public boolean hasIntent() {
        return allocation != null;
    }

    public static Intent createViewIntent(String webAppUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setData(Uri.parse(webAppUrl));

        return intent;
    }
}
