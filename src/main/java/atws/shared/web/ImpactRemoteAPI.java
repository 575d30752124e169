/*
 * Sends REST requests to a web service and hands the response to a callback. Each public request
 * method builds its query params, and sometimes headers or a body, then passes them to
 * requestService or resolveAndRequest. Those ask LinksCache for the host of a link type, fall back
 * to a fixed base URL when the lookup fails or finds nothing, and enqueue a RestApiTask on
 * HttpRequester. The byte response becomes a String, which JsonObjectCallback or JsonArrayCallback
 * usually parse, routing parse failures to onError2. The static requestCounter is shared by every
 * buildHeaders call.
 */
package atws.shared.web;

import app.http2.CqeManager;
import app.http3.HttpRequester;
import app.http3.SsoHttpRequestTask;
import app.locale.LanguageManager;
import resources.AndroidResources;
import app.resources.DimenRes;

import android.content.Context;

import atws.shared.util.ThemeUtils;

import control.Control;
import control.LinksCache;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.StringCallback;
import utils.UrlBuilder;

public abstract class ImpactRemoteAPI {
    /**
     * Incremented only by buildHeaders with a post-increment, so the first request id sent is "0",
     * the next "1", and so on for the life of the process.
     */
    public static int requestCounter = 0;

    /**
     * Builds a new three-entry header map for each discover request, so successive calls carry
     * successive request ids alongside the session id and platform name.
     */
    public static Map buildHeaders() {
        HashMap hashMap = new HashMap(3);
        hashMap.put("x-ccp-session-id", Control.getInstance().getSessionId());
        hashMap.put("x-embedded-in", CqeManager.getPlatformName());
        hashMap.put("x-request-id", Integer.toString(requestCounter++));
        return hashMap;
    }

    /**
     * GET on the settings endpoint with the accounts string passed through unchanged as one query
     * param; no custom headers, since RestApiTask supplies the SSO headers.
     */
    public static void loadSettings(Context context, String accounts, StringCallback callback) {
        HashMap hashMap = new HashMap();
        hashMap.put("accounts", accounts);
        requestService(context, "tws.proxy/impact/settings/load", null, "GET", null, hashMap, new JsonObjectCallback(callback));
    }

    /**
     * Same single-param GET pattern as loadSettings, keyed by accountId; the callback receives the
     * parsed JSONObject, or onError2 if parsing fails.
     */
    public static void requestAccountCapabilities(Context context, String accountId, StringCallback callback) {
        HashMap hashMap = new HashMap();
        hashMap.put("accountId", accountId);
        requestService(context, "tws.proxy/acesws/accountCapabilities", null, "GET", null, hashMap, new JsonObjectCallback(callback));
    }

    public static void requestApplicationStatus(Context context, String platform, StringCallback stringCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("platform", platform);
        requestService(context, "tws.proxy/acesws/applicationStatus", null, "GET", null, hashMap, new JsonObjectCallback(stringCallback));
    }

    public static void requestCesConfig(Context context, String body, StringCallback stringCallback) {
        // The only request here that POSTs a caller-built body and expects a JSON array, hence
        // JsonArrayCallback instead of JsonObjectCallback.
        requestService(context, "tws.proxy/ces/config", body, "POST", null, null, new JsonArrayCallback(stringCallback));
    }

    /**
     * Goes through the DISCOVER_API link type rather than REST_API, sending the buildHeaders map
     * plus five query params describing the client's theme, language, time zone, A/B features and
     * web font size.
     */
    public static void requestHandshake(Context context, StringCallback stringCallback) {
        Map map = buildHeaders();
        HashMap hashMap = new HashMap(5);
        hashMap.put("theme", ThemeUtils.getThemeType(context).getIdForWebApp());
        hashMap.put("lang", LanguageManager.getCurrentLanguageCode());
        hashMap.put("tz", TimeZone.getDefault().getID());
        hashMap.put("abfeatures", FeaturesHelper.getInstance().getAbFeatures());
        // The dimension is read as an int and sent as its decimal string.
        hashMap.put("font_size", Integer.toString(AndroidResources.getDimension(DimenRes.WEB_FONT_SIZE)));
        resolveAndRequest(context, LinkType.DISCOVER_API, "https://api.example/", "/entry_points/discover/handshake", null, "GET", map, hashMap, new JsonObjectCallback(stringCallback));
    }

    /**
     * The containers of the discover menu, from the same host as the handshake; the callback gets
     * the parsed JSON object.
     */
    public static void requestContainers(Context context, StringCallback stringCallback) {
        // Takes a new request id from buildHeaders but, unlike the handshake, sends no query
        // params.
        resolveAndRequest(context, LinkType.DISCOVER_API, "https://api.example/", "/entry_points/discover/containers", null, "GET", buildHeaders(), null, new JsonObjectCallback(stringCallback));
    }

    public static void requestPopularItem(Context context, String id, StringCallback stringCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("id", id);
        requestService(context, "tws.proxy/impact/popular/get", null, "GET", null, hashMap, new JsonObjectCallback(stringCallback));
    }

    /** One impact list by its id; the callback gets the parsed JSON object. */
    public static void requestImpactList(Context context, String id, StringCallback stringCallback) {
        HashMap hashMap = new HashMap();
        hashMap.put("id", id);
        requestService(context, "tws.proxy/impact/list/get", null, "GET", null, hashMap, new JsonObjectCallback(stringCallback));
    }

    public static void requestRecurringInvestmentId(Context context, String tradeId, StringCallback stringCallback) {
        // The trade id is formatted into the path itself; this method and the other raw-callback
        // requests pass the callback straight through, so it receives the response String
        // unparsed.
        requestService(context, MessageFormat.format("tws.proxy/recinv/recurringInvestments/trade/{0}/recurringInvestmentId", tradeId), null, "GET", null, null, stringCallback);
    }

    public static void requestRecurringInvestments(Context context, List accountIds, StringCallback stringCallback) {
        HashMap hashMap = new HashMap();
        // Account ids are sent as one comma-joined param: ["U1","U2"] becomes "U1,U2", an empty
        // list sends an empty string, and a null list makes String.join throw before any request.
        hashMap.put("custacctnumber", String.join(",", accountIds));
        requestService(context, "tws.proxy/recinv/recurringInvestment", null, "GET", null, hashMap, stringCallback);
    }

    public static void requestRepresentative(Context context, Integer underlierConid, StringCallback stringCallback) {
        // The conid is appended to the path by UrlBuilder instead of going through the params map;
        // a null conid throws at toString before any request is made.
        requestService(context, UrlBuilder.appendParamEncoded(new StringBuilder("tws.proxy/forecasttrader/contract/representative"), "underlyingConid", underlierConid.toString()).toString(), null, "GET", null, null, stringCallback);
    }

    public static void requestService(Context context, String path, String body, String method, Map headers, Map params, StringCallback stringCallback) {
        resolveAndRequest(context, LinkType.REST_API, "https://api.example/", path, body, method, headers, params, stringCallback);
    }

    /** Resolves the API host for the link type and sends the request; falls back to the given base URL. */
    public static void resolveAndRequest(Context context, LinkType linkType, String baseUrl, String path, String body, String method, Map headers, Map params, StringCallback stringCallback) {
        // The request is sent from whichever listener method fires, so it goes out even when link
        // lookup fails; only the host differs.
        LinksCache.getInstance().requestLinks(linkType, new LinkAvailabilityListener() {
            @Override
            public void onError(String reason) {
                CommonUtils2.logError("ImpactRemoteAPI.resolveAPIHostAndRequest can't receive link with type '" + String.valueOf(linkType) + "' from iServer. Reason: '" + reason + "'");
                sendRequest(baseUrl, path, body, method, headers, params, context, stringCallback);
            }

            public final void sendRequest(String host, String requestPath, String requestBody, String requestMethod, Map headers, Map params, Context requestContext, final StringCallback requestCallback) {
                String url = host + requestPath;
                HttpRequester requester = HttpRequester.getInstance();
                requester.enqueue(new RestApiTask(requester, url, requestBody, requestMethod, headers, params, requestContext), new StringCallback() {
                    @Override
                    public void onError2(String reason) {
                        requestCallback.onError2(reason);
                    }

                    @Override
                    public void onResult(Object result) {
                        // The requester result is cast to byte[] and decoded with the platform
                        // default charset before the caller's callback sees it.
                        handleBytes((byte[]) result);
                    }

                    public void handleBytes(byte[] response) {
                        requestCallback.onResult(new String(response));
                    }
                });
            }

            @Override
            public void onLinkFound(Map links) {
                LinkInfo linkInfo = LinksCache.findLinks(linkType, links);
                // A null LinkInfo means the map had no link of this type, so the fallback base URL
                // is used.
                sendRequest(linkInfo != null ? linkInfo.getUrl() : baseUrl, path, body, method, headers, params, context, stringCallback);
            }
        });
    }

    /**
     * Decorator that parses the raw response String into a JSONArray before forwarding; transport
     * errors pass through unchanged.
     */
    public static class JsonArrayCallback implements StringCallback {
        public final StringCallback callback;

        public JsonArrayCallback(StringCallback stringCallback) {
            this.callback = stringCallback;
        }

        @Override
        public void onResult(Object result) {
            parseJsonArray((String) result);
        }

        @Override
        public void onError2(String error) {
            this.callback.onError2(error);
        }

        public void parseJsonArray(String body) {
            try {
                this.callback.onResult(new JSONArray(body));
            } catch (JSONException e) {
                // A body that is not a JSON array, including an object, becomes an error whose
                // message carries the whole body.
                this.callback.onError2("Can't parse service response to JSON: " + body);
            }
        }
    }

    /**
     * Same decorator as JsonArrayCallback but for a JSONObject; an array body fails here and is
     * reported through onError2.
     */
    public static class JsonObjectCallback implements StringCallback {
        public final StringCallback callback;

        public JsonObjectCallback(StringCallback stringCallback) {
            this.callback = stringCallback;
        }

        @Override
        public void onResult(Object result) {
            parseJsonObject((String) result);
        }

        @Override
        public void onError2(String error) {
            this.callback.onError2(error);
        }

        public void parseJsonObject(String body) {
            try {
                this.callback.onResult(new JSONObject(body));
            } catch (JSONException e) {
                this.callback.onError2("Can't parse service response to JSON: " + body);
            }
        }
    }

    /**
     * SSO request task fixing the task name and SSO type for these REST calls and adding an
     * X-SERVICE header.
     */
    public static class RestApiTask extends SsoHttpRequestTask {
        public RestApiTask(HttpRequester httpRequester, String url, String body, String method, Map headers, Map params, Context context) {
            super(httpRequester, url, body, method, headers, params, context);
        }

        @Override
        public String getTaskName() {
            return "RestAPIAccessHTTPTask";
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }

        @Override
        public Map buildSsoHeaders(RestWebAppSsoParamsMgr.ParamsHolder ssoParams) {
            // Relies on the superclass returning a mutable map, since the extra header is put into
            // it directly.
            Map map = super.buildSsoHeaders(ssoParams);
            map.put("X-SERVICE", SsoAction.WEB_APP.getAction());
            return map;
        }
    }

    public static void restoreSettings(Context ctx, StringCallback callback) {
        // POST with no body or params; the callback gets the raw response String.
        requestService(ctx, "tws.proxy/impact/settings/restore", null, "POST", null, null, callback);
    }

    /**
     * Asks the service to move the user's preferences of the other platform into these settings;
     * the callback gets the raw response string.
     */
    public static void requestImpactPreferencesMigration(Context ctx, StringCallback callback) {
        requestService(ctx, "tws.proxy/impact/settings/migrate", null, "POST", null, null, callback);
    }
}
