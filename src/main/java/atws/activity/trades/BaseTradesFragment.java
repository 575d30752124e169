/*
 * Shared base for trades screens backed by a TradesSubscription: subclasses supply data loading,
 * counters, content setup and pause/resume hooks, while this class opens trade details, builds the
 * configuration menu and forwards display filters to the subscription. The menu can hold a tax
 * lots action, gated by isTaxOptimizerAvailable, and an FYI notification item framed by
 * separators. That item reads configuration data from the fragment arguments, which
 * featureListener keeps current once registerFeatureListener attaches it under the "TP" key.
 */
package atws.activity.trades;

import resources.StringResources;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import app.base3.UpperCaseKey;
import app.contracts.ComboContract;
import app.contracts.ContractDescription2;
import app.contracts.ContractDetails;
import app.contracts.SecurityType;
import app.fyi.config.FYIConfiguration;
import app.nav.AppFacade;
import app.trades.Trade;

import atws.activity.base.BaseFragment;
import atws.activity.config.SettingsActivity;
import atws.app.R;
import atws.impact.transactionhistory.ImpactTradeDetailsActivity;
import atws.shared.activity.config.SettingScreen;
import atws.shared.activity.configmenu.ConfigMenuSupport;
import atws.shared.activity.configmenu.PageConfigContext;
import atws.shared.app.BaseClient;
import atws.shared.options.OptionsUtils;
import atws.shared.transactionhistory.TransactionHistoryUtils;
import atws.shared.util.FyiBundles;

import app.contract.selection.ContractSelectedParcelable;

import control.AllowedFeatures;
import control.AppType;
import control.Control;
import control.Record;

import feature.fyi.lib.model.FyiConfigType;

import fyi.TradePageCounterAdapter;

import orders.view.RefreshListener;
import orders.view.TradesSubscription;

import drarotor.DraroTor;

import java.util.ArrayList;
import java.util.List;

import utils.FeaturesHelper;

public abstract class BaseTradesFragment<T extends TradesSubscription> extends BaseFragment<T> implements ConfigMenuSupport {

    // Whether the legacy Trades screen should be used.
    public static boolean useLegacyTrades() {
        return !FeaturesHelper.getInstance().isNewTradesEnabled() ||
                !AllowedFeatures.isTaxOptimizerWebappAllowed() ||
                DraroTor.getBoolean("FORCE_LEGACY_TRADES");
    }

    /**
     * Picks the Impact details screen when AppType.impact() is true. For bonds the settlement
     * currency is sent as both the info and symbol extras; other types send the row description
     * and payload. The exec id comes from the row subtitle and the time from the trade's secondary
     * code.
     */
    public void openTradeDetails(TradesTableRow row) {
        final SecurityType secType = row.getSecurityType();
        final boolean isBond = SecurityType.isBond(secType);
        Trade trade = row.getTrade();
        Intent intent = new Intent(getActivity(), AppType.impact() ? ImpactTradeDetailsActivity.class : TradeDetailsActivity.class);
        intent.putExtra("atws.trade.execId", row.getSubtitle());
        intent.putExtra("atws.trade.info", isBond ? trade.getSettlementCurrency() : row.getDescription());
        intent.putExtra("atws.trade.symbol", isBond ? trade.getSettlementCurrency() : row.getPayload());
        intent.putExtra("atws.trade.time", trade.getSecondaryCode());
        intent.putExtra("atws.activity.secType", secType.toString());
        intent.putExtra("atws.trade.liquidation", row.isActive());
        startActivity(intent);
    }

    /**
     * Only a parent that implements RefreshListener is told; with any other parent, or none,
     * nothing happens.
     */
    public void notifyParentRefresh() {
        Fragment parentFragment = getParentFragment();
        if (parentFragment instanceof RefreshListener) {
            ((RefreshListener) parentFragment).onRefresh2();
        }
    }

    public abstract void reloadData();

    public abstract void updateCounters();

    public void refreshAdapter() {
        getSubscription().refreshAdapter();
    }

    @Override
    public boolean shouldShowMenu() {
        // The menu is offered when the default check allows it, when the tax lots action exists,
        // or when FYI configuration data is present in the saved state.
        return ConfigMenuSupport.super.shouldShowMenu() || isTaxOptimizerAvailable() ||
                FyiBundles.getConfigurationData(getSavedState()) != null;
    }

    @Override
    public void onResumeGuarded() {
        // Data is reloaded before the base resume handling runs.
        reloadData();
        super.onResumeGuarded();
    }

    public abstract void onResumeTrades();

    public abstract void onPauseTrades();

    public abstract void setupContent();

    /**
     * Returns false whenever the auth store disallows the tax optimizer web app. With no
     * arguments, or outside tax lots mode, it returns true; in tax lots mode the security type
     * from the arguments must be one of SecurityType.getPositionTypes().
     */
    public boolean isTaxOptimizerAvailable() {
        if (!Control.getInstance().getAuthStore().isTaxOptimizerWebappAllowed()) {
            return false;
        }
        Bundle args = getArguments();
        if (args == null || !isTaxLotsMode()) {
            return true;
        }
        List<SecurityType> taxOptimizerSupportedTypes = SecurityType.getPositionTypes();
        SecurityType secType = SecurityType.fromCode(args.getString("atws.activity.secType"));
        // An unknown type in the arguments is resolved from the live cache record for the
        // conidExchange argument before the support check.
        if (secType == SecurityType.UNKNOWN) {
            String conidExchange = args.getString("atws.activity.conidExchange");
            ComboContract cnidex = new ComboContract(conidExchange);
            String type = Control.getInstance().getLiveCache().getOrCreateRecord(cnidex, null, null).getSecType();
            secType = SecurityType.fromCode(type);
            return taxOptimizerSupportedTypes.contains(secType);
        } else {
            return taxOptimizerSupportedTypes.contains(secType);
        }
    }

    @Override
    public List getMenuItems() {
        List<PageConfigContext> menu = new ArrayList<>();
        // Picking this action runs openTaxOptimizer.
        if (isTaxOptimizerAvailable()) {
            menu.add(new PageConfigContext(
                    StringResources.getString(R.string.CHANGE_TAX_LOTS),
                    PageConfigContext.PageConfigType.ACTION,
                    (Runnable) () -> openTaxOptimizer(),
                    null,
                    "WebTaxOptimizer"));
        }
        // Read from the arguments, where featureListener stores it; when present, the settings
        // item gets a separator above and below.
        final @Nullable FyiBundles.ConfigurationData fyiConfigData = FyiBundles.getConfigurationData(getArguments());
        if (fyiConfigData != null) {
            menu.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
            menu.add(new PageConfigContext(R.layout.trade_push_adv_config_item,
                    (view, item) -> bindConfigItem(fyiConfigData, view, item),
                    null));
            menu.add(new PageConfigContext(PageConfigContext.PageConfigType.SEPARATOR));
        }

        return menu;
    }

    /**
     * The title is the configuration name, and the state text is set to On or Off only when
     * enabled is known, so a null leaves the state view's text as it was. Tapping the row opens
     * notification settings.
     */
    public final void bindConfigItem(final FyiBundles.ConfigurationData fyiConfigData, View view, ConfigMenuSupport item) {
        TextView titleView = view.findViewById(R.id.item_title);
        TextView stateView = view.findViewById(R.id.item_state);
        titleView.setText(fyiConfigData.getName());
        Boolean isEnabled = fyiConfigData.getEnabled();
        if (isEnabled != null) {
            stateView.setText(StringResources.getString(isEnabled ? R.string.On : R.string.Off));
        }
        view.setOnClickListener(v -> onNotificationsSettingsClick(item, v));
    }

    /**
     * Opens the notification settings screen with a bundle keyed "TP", the same key the feature
     * listener is registered under, then calls item.onMenuShown().
     */
    public final void onNotificationsSettingsClick(ConfigMenuSupport item, View v) {
        SettingsActivity.openSettings(requireActivity(), SettingScreen.NOTIFICATION, FyiBundles.createSettingBundle("TP"));
        item.onMenuShown();
    }

    private boolean isTaxLotsMode() {
        return TransactionHistoryUtils.isTaxLotsRequest(getArguments());
    }

    /**
     * Without an activity only a log line is written. In tax lots mode the tax lots web app opens
     * for the conid parsed from the conidExchange argument; otherwise the combo web app opens in
     * single selection mode.
     */
    private void openTaxOptimizer() {
        Activity activity = getActivity();
        if (activity != null) {
            if (isTaxLotsMode()) {
                Bundle args = getArguments();
                // Tax lots mode without arguments has no contract to open, so it only logs.
                if (args == null) {
                    getLog().info(".configItemsList Can't open TAX optimizer webapp due arguments missed");
                    return;
                }
                String conidEx = args.getString("atws.activity.conidExchange");
                int conid = ComboContract.parseConId(conidEx);
                // Symbol and company name come from a contract selection carried in the activity
                // intent when there is one, else from the record found by conidExchange; the
                // company name is null when the ticker data has no contract details.
                ContractSelectedParcelable contractParcelable = ContractSelectedParcelable.fromIntent(activity.getIntent());
                Intent intent;
                if (contractParcelable != null) {
                    ContractDescription2 description = contractParcelable.getDetails();
                    ContractDetails details = Control.getInstance().getTickerData(description).getContractDetails();
                    String companyName = details != null ? details.getCompanyName() : null;
                    intent = AppFacade.getInstance().createTaxLotsIntent(activity, conid, description.getSymbol(), companyName, null, null);
                } else {
                    Record record = Control.getInstance().getRecordByConid(conidEx);
                    intent = AppFacade.getInstance().createTaxLotsIntent(activity, conid, record.getSymbol(), record.getCompanyName(), null, null);
                }
                getActivityStarter().start(intent);
            } else {
                Intent intent = AppFacade.getInstance().createComboWebAppIntent(activity, OptionsUtils.ComboWebAppStartupMode.SINGLE_SELECTION);
                getActivityStarter().start(intent);
            }
        } else {
            getLog().info(".configItemsList Can't open TAX optimizer webapp due can't get activity to start");
        }
    }

    /**
     * Filter state lives in the subscription; the filter methods here only delegate to it.
     */
    public UpperCaseKey getDisplayFilter() {
        return getSubscription().getDisplayFilter();
    }

    public boolean applyDisplayFilter(UpperCaseKey key, boolean isAppliedOnServer) {
        return getSubscription().applyDisplayFilter(key, isAppliedOnServer);
    }

    /** The current filter is applied again. */
    public void refreshTradesFilter() {
        applyDisplayFilter(getDisplayFilter(), true);
    }

    /** The trades are shown unfiltered. */
    public void clearFilters() {
        applyDisplayFilter(null, true);
    }

    /**
     * Registers featureListener under "TP" only when FYI is enabled and the counter adapter
     * exists; otherwise the listener does not update the FYI data in the arguments.
     */
    public void registerFeatureListener() {
        if (FeaturesHelper.getInstance().isFyiEnabled()) {
            final TradePageCounterAdapter counterConfig = BaseClient.getInstance().getFyiCounterInstance();
            if (counterConfig != null) {
                counterConfig.addFeatureListener("TP", featureListener);
            }
        }
    }

    /**
     * FYI feature listener specific for trades page.
     */
    public final TradePageCounterAdapter.FeatureListener featureListener = new TradePageCounterAdapter.FeatureListener() {
        @Override
        public void accept(Object o) {
            // Any object delivered here is cast to FYIConfiguration, so another type throws
            // ClassCastException.
            onConfigChanged((FYIConfiguration) o);
        }

        // Stores the configuration type and enabled flag in the fragment arguments, where
        // getMenuItems reads them to build the FYI item.
        public void onConfigChanged(final FYIConfiguration fyiConfig) {
            FyiBundles.putConfigurationData(getArguments(), fyiConfig.getType(), fyiConfig.isEnabled());
        }

        @Override
        public void onConfigType(final FyiConfigType type) {
            FyiBundles.putConfiguration(getArguments(), type);
        }
    };

    /**
     * True when the arguments form a trade history, tax lots or position history request.
     */
    public boolean hasTradeHistoryArgs() {
        Bundle args = getArguments();
        // true if trade history arguments were added
        return TransactionHistoryUtils.isTradeHistoryRequest(args) || TransactionHistoryUtils.isTaxLotsRequest(args)
                || TransactionHistoryUtils.isPositionHistoryRequest(args);
    }
}
