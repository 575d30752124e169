/*
 * Sends an HTTP request once SSO parameters arrive. As a listener it receives either an error,
 * which goes to the callback, or a parameter set, from which it builds headers and passes the
 * request to the shared sender. The sender runs it on the executor for its request type.
 * Subclasses supply the header parameter names, the client value, the base header map and the HTTP
 * callback wrapping the string callback. Once unregister sets callback to null, both listener
 * methods do nothing.
 */
package app.request;

import app.http2.HttpCallback;
import app.http2.RequestSender;
import ssoserver.RestWebAppSsoParamsMgr;

import utils.AppFacade;
import utils.StringCallback;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSsoRequest implements RestWebAppSsoParamsMgr.ISsoParametersListener {
    public final String url;
    public final String serviceName;
    public final Map extraParams;
    public final String requestTag;
    public StringCallback callback;
    public HttpRequestExecutorProvider.RequestType requestType;

    public AbstractSsoRequest(String url, String serviceName, Map extraParams, String requestTag, StringCallback callback,
                              HttpRequestExecutorProvider.RequestType requestType) {
        this.url = url;
        this.serviceName = serviceName;
        this.extraParams = extraParams;
        this.requestTag = requestTag;
        this.callback = callback;
        this.requestType = requestType;
    }

    public abstract String clientParamName();

    public abstract String userParamName();

    public abstract String tokenParamName();

    public abstract String clientParamValue();

    public abstract Map headers();

    /**
     * Returns a new HashMap on each call, with the build header added only while a session is
     * active.
     */
    public static Map buildDefaultHeaders() {
        Map headers = new HashMap();
        if (AppFacade.isSessionActive()) {
            headers.put("x-build", "nightly");
        }
        return headers;
    }

    public abstract HttpCallback buildRequest(StringCallback callback);

    @Override
    public void onSsoError(String reason, ErrorCode errorCode) {
        if (callback != null) {
            callback.onError2(reason);
        }
    }

    @Override
    public void onSsoParams(RestWebAppSsoParamsMgr.ParamsHolder params) {
        if (callback != null) {
            if (params.isValid()) {
                // headers() must return a mutable map, since the token, user and client values are
                // put into it. extraParams are added last, so they override any of those keys.
                Map headers = headers();
                headers.put(tokenParamName(), params.getToken());
                headers.put(userParamName(), params.getUser());
                headers.put(clientParamName(), clientParamValue());

                if (extraParams != null) {
                    headers.putAll(extraParams);
                }

                // The executor is looked up by request type, so requests of one type share one
                // cached executor.
                RequestSender.getInstance().sendRequest(url, serviceName, headers, requestTag, buildRequest(callback), HttpRequestExecutorProvider.executorFor(requestType));
            } else {
                callback.onError2("SSO token is invalid: " + params);
            }
        }
    }

    public void unregister() {
        // stop listening for SSO parameters while a callback is still attached
        if (callback != null) {
            RestWebAppSsoParamsMgr.removeListener(RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2, this);
        }
        callback = null;
    }

    public StringCallback getCallback() {
        return callback;
    }

    public String getServiceName() {
        return serviceName;
    }
}
