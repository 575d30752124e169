package atws.activity.melneno.restapiwebapp

import atws.activity.melneno.WebDrivenHost
import atws.shared.web.WebAppParams
import ssoserver.RestWebAppSsoParamsMgr

class RestWebAppSsoUrlLogic(webAppParams: WebAppParams?, webAppSubscription: WebDrivenHost) : RestWebAppUrlLogic(webAppParams, webAppSubscription) {

    /**
     * Only the base URL, which is empty without params. rResp is not used (null when the SSO step
     * is skipped).
     */
    override fun buildUrl(rResp: RestWebAppSsoParamsMgr.ParamsHolder?): StringBuilder {
        return StringBuilder(webAppParams?.baseUrl ?: "")
    }

    init {
        // Null params stay untouched, and an explicit false is forced to true.
        if (webAppParams?.isSkipSsoAuthentication == false) {
            WebAppLogger.log(" init data has no instructions about SSO skip")
            webAppParams.isSkipSsoAuthentication = true
        }
    }
}
