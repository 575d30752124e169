/*
 * Makes an HttpRequestTask wait for SSO parameters before its request is sent. The first run calls
 * prepare, which asks RestWebAppSsoParamsMgr for parameters with this task as listener and leaves
 * ready false, so run returns early. onSsoParams adds the default and SSO headers and query
 * parameters, sets ready and hands the task back to the requester, while onSsoError reports the
 * error to the key's callbacks. Both callbacks unregister the listener first.
 */
package app.http3;

import android.content.Context;

import ssoserver.RestWebAppSsoParamsMgr;

import java.util.HashMap;
import java.util.Map;

public abstract class SsoHttpRequestTask
        extends HttpRequestTask
        implements RestWebAppSsoParamsMgr.ISsoParametersListener {

    public final android.content.Context context;

    public SsoHttpRequestTask(HttpRequester requester, String url, String requestBody, Map headers, Map params, android.content.Context context) {
        super(requester, url, requestBody, headers, params);
        this.context = context;
    }

    public SsoHttpRequestTask(HttpRequester requester, String url, String requestBody, String httpMethod, Map headers, Map params, android.content.Context context) {
        super(requester, url, requestBody, httpMethod, headers, params);
        this.context = context;
    }

    public abstract RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType();

    @Override
    public void onSsoError(String error, RestWebAppSsoParamsMgr.ISsoParametersListener.ErrorCode errorCode) {
        logger.warn(".onSsoError error = " + error + " errorCode = " + errorCode);
        RestWebAppSsoParamsMgr.removeListener(getSsoType(), this);
        requester.notifyError(this, error);
    }

    @Override
    public void onSsoParams(RestWebAppSsoParamsMgr.ParamsHolder ssoRespHolder) {
        logger.debug(".onSsoParams ssoRespHolder = " + ssoRespHolder);
        RestWebAppSsoParamsMgr.removeListener(getSsoType(), this);

        // An invalid holder ends the request with an error, and the task is not started.
        if (!ssoRespHolder.isValid()) {
            requester.notifyError(this, "SSO token is invalid: " + ssoRespHolder);
            return;
        }

        // Headers are added to those already present; the key keeps the value computed at
        // construction.
        headers.putAll(getDefaultHeaders());
        headers.putAll(buildSsoHeaders(ssoRespHolder));
        queryParams.putAll(buildSsoParams(ssoRespHolder));
        ready = true;
        requester.execute(this);
    }

    // The task only becomes ready once the SSO parameters arrive in onSsoParams.
    @Override
    public void prepare() {
        // Once ready is set by onSsoParams, the next run skips the request and falls through to
        // the base run logic.
        if (!ready) {
            logger.debug(".init");
            RestWebAppSsoParamsMgr.requestParams(context, getSsoType(), this);
        }
    }

    @Override
    public boolean canReauthorize() {
        logger.debug(".onAuthRequired");
        RestWebAppSsoParamsMgr.reauthorize(context, getSsoType(), this, true);
        return true;
    }

    /**
     * Header values come straight from the holder's token and user id.
     */
    public Map buildSsoHeaders(RestWebAppSsoParamsMgr.ParamsHolder ssoParams) {
        Map map = new HashMap();
        map.put("X-XYZAB", ssoParams.getToken());
        map.put("X-USERID", ssoParams.getUserId());
        return map;
    }

    /**
     * Empty by default, so the SSO data travels only in headers unless a subclass overrides this.
     */
    public Map buildSsoParams(RestWebAppSsoParamsMgr.ParamsHolder ssoParams) {
        return new HashMap();
    }
}
