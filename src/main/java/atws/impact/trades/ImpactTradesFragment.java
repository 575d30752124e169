/*
 * Trades list screen that narrows the inherited trades subscription with a fixed contract filter,
 * removes list dividers, and manages a promo banner for trade push notifications. On each resume,
 * checkTradePushBanner hides the banner if the feature is off or the banner was already shown.
 * Otherwise it asks the FYI counter for settings, and onPushSettingsLoaded shows or hides the
 * banner on the UI thread. The banner view is created in onViewReady, so the banner methods depend
 * on that step having run first.
 */
package atws.impact.trades;

import resources.StringResources;

import app.fyi.config.FYIConfiguration;

import app.talbenex.ThemePromoBannerView;

import fyi.TradePageCounterAdapter;

import trades.impact.ImpactTradesAdapter;

import app.market.OrderContract;

import android.os.Bundle;
import android.view.View;
import android.view.ViewStub;
import android.widget.ListView;

import atws.activity.trades.TradesListAdapter;
import atws.activity.trades.TradesFragment;
import atws.activity.trades.TradesSubscription;
import atws.app.R;
import atws.shared.app.BaseClient;
import atws.shared.fyi.FyiDisclaimerFragment;
import atws.shared.fyi.TradePushAdvShowPoint;
import atws.shared.util.BaseUIUtil;

import org.json.JSONException;

import utils.FeaturesHelper;

public class ImpactTradesFragment extends TradesFragment {

    public ThemePromoBannerView newFeatureBanner;

    /**
     * Left empty so the inherited footer is not refreshed on this screen.
     */
    @Override
    public void refreshFooter() {
    }

    public final void checkTradePushBanner() {
        if (!FeaturesHelper.getInstance().isTradePushEnabled()
                || TradePushAdvShowPoint.IMPACT_TRADES.isShown()) {
            newFeatureBanner.hide();
            return;
        }
        TradePageCounterAdapter tradePageCounterAdapter = BaseClient.getInstance().getFyiCounterInstance();
        // With no counter instance, no settings load happens and the banner keeps whatever state
        // it already had.
        if (tradePageCounterAdapter != null) {
            tradePageCounterAdapter.loadSettings("TP", fyiConfiguration -> onPushSettingsLoaded(fyiConfiguration));
        }
    }

    public final void showTradePushDisclaimer() {
        FyiDisclaimerFragment.show(requireActivity(), TradePushAdvShowPoint.IMPACT_TRADES);
    }

    public final void onTradePushNotNow() {
        TradePushAdvShowPoint.IMPACT_TRADES.processNotNowChoice(this);
    }

    public final void showTradePushBanner() {
        newFeatureBanner.show(
                StringResources.getString(R.string.TRADE_PUSH_NOTIFICATIONS_TITLE_MTA),
                StringResources.getString(R.string.TRADE_PUSH_NOTIFICATIONS_IMPACT_BANNER),
                () -> showTradePushDisclaimer(),
                () -> onTradePushNotNow(),
                TradePushAdvShowPoint.IMPACT_TRADES::markAsShown);
    }

    public final void hideTradePushBanner() {
        newFeatureBanner.hide();
    }

    /**
     * Settings arrive through a callback that may not run on the UI thread, so both branches post
     * the view change. The banner promotes push only while the loaded configuration reports it
     * disabled.
     */
    public final void onPushSettingsLoaded(final FYIConfiguration fyiConfiguration) {
        if (!fyiConfiguration.isEnabled()) {
            BaseUIUtil.runOnUiThread(() -> showTradePushBanner());
        } else {
            BaseUIUtil.runOnUiThread(() -> hideTradePushBanner());
        }
    }

    @Override
    public void onResumeGuarded() {
        super.onResumeGuarded();
        checkTradePushBanner();
    }

    @Override
    public void onViewReady(View view, Bundle savedInstanceState) throws JSONException {
        super.onViewReady(view, savedInstanceState);

        TradesSubscription subscription = getSubscription();

        // Narrows the subscription to a single contract filter before the list is filled.
        subscription.applyFilter(OrderContract.ofType(127), true);

        ListView tradesList = this.tradesList;
        if (tradesList != null) {
            BaseUIUtil.removeListDivider(tradesList);
        }

        // The stub must be inflated before the container lookup, because requireViewById throws
        // when the container is not yet in the view tree.
        ViewStub newFeatureStub = view.requireViewById(R.id.new_feature_intro_stub);
        newFeatureStub.setLayoutResource(R.layout.impact_new_feature_banner);
        newFeatureStub.inflate();
        View newFeatureContainer = view.requireViewById(R.id.new_feature_intro_container);
        newFeatureBanner = new ThemePromoBannerView(newFeatureContainer);

    }

    @Override
    public TradesListAdapter createAdapter() {
        return new ImpactTradesAdapter(this);
    }

    @Override
    public boolean supportsSorting() {
        return false;
    }

    @Override
    public boolean supportsDayFilterBar() {
        return false;
    }

    @Override
    public boolean isDayFilterEnabled() {
        return false;
    }
}
