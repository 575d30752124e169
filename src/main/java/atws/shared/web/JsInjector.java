package atws.shared.web;

import app.logging.Logger;

import app.logging.StringUtils;

import app.locale.LanguageManager;

import android.webkit.WebView;

import atws.shared.util.BaseUIUtil;
import atws.shared.util.MobileTool;

import control.AllowedFeatures;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.BrowserType;

import utils.OptionalValue;
import utils.PrefixedLogger;

/**
 * Abstract class for JS injection into WebView
 */
public abstract class JsInjector {

    /**
     * Defines only sendToNativeApp, which serializes its argument with JSON.stringify and hands
     * the text to $app.sendJSON. Run it through injectScripts, which copies the list, because the
     * queue removes each entry as it runs.
     */
    public static final List sendToNativeAppScripts = SingleItemList.of(
        "javascript:function sendToNativeApp(data) {" + "var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); " + "}"
    );


    /**
     * Same sendToNativeApp definition plus nativeHttpRequest, in that order, so a queued run
     * defines sendToNativeApp first.
     */
    public static final List nativeAppScripts = PairList.of(
        "javascript:function sendToNativeApp(data) {var str = JSON.stringify(data); console.debug('sendToNativeApp data: '+ str); $app.sendJSON(str); }",
        "javascript:function nativeHttpRequest(data) { $app.nativeHttpRequest(JSON.stringify(data)); }"
    );

    /**
     * Both {json_data} placeholders receive the same JSON text, because String.replace substitutes
     * every occurrence. Each step has its own try, so a failure in $app.abFeatures.set still lets
     * the web app be notified.
     */
    public static String buildAbFeaturesScript(JSONObject abData) {
        return ("(function() {"
                + "console.debug('AB features injection');"
                + "try { $app.abFeatures.set({json_data}); } catch(e) { console.error('Error updating $app.abFeatures:', e); } "
                // Notify webapp via sendToWebApp handler
                + "try { "
                + "  var sendToWebAppKey = Symbol.for('ratio-ui-sendtowebapp'); "
                + "  var globalThis = typeof window !== 'undefined' ? window : global; "
                + "  if (sendToWebAppKey in globalThis && typeof window.sendToWebApp === 'function') { "
                + "    window.sendToWebApp({action: 'ab_features_updated', data: {json_data}}); "
                + "  } "
                + "} catch(e) { console.error('Error calling sendToWebApp for ab_features_updated:', e); } "
                + "})();")
                .replace("{json_data}", abData.toString());
    }

    /**
     * Collect all parameters that should be injected into WebView/WebApp.
     * This unified method merges feature flags, base params, WebApp-specific params, and custom params.
     *
     * @param webApp               the host to collect WebApp params from
     * @param customParams         optional custom parameters to add
     * @param isPaperAccount       value passed as the privacyMode option
     * @param loggedInUserName     logged in user name
     * @return map of collected parameters
     */
    public static Map collectInjectionParams(
            InjectionHost webApp,
            Map customParams,
            boolean isPaperAccount,
            String loggedInUserName) {

        // Later putAll calls win on duplicate keys: base params override tool flags, BrowserType
        // capabilities override WebApp params, and customParams override everything.
        Map params = new HashMap<>();
        params.putAll(MobileTool.getToolsFeatureFlags());
        params.putAll(buildBaseParams(isPaperAccount, loggedInUserName));
        params.putAll(DynamicWebAppParams.asMapOfNameValue(webApp));
        params.putAll(BrowserType.capabilities());

        // A null customParams is allowed and adds nothing.
        if (customParams != null) {
            params.putAll(customParams);
        }

        return params;
    }

    /**
     * Build base parameters that are common for all injection types.
     */
    public static Map buildBaseParams(boolean isPaperAccount, String loggedInUserName) {
        Map params = new HashMap<>();
        
        params.put("supportsSSOAction", AllowedFeatures.hasAccountSession());
        params.put("englishNumbers", true);
        params.put("platform", "android");
        params.put("fontSize", BaseUIUtil.getLogoSizeInPx());
        params.put("language", getLanguageTag());
        params.put("supportsDisplayContentAction", true);
        params.put("privacyMode", isPaperAccount);
        
        // userid is left out rather than sent empty when no user name is known.
        if (StringUtils.isNotEmpty(loggedInUserName)) {
            params.put("userid", loggedInUserName);
        }
        
        return params;
    }

    /**
     * Get language tag (e.g., "en_US", "he").
     */
    public static String getLanguageTag() {
        Locale locale = LanguageManager.getAppLocale();
        String lang = locale.getLanguage();
        String country = locale.getCountry();
        // Hebrew always maps to "he", whatever language code the Locale reports.
        if (LanguageManager.isHebrew()) {
            lang = "he";
        }
        // The country is appended only when present: en + US gives "en_US", while an empty country
        // gives just "he".
        return StringUtils.isNotEmpty(country) ? lang + "_" + country : lang;
    }

    /**
     * Starts only the head of the queue; the next script begins from its evaluation callback, so
     * scripts run strictly one at a time and in list order. An empty list runs the completion at
     * once, and only once.
     */
    public static void runNextScript(List scriptsToRun,
                                      PrefixedLogger logger,
                                      WebView webView,
                                      OptionalValue completion) {
        if (!scriptsToRun.isEmpty()) {
            String script = (String) scriptsToRun.get(0);
            if (logger.isLogEnabled()) {
                logger.log(".makeJSinjectionInt injection: " + script);
            }
            // The evaluation result is passed on but never inspected, so a failing script does not
            // stop the rest of the queue.
            webView.evaluateJavascript(script, result -> onScriptEvaluated(scriptsToRun, script, webView, completion, logger, result));
        } else {
            completion.ifPresent((Consumer<Runnable>) Runnable::run);
        }
    }

    public static void onScriptEvaluated(List scriptsToRun,
                                          String script,
                                          WebView webView,
                                          OptionalValue completion,
                                          PrefixedLogger logger,
                                          String ret) {
        // remove(Object) drops the first equal element, which is the head just run, so duplicate
        // scripts in the queue are each run once.
        scriptsToRun.remove(script);
        // Goes back through the UI-thread post rather than calling runNextScript directly.
        injectScriptsQueued(webView, scriptsToRun, completion, logger);
    }

    public static List getDefaultScripts() {
        return sendToNativeAppScripts;
    }

    /**
     * Inject a single JS script into WebView
     *
     * @param webView    webView to inject script into
     * @param script     script to inject
     * @param completion runnable which should be executed upon completion
     * @param logger     logger to use in this function
     */
    public static void injectScript(WebView webView, String script, OptionalValue completion, Logger logger) {
        // A fresh mutable list, because the queue shrinks as scripts complete.
        List scripts = new ArrayList();
        scripts.add(script);
        injectScriptsQueued(webView, scripts, completion, new PrefixedLogger(logger, "JSInjector"));
    }

    /**
     * Inject list of JS scripts into WebView
     *
     * @param webView    webView to inject scripts into
     * @param scripts    list of scripts to inject
     * @param completion completion runnable to be executed upon completion
     * @param logger     logger to use in this function
     */
    public static void injectScripts(WebView webView, List scripts, OptionalValue completion, Logger logger) {
        // The copy keeps the caller's list, including the shared constant lists, from being
        // emptied by the queue.
        injectScriptsQueued(webView, new ArrayList(scripts), completion, new PrefixedLogger(logger, "JSInjector"));
    }

    /**
     * Injects the options script of the page (the params of the host for the session of env).
     */
    public static void injectScripts(WebView webView, InjectionHost host, utils.JsEnvironment env, Logger logger) {
        String script = buildOptionsScriptForApp(host, null, env.isPaperAccount(), env.userName(), logger);
        injectScript(webView, script, OptionalValue.empty(), logger);
    }

    /**
     * Inject the next script in sequence of scripts to evaluate, one by one, using recursive approach "by callback".
     *
     * @param webView              WebView to execute javascript in
     * @param scriptsToRun         scripts which must be run (the list is getting modified)
     * @param completion           completion runnable to be executed after all scripts run upon completion
     * @param logger               logger to use in this function (prefix would be used)
     */
    public static void injectScriptsQueued(WebView webView, List scriptsToRun, OptionalValue completion, PrefixedLogger logger) {
        final WebView fwebView = webView;
        final List fscriptsToRun = scriptsToRun;
        final PrefixedLogger flogger = logger;
        // WebView methods must be called on the UI thread, so each step is posted there.
        BaseUIUtil.runOnUiThread(() -> JsInjector.runNextScript(fscriptsToRun, flogger, fwebView, completion));
    }

    /**
     * Converts String-Object Map to JSON presentation
     *
     * @param map    Map
     * @param logger Logger
     *
     * @return JSON object with map data
     */
    public static JSONObject mapToJson(Map map, Logger logger) {

        PrefixedLogger prefixedLogger = new PrefixedLogger(logger, "JSInjector");

        JSONObject ret = new JSONObject();
        // Keys are cast to String. A null value or a JSONException skips only that key, and the
        // other keys are still encoded. Nested maps become nested JSON objects.
        for (String key : (Set<String>) map.keySet()) {
            Object value = map.get(key);

            if (value == null) {
                prefixedLogger.e(".mapToJSON Error occurred while encoding map to JSON object for key name " + key + ": " + "value is null");
                continue;
            }

            try {
                if (value instanceof Map) {
                    JSONObject jsonFromMap = mapToJson((Map) value, prefixedLogger);
                    ret.put(key, jsonFromMap);
                } else {
                    ret.put(key, value);
                }
            } catch (JSONException e) {
                prefixedLogger.e(".mapToJSON Error occurred while encoding map to JSON object for key name " + key + ": " + e.getMessage());
            }

        }

        return ret;
    }

    /**
     * Build options JavaScript for injection from DynamicWebAppParams map.
     * This is a convenience wrapper that automatically filters out message-only params.
     *
     * @param paramsMap Map from DynamicWebAppParams.asMapOfNameValue() with actual Object values
     * @param logger    Logger for error reporting
     * @return JavaScript string for options injection or null if no options
     */
    public static String buildOptionsScriptFromParams(Map paramsMap, Logger logger) {
        // Keys must be DynamicWebAppParams. Collectors.toMap throws on a null value or when two
        // params share a paramName.
        Map filtered = (Map) ((Map<?, ?>) paramsMap).entrySet()
                .stream()
                .filter(JsInjector::isNotMessageParam)
                .collect(Collectors.toMap(JsInjector::getParamName, Map.Entry::getValue));
        return buildOptionsScript(filtered, logger);
    }

    public static boolean isNotMessageParam(Map.Entry e) {
        return !((DynamicWebAppParams) e.getKey()).sendAsMessage();
    }

    public static String getParamName(Map.Entry e) {
        return ((DynamicWebAppParams) e.getKey()).paramName();
    }

    /**
     * Build options JavaScript for injection into WebView.
     *
     * @param params Map of parameters
     * @param logger Logger for error reporting
     * @return JavaScript string for options injection or null if no options
     */
    public static String buildOptionsScript(Map params, Logger logger) {
        PrefixedLogger prefixedLogger = new PrefixedLogger(logger, "JSInjector");
        
        // An empty map yields null rather than a script, so callers must handle null.
        if (!params.isEmpty()) {
            JSONObject jsonData = new JSONObject();
            // Null values are dropped by putJsonParam, so those names are absent from the JSON.
            params.forEach((BiConsumer<String, Object>) (name, value) -> putJsonParam(jsonData, prefixedLogger, name, value));
            return ("(function() {"
                    + "console.debug('Options injection');"
                    + "try { $app.option = { ...$app.option, ...{json_data} }; } catch(e) { console.error('Error updating $app.option:', e); } "
                    // Call webapp's function via a handler
                    + "try { "
                    + "  var sendToWebAppKey = Symbol.for('ratio-ui-sendtowebapp'); "
                    + "  var globalThis = typeof window !== 'undefined' ? window : global; "
                    + "  if (sendToWebAppKey in globalThis && typeof window.sendToWebApp === 'function') { "
                    + "    window.sendToWebApp({action: 'options', data: {json_data}}); "
                    + "  } "
                    + "} catch(e) { console.error('Error calling sendToWebApp for options:', e); } "
                    + "})();")
                    .replace("{json_data}", jsonData.toString());
        }
        
        return null;
    }

    /**
     * A null value is skipped instead of being stored. A JSON error is logged and not rethrown.
     */
    public static void putJsonParam(JSONObject jsonData, Logger logger, String paramName, Object paramValue) {
        if (paramValue != null) {
            try {
                jsonData.put(paramName, paramValue);
            } catch (JSONException e) {
                logger.error(".prepareJSInjectionForWebAppParams JSON exception occurred. Param name: " + paramName + " value: " + paramValue, e);
            }
        }
    }

    public static void downloadBlob(WebView webView, String blobUrl, String filename) {
        // Both placeholders sit inside single-quoted literals. Data is saved only on HTTP 200, as
        // a data URL passed to $blobSupport.saveBlobData.
        String script = "javascript: var xhr = new XMLHttpRequest();" +
                "xhr.open('GET', '$BLOB_URL$', true);" +
                "xhr.setRequestHeader('Content-type','application/pdf');" +
                "xhr.responseType = 'blob';" +
                "xhr.onload = function(e) {" +
                "    if (this.status == 200) {" +
                "        var blobPdf = this.response;" +
                "        var reader = new FileReader();" +
                "        reader.readAsDataURL(blobPdf);" +
                "        reader.onloadend = function() {" +
                "            base64data = reader.result;" +
                "            $blobSupport.saveBlobData(base64data, '$FILE_NAME$');" +
                "        }" +
                "    }" +
                "};" +
                "xhr.send();";
        // Values are escaped before substitution; for example, the file name O'Neil.pdf becomes
        // O\'Neil.pdf, so it cannot end the literal.
        script = script.replace("$BLOB_URL$", escapeJsString(blobUrl)).replace("$FILE_NAME$", escapeJsString(filename));
        webView.evaluateJavascript(script, null);
    }

    /**
     * Escapes a value so it can be placed inside a single-quoted JavaScript string literal.
     */
    private static String escapeJsString(String value) {
        // Backslashes are escaped first; otherwise the backslash added before a quote would itself
        // be doubled. For example, a\'b would become a\\\\\'b instead of a\\\'b. A null value
        // throws.
        return value.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r");
    }

    /**
     * Collect all injection params and build the options script from them.
     */
    public static String buildOptionsScriptForApp(InjectionHost webApp,
            Map customParams,
            boolean isPaperAccount,
            String loggedInUserName,
            Logger logger) {
        // buildBaseParams always supplies seven non-null keys, so this map is never empty and a
        // script is returned, never null.
        Map allParams = collectInjectionParams(webApp, customParams, isPaperAccount, loggedInUserName);
        return buildOptionsScript(allParams, logger);
    }
}
