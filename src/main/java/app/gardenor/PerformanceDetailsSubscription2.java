package app.gardenor;

import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;

/**
 * The performance details web app of one contract, in its own sheet. The contract comes as a conid
 * with exchange, for example "265598@SMART"; the page is asked for its conid.
 */
public class PerformanceDetailsSubscription2 extends RestWebAppSubscription {

    public final String conidEx;
    public final boolean fullHeight;

    public PerformanceDetailsSubscription2(BaseSubscription.SubscriptionKey key, WebAppParams initData, String conidEx, boolean fullHeight) {
        super(key, initData);
        this.conidEx = conidEx;
        this.fullHeight = fullHeight;
    }

    /**
     * Whether the page takes a fixed share of the screen instead of its own height.
     */
    public boolean isFullHeight() {
        return fullHeight;
    }

    /**
     * "265598@SMART" gives 265598; a text without a number gives null.
     */
    public static Integer parseConid(String conidEx) {
        if (conidEx == null) {
            return null;
        }
        int at = conidEx.indexOf('@');
        String conid = (at >= 0 ? conidEx.substring(0, at) : conidEx).trim();
        try {
            return Integer.valueOf(conid);
        } catch (NumberFormatException e) {
            return null;
        }
    }

    @Override
    public String getWebAppName() {
        return "PerformanceDetailsSubscription2";
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new PerformanceDetailsUrlLogic(getInitData());
    }

    public class PerformanceDetailsUrlLogic extends RestWebAppInitDataLogic {

        public PerformanceDetailsUrlLogic(WebAppParams params) {
            super(PerformanceDetailsSubscription2.this, RestWebAppName.PERFORMANCE_DETAILS, params);
        }

        @Override
        public Integer getSourceId() {
            Integer conid = parseConid(conidEx);
            return conid != null ? conid : super.getSourceId();
        }

        @Override
        public boolean requiresConid() {
            return true;
        }
    }
}
