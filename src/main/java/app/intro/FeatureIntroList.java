/*
 * Builds the fixed set of feature intro descriptors once, in declaration order, and hands it to
 * the IntroDescriptorList copy constructor. Entries without an override keep IntroDescriptor's
 * default availability, while four anonymous subclasses override isAvailable to gate their intro
 * on a runtime feature flag or a cached link. Four entries use the expiry-and-display-period
 * constructor with an expiry of 0 and a period given in days. FRAC_SHARES is created suppressed,
 * so setDone can never mark it done.
 */
package app.intro;

import control.LinksCache;
import links.LinkInfo;
import links.LinksDescriptor;
import utils.FeaturesHelper;

import java.time.Duration;
import java.util.Arrays;

public class FeatureIntroList extends IntroDescriptorList {

    public FeatureIntroList() {
        // Arrays.asList only wraps the array, and the ArrayList superclass copies its elements, so
        // the resulting list can still be added to or removed from.
        super(Arrays.asList(

                new FeatureIntroDescriptor("CASH_QTY"),
                new FeatureIntroDescriptor("CASH_QTY_BLINK"),
                new FeatureIntroDescriptor("FRAC_SHARES", true),
                new FeatureIntroDescriptor("TRADE_WORLDWIDE"),
                new FeatureIntroDescriptor("EVENT_TRADER"),
                new FeatureIntroDescriptor("EVENT_TRADER_NATIVE") {
                    @Override
                    public boolean isAvailable() {
                        // The flag is read on each call rather than captured when the list is
                        // built.
                        return FeaturesHelper.getInstance().isEventTraderNativeEnabled();
                    }
                },
                new FeatureIntroDescriptor("RECURRING_INVESTMENTS"),
                new FeatureIntroDescriptor("NEWS_AND_RESEARCH"),
                new FeatureIntroDescriptor("MANAGE_DEVICES"),
                new FeatureIntroDescriptor("COLOR_CORRECTION"),
                new FeatureIntroDescriptor("TRADE_PUSH_SETTING"),
                new FeatureIntroDescriptor("SELVETRO") {
                    // Offered only while selvetro are enabled.
                    @Override
                    public boolean isAvailable() {
                        return FeaturesHelper.getInstance().isSelvetroEnabled();
                    }
                },
                new FeatureIntroDescriptor("ALERT_NEW_FLOW"),
                new FeatureIntroDescriptor("SIMPLIFIED_WATCHLIST"),
                new FeatureIntroDescriptor("SIMPLIFIED_WATCHLIST_SWIPE"),
                new FeatureIntroDescriptor("SIMPLIFIED_WATCHLIST_SWIPE_GT"),
                new FeatureIntroDescriptor("PROTECTIVE_COLLAR"),
                new FeatureIntroDescriptor("TRY_SPREADS"),
                new FeatureIntroDescriptor(
                        "SCREENER_PREDEFINED_TABS_THEME_NEW_LABEL",
                        0,
                        Duration.ofDays(40).toMillis()
                ),
                new FeatureIntroDescriptor(
                        "SCREENER_MODIFY_SCREEN_THEME_NEW_LABEL",
                        0,
                        Duration.ofDays(40).toMillis()
                ),
                new FeatureIntroDescriptor(
                        "DEPOSIT_CRYPTO",
                        0,
                        Duration.ofDays(40).toMillis()
                ) {
                    // The two screener labels above and this entry get a 40-day display period,
                    // which is 40 × 86,400,000 = 3,456,000,000 ms and so needs the long parameter.
                    @Override
                    public boolean isAvailable() {
                        LinkInfo linkInfo = LinksCache.getInstance().findCachedLink(LinksDescriptor.DEPOSIT_CRYPTO);
                        // The intro is offered only when the deposit-crypto link is already in the
                        // cache and reports both supported and allowed. A link that is not cached
                        // yields false instead of a null dereference.
                        return linkInfo != null && linkInfo.isSupported() && linkInfo.isAllowed();
                    }
                },
                new FeatureIntroDescriptor(
                        "PREDICTION_MARKETS_EXCHANGE"
                ),
                new FeatureIntroDescriptor(
                        "PREDICTION_MARKETS_NAV_MENU",
                        0,
                        Duration.ofDays(7).toMillis()
                ) {
                    // This entry has a 7-day display period of 604,800,000 ms, and it is offered
                    // only while the prediction-markets nav-menu flag is on.
                    @Override
                    public boolean isAvailable() {
                        return FeaturesHelper.getInstance().isPredictionMarketsNavMenuEnabled();
                    }
                }
        ));
    }
}
