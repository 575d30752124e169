/*
 * Web-driven trading settings page backed by the IServer web app; its subscription takes the
 * exchange and OPIM flag from the arguments that TradingSettingsActivity passes in.
 */
package atws.activity.trades;

import atws.activity.melneno.WebDrivenFragment;
import atws.shared.activity.base.BaseSubscription;

import melneno.WebAppType;

public class TradingSettingsFragment extends WebDrivenFragment<TradingSettingsSubscription> {

    @Override
    public WebAppType getWebAppType() {
        return WebAppType.IServer;
    }

    @Override
    public TradingSettingsSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        TradingSettingsSubscription tradingSettingsSubscription = new TradingSettingsSubscription(subscriptionKey);
        // Missing arguments give a null exchange and the flag off; a missing flag key also
        // defaults to false.
        tradingSettingsSubscription.setExchange(getArguments() != null ? getArguments().getString("atws.activity.conidExchange") : null);
        tradingSettingsSubscription.setOpimEnabled(getArguments() != null && getArguments().getBoolean("atws.activity.trading.settings.oppisim", false));
        return tradingSettingsSubscription;
    }

    @Override
    public String getSubscriptionName() {
        return "TradingSettingsFragment";
    }
}
