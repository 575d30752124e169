package x2;

import java.net.HttpURLConnection;

import atws.activity.melneno.restapiwebapp.RestWebAppInitDataLogic;
import atws.activity.melneno.restapiwebapp.RestWebAppUrlLogic;
import atws.activity.melneno.WebDrivenHost;
import atws.shared.web.WebAppParams;

import melneno.RestWebAppName;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.UrlBuilder;

/**
 * The address of a page of the second flavour's web app (impact_dashboard, as the promotions'
 * pages are: ImpactPromoUrlLogic) built from its params, for pages that only tell their path under
 * it, which tab of the web app they are and how the contract goes into the address. A page that is
 * not available, or not to be shown, is not loaded.
 */
public class UrlBuilderBase extends RestWebAppInitDataLogic {

    public UrlBuilderBase(WebDrivenHost host, WebAppParams initData) {
        super(host, RestWebAppName.IMPACT_LENS, initData);
    }

    /**
     * The tab of the web app the page opens on ("tab" in the address); null for its default.
     */
    public String getTabName() {
        return null;
    }

    public RestWebAppUrlLogic.UrlParamInjectMethod getParamInjectMethod() {
        return RestWebAppUrlLogic.UrlParamInjectMethod.APPEND;
    }

    public boolean isAvailable() {
        return true;
    }

    public boolean isDisplayEnabled() {
        return true;
    }

    @Override
    public RestWebAppUrlLogic.UrlParamInjectMethod getUrlParamInjectMethod() {
        return getParamInjectMethod();
    }

    @Override
    public void loadUrl() {
        if (!isAvailable() || !isDisplayEnabled()) {
            getLogger().error(".loadUrl the web app is not available: " + getLogicName());
            handleError(HttpURLConnection.HTTP_UNAVAILABLE, "The web app is not available");
            return;
        }
        super.loadUrl();
    }

    @Override
    public StringBuilder composeUrl(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) throws URLComposeException {
        StringBuilder url = super.composeUrl(paramsHolder);
        String tab = getTabName();
        if (tab != null) {
            UrlBuilder.appendParam(url, "tab", tab);
        }
        return url;
    }
}
