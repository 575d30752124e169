/*
 * Hosts the TradingView chart web app fragment in a toolbar activity, handing over the intent's
 * extras as the fragment's arguments.
 */
package atws.activity.melneno.restapiwebapp.tradingview;

import atws.activity.melneno.restapiwebapp.RestWebAppToolbarActivity;

public class TradingViewChartWebAppActivity extends RestWebAppToolbarActivity {

    @Override
    public TradingViewChartWebAppFragment createMainFragment() {
        TradingViewChartWebAppFragment fragment = new TradingViewChartWebAppFragment();
        fragment.setArguments(getIntent().getExtras());
        return fragment;
    }

    @Override
    public String getSubscriptionName() {
        return "TradingViewChartWebAppActivity";
    }
}
