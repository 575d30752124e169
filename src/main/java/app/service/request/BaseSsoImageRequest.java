/*
 * Supplies the SSO header names and client value used by image requests, and a fresh empty header
 * map on each call. unregister detaches the callback before the base class unregisters, so a
 * response that arrives later reaches nobody.
 */
package app.service.request;

import app.request.AbstractSsoRequest;
import app.request.HttpRequestExecutorProvider;

import java.util.HashMap;
import java.util.Map;

import ssoserver.SsoAction;

import utils.StringCallback;

/**
 * Base class for SSO authenticated requests whose callback is wrapped in a detachable {@link CallbackDelegate}.
 */
public abstract class BaseSsoImageRequest extends AbstractSsoRequest {

    public BaseSsoImageRequest(String requestTag, String serviceName, Map headers, String requestBody, StringCallback callback,
            HttpRequestExecutorProvider.RequestType requestType) {
        super(requestTag, serviceName, headers, requestBody, callback, requestType);
    }

    @Override
    public void unregister() {
        // The cast requires the callback to be a CallbackDelegate; CompanyLogoRequest passes one.
        CallbackDelegate cb = (CallbackDelegate) getCallback();
        if (cb != null) {
            cb.detach();
        }
        super.unregister();
    }

    @Override
    public Map headers() {
        return new HashMap();
    }

    @Override
    public String clientParamName() {
        return "X-SERVICE";
    }

    @Override
    public String userParamName() {
        return "X-USERID";
    }

    @Override
    public String tokenParamName() {
        return "X-XYZAB";
    }

    @Override
    public String clientParamValue() {
        return SsoAction.WEB_APP.getAction();
    }
}
