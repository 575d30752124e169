/*
 * Builds the address of a fundamentals web page on top of the REST web app address. It always asks
 * for the web app token and reports the init data's contract id as the source id. It adds the
 * trading ineligibility reasons, joined by FixUtils.SEPARATOR, as an encoded "nt" parameter. The
 * widget hooks return nothing here; WidgetsUrlLogic overrides them.
 */
package app.fundamentals.webapp;

import android.text.TextUtils;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.shared.web.WebAppParams;

import com.connection.fix.FixUtils;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlBuilder;

public abstract class FundamentalsUrlLogic extends RestWebAppUrlLogic {
    public final Integer sourceId;
    public final String tags;
    /** The subscription whose widgets the page shows; null for other hosts. */
    public final FundamentalsWebAppSubscription host;

    public FundamentalsUrlLogic(WebAppParams initData, WebDrivenHost webDrivenHost) {
        super(initData, webDrivenHost);
        host = webDrivenHost instanceof FundamentalsWebAppSubscription ? (FundamentalsWebAppSubscription) webDrivenHost : null;
        String[] tradingIneligibilityReasons = initData.getTradingIneligibilityReasons();
        // Null reasons leave tags null, which keeps the nt parameter out of the address.
        tags = tradingIneligibilityReasons == null ? null : TextUtils.join(FixUtils.SEPARATOR, tradingIneligibilityReasons);
        sourceId = initData.getConid();
    }

    @Override
    public boolean useWebAppToken() {
        return true;
    }

    @Override
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        StringBuilder builder = super.composeUrl(paramsHolder);
        if (tags != null) {
            UrlBuilder.appendParamEncoded(builder, "nt", tags);
        }
        return builder;
    }

    @Override
    public Integer getSourceId() {
        return sourceId;
    }

    /** The widgets the page shows; none by default. */
    public String getWidgetsValue() {
        return null;
    }

    /**
     * Follows getWidgetsValue, so a subclass that overrides only that method changes this answer
     * too.
     */
    public boolean hasWidgetsValue() {
        return getWidgetsValue() != null;
    }

    /** Whether the widgets go into the address as a parameter. */
    public boolean shouldUseParamValue() {
        return false;
    }
}
