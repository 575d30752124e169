package atws.activity.melneno.restapiwebapp.tradingview;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;

/**
 * Toolbar activity that hosts a TradingViewChartWebAppFragment as its main content.
 */
public class TradingViewChartWebAppActivity extends RestWebAppToolbarActivity {

    @Override
    public TradingViewChartWebAppFragment createMainFragment() {
        return new TradingViewChartWebAppFragment();
    }

    @Override
    public String getSubscriptionName() {
        return "TradingViewChartWebAppActivity";
    }
}
