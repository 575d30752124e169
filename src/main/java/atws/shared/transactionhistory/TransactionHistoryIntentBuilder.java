/*
 * Collects the options for opening the transaction history screen through chained setters and
 * turns them into an Intent whose extras are a Bundle of string keys. The target activity class is
 * taken from the app facade when a builder is made. createIntent is a shortcut that reads the
 * user's open-in-root preference before building. toBundle writes only values that differ from
 * their defaults, so a reader must treat a missing key as the default: no page, no contract, no
 * order, and header and filter shown. build and toIntent give the same result.
 */
package atws.shared.transactionhistory;

import app.logging.StringUtils;

import app.nav.AppFacade;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import app.contract.selection.ContractSelectedParcelable;

import atws.activity.login.DefaultValues;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import utils.CommonUtils2;

/**
 * Constructs intent for use in any screen that needs to delegate Transaction History screen handling.
 */
public class TransactionHistoryIntentBuilder {
    /**
     * Resolved once per builder, when the field initialiser runs, so it is the facade's activity
     * class at construction time.
     */
    public final Class activityClass = AppFacade.getInstance().getTransactionHistoryActivityClass();
    /**
     * Final and may be null; createIntent passes null, and then no destination tab key is written.
     */
    public final TransactionHistoryPageType pageType;
    /**
     * toBundle calls mode.name() with no null check.
     */
    public TransactionHistoryMode mode = TransactionHistoryMode.getDefaultMode();
    public boolean openInRootContainer;
    public String conidExchange;
    public ContractSelectedParcelable contractDetails;
    public boolean transparent;
    /**
     * Left out of the bundle when CommonUtils2.isZeroOrMaxLong accepts it; the field starts at
     * zero when setOrderId is never called.
     */
    public long orderId;
    /**
     * Header and filter start as shown, so toBundle writes their keys, with false, only when they
     * are turned off.
     */
    public boolean showHeader = true;
    public boolean showFilter = true;
    public String symbol;
    public String secType;

    public TransactionHistoryIntentBuilder(TransactionHistoryPageType pageType) {
        this.pageType = pageType;
    }

    /**
     * Builds an intent with no destination page. When no persistent settings are available, the
     * screen is not opened in the root container.
     */
    public static Intent createIntent(Context ctx, TransactionHistoryMode mode) {
        final PersistentSettings persistentSettings = UserPersistentStorage.getInstance();
        final boolean openInRoot = persistentSettings != null && persistentSettings.openTransactionHistoryInRoot();
        return new TransactionHistoryIntentBuilder(null)
                .setMode(mode)
                .setOpenInRootContainer(openInRoot)
                .toIntent(ctx);
    }

    /**
     * Targets the activity class captured at construction and copies in a fresh bundle from
     * toBundle(null).
     */
    public Intent toIntent(Context context) {
        Intent intent = new Intent();
        intent.setClass(context, activityClass);
        intent.putExtras(toBundle(null));
        return intent;
    }

    /**
     * Fills the given bundle, or a new one when it is null, and returns it. Keys already in a
     * passed bundle are kept unless a key of the same name is written here. For example, a builder
     * given only the TRADES page and no other setter yields just the tab key and the mode key.
     */
    public Bundle toBundle(Bundle bundle) {
        if (bundle == null) {
            bundle = new Bundle();
        }

        if (pageType != null) {
            bundle.putString("atws.activity.transactionhistory.destination.tab", pageType.codeName());
        }
        // Always written; TransactionHistoryUtils.isTransactionHistory relies on this key being
        // present.
        bundle.putString("atws.activity.transactionhistory.mode", mode.name());

        if (openInRootContainer) {
            bundle.putBoolean("open_in_root", true);
        }
        // For conidExchange, symbol and secType, null and empty strings are both skipped.
        if (StringUtils.isNotEmpty(conidExchange)) {
            bundle.putString("atws.activity.conidExchange", conidExchange);
        }
        if (contractDetails != null) {
            bundle.putParcelable("atws.contractdetails.data", contractDetails);
        }
        if (StringUtils.isNotEmpty(symbol)) {
            bundle.putString("atws.activity.symbol", symbol);
        }
        if (StringUtils.isNotEmpty(secType)) {
            bundle.putString("atws.activity.secType", secType);
        }
        if (!CommonUtils2.isZeroOrMaxLong(orderId)) {
            bundle.putLong("atws.act.order.orderId", orderId);
        }
        if (transparent) {
            bundle.putBoolean("atws.activity.transparent", true);
        }
        if (!showHeader) {
            bundle.putBoolean("atws.activity.transactionhistory.show.header", false);
        }
        if (!showFilter) {
            bundle.putBoolean("atws.activity.transactionhistory.show.filter", false);
        }

        return bundle;
    }

    public TransactionHistoryIntentBuilder setMode(TransactionHistoryMode mode) {
        // A null mode falls back to the default mode, so the field stays non-null.
        this.mode = (TransactionHistoryMode) DefaultValues.firstNonNull(mode, TransactionHistoryMode.getDefaultMode());
        return this;
    }

    public TransactionHistoryIntentBuilder setOpenInRootContainer(boolean openInRootContainer) {
        this.openInRootContainer = openInRootContainer;
        return this;
    }

    public TransactionHistoryIntentBuilder setConidExchange(String conidExchange) {
        this.conidExchange = conidExchange;
        return this;
    }

    public TransactionHistoryIntentBuilder setContractDetails(ContractSelectedParcelable contractDetails) {
        this.contractDetails = contractDetails;
        return this;
    }

    public TransactionHistoryIntentBuilder setSymbol(String symbol) {
        this.symbol = symbol;
        return this;
    }

    public TransactionHistoryIntentBuilder setSecType(String secType) {
        this.secType = secType;
        return this;
    }

    public TransactionHistoryIntentBuilder setTransparent(boolean transparent) {
        this.transparent = transparent;
        return this;
    }

    public TransactionHistoryIntentBuilder setOrderId(long orderId) {
        this.orderId = orderId;
        return this;
    }

    public TransactionHistoryIntentBuilder setShowHeader(boolean showHeader) {
        this.showHeader = showHeader;
        return this;
    }

    public TransactionHistoryIntentBuilder setShowFilter(boolean showFilter) {
        this.showFilter = showFilter;
        return this;
    }

    /**
     * Alias of toIntent.
     */
    public Intent build(Context context) {
        return toIntent(context);
    }
}
