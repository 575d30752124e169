/*
 * Requests a referral code for an account over SSO-authenticated HTTP. The constructor builds a
 * JSON body and passes it to the base request together with a CallbackDelegate around the caller's
 * StringCallback. The callback from buildRequest applies SSO params and then parses the response's
 * second string as JSON. It reports the code field as success, or the raw text as failure.
 */
package app.referral;

import app.http2.BaseHttpResult;
import app.http2.HttpCallback;

import app.service.request.BaseSsoImageRequest;
import app.service.request.CallbackDelegate;
import app.service.request.SsoAuthCallback;

import app.request.HttpRequestExecutorProvider;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ConfigHolder;
import utils.StringCallback;

public class ReferralCodeRequest extends BaseSsoImageRequest {
    public ReferralCodeRequest(String accountId, final StringCallback target) throws JSONException {
        super("ReferralCodeRequest", "https://api.broker.example/v1/api/one/referrerid", null, buildRequestBody(accountId), new CallbackDelegate(target), HttpRequestExecutorProvider.RequestType.FRIENDS_REFERRAL);
    }

    /**
     * This is static because it runs inside the super call, before the instance exists; a
     * JSONException here propagates out of the constructor.
     */
    public static String buildRequestBody(String accountId) throws JSONException {
        JSONObject dataObject = new JSONObject();
        dataObject.put("acctId", accountId);
        dataObject.put("referrer_agreement_version", "1");
        dataObject.put("client_app", ConfigHolder.instance().getClientApp());
        return dataObject.toString();
    }

    @Override
    public HttpCallback buildRequest(StringCallback target) {
        return new SsoAuthCallback("FriendReferralSsoCallback", target, this) {
            @Override
            public void onResult(Object data) {
                applySsoParams((BaseHttpResult) data);
            }

            @Override
            public void applySsoParams(BaseHttpResult baseResult) {
                super.applySsoParams(baseResult);

                try {
                    JSONObject resultJson = new JSONObject(baseResult.getSecondString());
                    // A missing code field also throws JSONException, so it ends up in onFailure
                    // with the response text.
                    callback.onSuccess(resultJson.getString("code"));
                } catch (JSONException ex) {
                    callback.onFailure("Service response (" + baseResult.getSecondString() + ") processing error: " + ex.getMessage());
                }
            }
        };
    }

    @Override
    public Map headers() {
        // A new map is built on each call, marking the body as JSON.
        Map headers = new HashMap<String, String>();
        headers.put("Content-Type", "application/json");
        return headers;
    }
}
