/*
 * Base HTTP callback for SSO-authenticated requests. It logs with a prefix built from the callback
 * id. It removes its SSO-parameter listener from RestWebAppSsoParamsMgr both on error and in
 * applySsoParams, which subclasses call once a result arrives.
 */
package app.service.request;

import app.http2.BaseHttpResult;
import app.http2.CqeCallbackBase;
import app.http2.HttpCallback;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.PrefixedLogger2;
import utils.StringCallback;

public abstract class SsoAuthCallback extends CqeCallbackBase implements HttpCallback {

    public String callbackId;
    public RestWebAppSsoParamsMgr.ISsoParametersListener ssoListener;
    public final PrefixedLogger2 logger;

    public SsoAuthCallback(String callbackId, StringCallback callback, RestWebAppSsoParamsMgr.ISsoParametersListener ssoListener) {
        super(callback);
        this.ssoListener = ssoListener;
        this.callbackId = callbackId;
        logger = new PrefixedLogger2(callbackId + ":");
    }

    @Override
    public void onError2(String errorMsg) {
        RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener);
        super.onError2(errorMsg);
    }

    @Override
    public boolean accepts(String url) {
        onError2("Callback id: " + callbackId +
                ", BaseHttpCallback.onAuthRequired(...) is called because UNAUTHORIZED(401) response code arrived." +
                " We have already got credentials from SSO and sent these in the HTTP request so no further authentication required.");
        return false;
    }

    public void applySsoParams(BaseHttpResult result) {
        RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, ssoListener);
    }
}
