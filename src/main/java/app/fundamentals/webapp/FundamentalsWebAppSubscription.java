/*
 * Hosts the fundamentals web page as a subscription whose survival level is to unsubscribe on
 * disconnect. It keeps the contract id from each custom event and serves the widgets list of its
 * init data. createUrlLogic hands the page a WidgetsUrlLogic bound to this subscription. That
 * logic composes the base address, with its nt parameter, then replaces an existing widgets
 * parameter with the list, or appends one when none is present.
 */
package app.fundamentals.webapp;

import atws.activity.melneno.WebDrivenHost;
import atws.activity.melneno.WebDrivenSubscription;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.restapiwebapp.lens.LensCustomSentDataWebApp;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.web.WebAppParams;

import app.logging.StringUtils;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.UrlBuilder;

public class FundamentalsWebAppSubscription extends LensCustomSentDataWebApp {

    public String contractId;

    public FundamentalsWebAppSubscription(BaseSubscription.SubscriptionKey key, WebAppParams webAppParams) {
        super(key, webAppParams);
    }

    @Override
    public void onCustomEvent(String id, Integer openPositionsCount) {
        // Stored before the base class handles the event, so getContractId already returns the new
        // id while that handling runs.
        contractId = id;
        super.onCustomEvent(id, openPositionsCount);
    }

    public String getContractId() {
        return contractId;
    }

    /** The widgets the page shows: the widgets list of the init data. */
    public String getWidgets() {
        // Null when there is no init data.
        return initData != null ? initData.getWidgetsList() : null;
    }

    /** The value of the address's widgets parameter: the widgets list. */
    public String getWidgetsParam() {
        return getWidgets();
    }

    @Override
    public WebDrivenSubscription.MessageHandler createMessageHandler() {
        return new WebDrivenSubscription.DefaultMessageHandler();
    }

    @Override
    public BaseSubscription.SurvivalLevel getSurvivalLevel() {
        return BaseSubscription.SurvivalLevel.UNSUBSCRIBE_ON_DISCONNECT;
    }

    @Override
    public String getSubscriptionName() {
        return "FundamentalsWebAppSubscription";
    }

    /**
     * Built by createUrlLogic with this subscription as host, so the inherited host field is set
     * for the calls below.
     */
    public static class WidgetsUrlLogic extends FundamentalsUrlLogic {

        public WidgetsUrlLogic(WebAppParams initData, WebDrivenHost webDrivenHost) {
            super(initData, webDrivenHost);
        }

        @Override
        public UrlParamInjectMethod getInjectMethod() {
            return UrlParamInjectMethod.REPLACE;
        }

        @Override
        public String getWidgetsValue() {
            return host.getWidgets();
        }

        @Override
        public boolean hasWidgetsValue() {
            // Tests the list for emptiness rather than only for null, as the base method does.
            return StringUtils.isNotEmpty(host.getWidgets());
        }

        @Override
        public boolean shouldUseParamValue() {
            return true;
        }

        @Override
        public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
            StringBuilder builder = super.composeUrl(paramsHolder);
            String _widgetsValue = host.getWidgetsParam();
            if (!StringUtils.isEmpty(_widgetsValue)) {
                // An existing widgets parameter is replaced in place so it is not added a second
                // time; otherwise the list is appended as is, without the encoding used for nt.
                if (UrlBuilder.containsParam(builder, "widgets=")) {
                    return replaceWidgetsParam(builder, _widgetsValue);
                }
                return UrlBuilder.appendParam(builder, "widgets", _widgetsValue);
            }
            return builder;
        }

        public static StringBuilder replaceWidgetsParam(StringBuilder builder, String newVal) {
            // Splices newVal between the first "widgets=" and the next '&'. For
            // "a=1&widgets=x&b=2" and "y", start is 4 and end is 13, so the result is
            // "a=1&widgets=" plus "y" plus "&b=2". When no '&' follows, the new value ends the
            // address. The result is a new builder, so callers must use the returned one.
            int __start = builder.indexOf("widgets=");
            if (__start > -1 && StringUtils.isNotEmpty(newVal)) {
                int __end = builder.indexOf("&", __start);
                builder = new StringBuilder(builder.substring(0, __start + "widgets=".length())) // with '='
                        .append(newVal)
                        .append(__end > 0 ? builder.substring(__end) : "");
            }

            // Logs the resulting address only when a config holder exists and debug logging is on.
            if (ConfigHolder.instance() != null && ConfigHolder.instance().isDebugLogEnabled()) {
                CommonUtils2.log("WebAppURLLogic.replaceWidgetsParamValue new URI: " + builder);
            }

            return builder;
        }
    }

    @Override
    public RestWebAppUrlLogic createUrlLogic() {
        return new WidgetsUrlLogic(initData, this);
    }
}
