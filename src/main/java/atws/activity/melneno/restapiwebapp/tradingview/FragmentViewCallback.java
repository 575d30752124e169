/*
 * Lifecycle listener for the TradingView chart fragment; the qualified super call ties it to that
 * fragment instance, and updateBottomButtons is overridden to do nothing.
 */
package atws.activity.melneno.restapiwebapp.tradingview;

import atws.activity.base.BaseFragmentHost;
import atws.activity.melneno.restapiwebapp.RestWebAppFragment;
import atws.shared.activity.base.FragmentState;

public class FragmentViewCallback extends RestWebAppFragment.WebAppFragmentListener {
    public final TradingViewChartWebAppFragment fragment;

    public FragmentViewCallback(TradingViewChartWebAppFragment fragment, BaseFragmentHost baseFragmentHost, FragmentState state) {
        fragment.super(baseFragmentHost, state);
        this.fragment = fragment;
    }

    @Override
    public void updateBottomButtons() {
    }
}
