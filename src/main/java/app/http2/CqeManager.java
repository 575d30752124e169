/*
 * Talks to the CQE web services for the app. A service call first needs the services list, which
 * comes from CqeCache or is fetched by asking LinksCache for the CQE link and then loading the
 * list from it. The descriptor for the requested id then gives the url for a request sent through
 * HttpRequester, and every outcome reaches a StringCallback. Cacheable results are kept per
 * service id in responseCache, so repeat requests are answered from memory. At startup,
 * requestStartupMessages chooses between login messages and pending tasks; a login message that is
 * not shown or a failed request falls through to pending tasks, whose result sets state, may show
 * or park a CqeNotice on the UI thread, and notifies listeners. Simulation flags can force a mock
 * server, tasks or a message.
 */
package app.http2;

import app.logging.Logger;
import app.logging.StringUtils;
import app.nav.AppFacade;
import app.dialogs.DialogItem;
import app.fix.Message2;
import app.http3.HttpRequestTask;
import app.http3.HttpRequester;
import app.http3.SsoHttpRequestTask;
import app.locale.LanguageManager;
import app.sso.SsoAuthenticator;
import app.strings.LocalizedStrings;
import app.tst.access.Region;
import app.xml.tags.AlertFieldIds;

import atws.activity.base.MessageHost;
import atws.activity.base.Refreshable;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.HsbcFeatureManager;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.UserPersistentStorage;

import control.AppType;
import control.Control;
import control.LinksCache;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import android.app.Activity;
import android.content.Context;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.ConfigHolder;
import utils.CommonUtils2;
import utils.FeaturesHelper;
import utils.PrefixedLogger2;
import utils.SimulationFlag;
import utils.StringCallback;

import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONException;
import org.json.JSONObject;

public class CqeManager {
    public final Logger logger;
    public Logger customLogger = null;
    /**
     * Service id to its last stored CqeResult. The response handler stores only cacheable results,
     * but the disclaimer result is stored whatever its flag. reset swaps in a new map instead of
     * clearing this one.
     */
    public Map<String, CqeResult> responseCache;
    /**
     * Notice that could not be shown because no focused MessageHost was on top; it is kept here
     * until read or cleared.
     */
    public final AtomicReference<CqeNotice> pendingNotice = new AtomicReference<>();
    /**
     * Outcome of the last pending-tasks request. It is EMPTY before a response, on failure, and
     * when no tasks were reported.
     */
    public CqePendingTasksInfo state = CqePendingTasksInfo.EMPTY;
    /**
     * Copy-on-write, so the loop in whenPendingTasksReceived is not disturbed if a listener adds
     * or removes listeners inside onChanged.
     */
    public final List<CqeListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Set once a login message is going to be shown. While it is non-empty, requestLoginMessages
     * sends no new request, and pending-task popups are allowed only when it is set.
     */
    public String loginMessageUrl;
    /**
     * When non-empty, replaces the url of every service result in CqeServiceResponseHandler.
     */
    public static String debugUrl;
    public static final SimulationFlag useMocksFlag = new SimulationFlag("Use mocks instead of real " + "CQE service", Boolean.FALSE);
    public static final SimulationFlag forcePortalTasksFlag = new SimulationFlag.OffSimulationFlag("Force CQE portal " + "response " + "with tasks");
    public static final SimulationFlag forcePortalMessageFlag = new SimulationFlag.OffSimulationFlag("Force CQE portal " + "response " + "with message");
    public static final CqeManager instance = new CqeManager();
    /**
     * Default list callback: it only logs the received ids at debug level, or logs the failure.
     */
    public static final StringCallback servicesListLogger = new StringCallback() {

        public void onSuccess(Object data) {
            Set<CqeServiceDescriptor> services = (Set<CqeServiceDescriptor>) data;
            logServices(services);
        }

        private void logServices(Set<CqeServiceDescriptor> services) {
            // The id string is built only when debug logging is on, so nothing is spent on it
            // otherwise.
            if (getCqeManager().getActiveLogger().isDebugEnabled()) {
                StringBuilder lst = new StringBuilder();
                for (CqeServiceDescriptor descriptor : services) {
                    lst.append(descriptor.getId()).append(" ");
                }
                getCqeManager().getActiveLogger().debug("CQE services received: " + lst);
            }
        }

        public void onError2(String data) {
            getCqeManager().getActiveLogger().error("CQE services list request failed: " + data);
        }
    };
    /**
     * Shared by both request task types, which merge it into their parent's default headers. It is
     * filled once in the static block below.
     */
    public static final Map defaultHeaders = new HashMap();

    static {
        defaultHeaders.put("Accept-Charset", "utf-8");
        defaultHeaders.put("Accept", "application/json");
    }

    /**
     * Same eager instance as getInstance.
     */
    public static CqeManager getCqeManager() {
        return instance;
    }

    public static CqeManager getInstance() {
        return instance;
    }

    /**
     * Global trader is checked before impact, and any other app type gets "aTWS";
     * buildCommonParams sends the result as the "platform" parameter.
     */
    public static String getPlatformName() {
        String platformName;
        if (AppType.globalTrader()) {
            platformName = "aGT";
        } else if (AppType.impact()) {
            platformName = "aIM";
        } else {
            platformName = "aTWS";
        }

        return platformName;
    }

    public CqeManager() {
        logger = new PrefixedLogger2("CQEManager");
        responseCache = new ConcurrentHashMap<>();
    }


    public void addListener(CqeListener listener) {
        listeners.add(listener);
    }

    public void removeListener(CqeListener listener) {
        listeners.remove(listener);
    }

    public void requestServiceListDefault() {
        fetchServiceList(servicesListLogger);
    }

    /**
     * Passes a null url, so the list link is looked up in LinksCache.
     */
    public void fetchServiceList(StringCallback callback) {
        fetchServiceListFromUrl(callback, null);
    }

    /**
     * Checks permission, then the cache, then the network. With a url given, the LinksCache lookup
     * is skipped. Example: empty cache and null url lead to requestLinks, then onLinksReceived,
     * then requestServiceLink, and finally CqeServicesResponseHandler saves the list and hands
     * getServices to the callback.
     */
    public void fetchServiceListFromUrl(StringCallback callback, String url) {
        if (isNotAllowed()) {
            callback.onError2("CQE not allowed");
            return;
        }

        // getServices returns null when the entry has expired, so this one check covers both
        // expired and empty.
        Set<CqeServiceDescriptor> cachedServices = CqeCache.getInstance().getServices();

        if (!CommonUtils2.isCollectionEmpty(cachedServices)) {
            callback.onSuccess(cachedServices);
        } else {
            CqeServiceLinkRequest linkRequest = new CqeServiceLinkRequest(callback);
            if (StringUtils.isNotEmpty(url)) {
                linkRequest.requestServiceLink(url);
            } else {
                LinksCache.getInstance().requestLinks(LinkType.CQE, linkRequest);
            }
        }
    }

    public CqeNotice getPendingNotice() {
        return pendingNotice.get();
    }

    public void setPendingNotice(CqeNotice notice) {
        pendingNotice.set(notice);
    }

    public void clearPendingNotice() {
        pendingNotice.set(null);
    }

    public CqePendingTasksInfo getState() {
        return state;
    }

    public void setState(CqePendingTasksInfo state_) {
        this.state = state_;
    }


    /**
     * Answers from the cached list if it has the id. Otherwise, when loadIfRequired is true, it
     * fetches the list first and then looks again; when false, it fails at once without a network
     * call.
     */
    public void requestServiceById(String id, StringCallback callback, boolean loadIfRequired) {
        if (isNotAllowed()) {
            callback.onError2("CQE not allowed");
            return;
        }

        final CqeServiceDescriptor descriptor = findServiceById(id);

        if (descriptor != null) {
            callback.onSuccess(descriptor);
        } else if (loadIfRequired) {
            fetchServiceList(new StringCallback() {
                public void onSuccess(Object data) {
                    Set<CqeServiceDescriptor> services = (Set<CqeServiceDescriptor>) data;
                    handleServices(services);
                }

                private void handleServices(Set<CqeServiceDescriptor> services) {
                    // Searches the cache rather than the delivered set; after a fetch the cache
                    // has just been filled with the same list.
                    CqeServiceDescriptor match = findServiceById(id);

                    if (match != null) {
                        callback.onSuccess(match);
                    } else {
                        callback.onError2("Service descriptor for id: " + id + " not found");
                    }
                }

                public void onError2(String data) {
                    callback.onError2(data);
                }
            });
        } else {
            callback.onError2("Service descriptor for id: " + id + " not found locally");
        }
    }


    /**
     * Linear scan that returns the first descriptor with an equal id. It returns null for an empty
     * id or when the cache is expired or empty.
     */
    public final CqeServiceDescriptor findServiceById(String id) {
        Set<CqeServiceDescriptor> services = CqeCache.getInstance().getServices();

        CqeServiceDescriptor match = null;

        if (!StringUtils.isEmpty(id) && !CommonUtils2.isCollectionEmpty(services)) {
            for (CqeServiceDescriptor desc : services) {
                if (id.equals(desc.getId())) {
                    match = desc;
                    break;
                }
            }
        }
        return match;
    }


    /**
     * When additionalData is given, the caller's params and headers are ignored and everything
     * comes from it. Example: {"query":{"a":"1"},"request_method":"POST","post_payload":"x"} gives
     * params {a=1} and payload "x". The serverSentParams flag then skips the required-parameter
     * check in sendRequest.
     */
    public void request(Context context, final String id, final Map params, Map headers, JSONObject additionalData, StringCallback callback) {
        Map finalParams = new HashMap();
        Map finalHeaders = new HashMap();
        String postPayload = null;
        if (additionalData != null) {
            CqeRequestParams reqParams = new CqeRequestParams(additionalData, logger);
            finalParams.putAll(reqParams.getQuery());
            finalHeaders.putAll(reqParams.getHeaders());

            // The method defaults to "GET" and is compared without case, so "get" also leaves
            // postPayload null.
            if (!CqeRequestParams.REQUEST_METHOD_GET.equalsIgnoreCase(reqParams.getRequestMethod())) {
                postPayload = reqParams.getPostPayload();
            }
        } else {
            if (params != null) {
                finalParams.putAll(params);
            }

            if (headers != null) {
                finalHeaders.putAll(headers);
            }
        }

        // Added on every path, including when the headers came from additionalData.
        addFeaturesHeader(finalHeaders);

        boolean serverSentParams = additionalData != null;
        // used for debugging
        if (useMocksFlag.isOn()) {
            String cqeServer = "https://qa.trading.example/cqe.web/services";
            // Drops cached results, the login url, the parked notice and the state, so a mocked
            // request goes through the list lookup with the mock server instead of returning an
            // earlier result.
            reset();
            requestService(context, id, finalParams, finalHeaders, postPayload, callback, serverSentParams, cqeServer);
        } else {
            requestService(context, id, finalParams, finalHeaders, postPayload, callback, serverSentParams, null);
        }
    }

    public final void addFeaturesHeader(Map finalHeaders) {
        if (FeaturesHelper.getInstance().isOpenOrderEntryEnabled()) {
            finalHeaders.put("x-cqe-features", "open_order_entry");
        }
    }

    /**
     * Checks required parameters only for parameters the app supplied. "user_id" is left out of
     * the check, because CqeServiceRequestTask.buildSsoParams adds a user_id of its own.
     */
    public final void sendRequest(Context context, CqeServiceDescriptor desc, Map params, Map headers, String postPayload, StringCallback callback, boolean serverParams) {
        Set<String> requiredParams = desc.getRequiredParams();
        requiredParams.remove("user_id");

        if (!serverParams) {
            if (CommonUtils2.isCollectionNotEmpty(requiredParams) && StringUtils.isEmpty(params)) {
                callback.onError2("Required params are not passed");
                return;
            }

            // Collects every missing name. Example: required {account, lang} with params {lang=en}
            // gives "account ". The lang, platform and hardware_info keys added by
            // buildCommonParams pass when they are required.
            StringBuilder notMatched = new StringBuilder();
            for (String param : requiredParams) {
                if (!params.containsKey(param)) {
                    notMatched.append(param).append(" ");
                }
            }

            if (notMatched.length() > 0) {
                callback.onError2("Following required params were missed: " + notMatched);
                return;
            }
        }

        HttpRequester requester = HttpRequester.getInstance();
        HttpRequestTask requestTask = new CqeServiceRequestTask(requester, desc.getUrl(), postPayload, headers, params, context);
        // CqeServiceResponseHandler stores cacheable results under the descriptor id, so the next
        // requestService for that id returns them without a network call.
        requester.enqueue(requestTask, new CqeServiceResponseHandler(desc.getId(), callback, responseCache));
    }

    /**
     * Checks permission, then an empty id, then responseCache, then the services list from the
     * given url or LinksCache. It then matches the id and sends the request with the common
     * parameters merged in.
     */
    public final void requestService(Context context, final String id, final Map params, Map headers, String postPayload, StringCallback callback, boolean serverParams, String url) {
        if (isNotAllowed()) {
            callback.onError2("CQE not allowed");
            return;
        }

        if (StringUtils.isEmpty(id)) {
            callback.onError2("Requested service descriptor is null or empty");
            return;
        }

        // A cache hit is returned as it is: no parameter check and no new request, even if the
        // params differ from the first call.
        CqeResult cached = responseCache.get(id);

        if (cached != null) {
            callback.onSuccess(cached);
        } else {
            fetchServiceListFromUrl(new StringCallback() {
                public void onSuccess(Object data) {
                    Set<CqeServiceDescriptor> services = (Set<CqeServiceDescriptor>) data;
                    handleServices(services);
                }

                private void handleServices(Set<CqeServiceDescriptor> services) {
                    CqeServiceDescriptor match = findServiceById(id);

                    if (match != null) {
                        // The common parameters are merged here, so sendRequest's check already
                        // sees lang, platform and the optional keys.
                        sendRequest(context, match, buildCommonParams(params), headers, postPayload, callback, serverParams);
                    } else {
                        callback.onError2("No service found for id " + id);
                    }
                }

                public void onError2(String data) {
                    callback.onError2(data);
                }
            }, url);
        }
    }


    /**
     * Copies the caller's map, so the input is never changed. Common keys overwrite keys of the
     * same name; example: {lang=xx, id=5} becomes {lang=<app locale>, id=5, platform=…}. The
     * result cannot be modified.
     */
    public final Map buildCommonParams(Map params) {
        Map finalParams;
        if (params != null) {
            finalParams = new HashMap(params);
        } else {
            finalParams = new HashMap();
        }

        finalParams.put("lang", LanguageManager.getAppLocale().toString());
        finalParams.put("platform", getPlatformName());

        String hardwareInfo = ConfigHolder.getInstance().getHardwareInfo();
        // hardware_info is added only when it is non-empty here; the request task's buildSsoParams
        // puts it again in its own map.
        if (StringUtils.isNotEmpty(hardwareInfo)) {
            finalParams.put(CqeServiceRequestTask.PARAM_HARDWARE_INFO, hardwareInfo);
        }
        // region is sent only for this app type, and only when a region is known.
        if (AppType.hsbc()) {
            Region region = HsbcFeatureManager.INSTANCE.getRegion();
            if (region != null) {
                finalParams.put("region", region.getRegionCodeBackend());
            }
        }
        return Collections.unmodifiableMap(finalParams);
    }

    public void setLogger(Logger customLogger) {
        this.customLogger = customLogger;
    }

    public Logger getActiveLogger() {
        return customLogger != null ? customLogger : logger;
    }

    /**
     * Returns false when CQE is not allowed. Returns true when nothing is cached or the cached
     * result is not cacheable; the disclaimer entry, stored regardless of its flag, can hit the
     * second case.
     */
    public boolean shouldRequestService(String name) {
        if (isNotAllowed()) {
            return false;
        }

        CqeResult cqeResult = responseCache.get(name);

        return cqeResult != null ? !cqeResult.isCacheable() : true;
    }

    public CqeResult getCachedResponse(String id) {
        return responseCache.get(id);
    }

    /**
     * Falls back to the second list field when the first one has no values.
     */
    public static List getListField(Message2 message) {
        List list = message.getList(AlertFieldIds.PRIMARY_LIST.getId());
        return CommonUtils2.isCollectionEmpty(list) ? message.getList(AlertFieldIds.FALLBACK_LIST.getId()) : list;
    }

    /**
     * Requests CQE login messages or pending tasks, and the HSBC disclaimer.
     */
    public static void requestStartupMessages(final Context context) {
        // Without user settings, no startup request is made at all, not even the disclaimer.
        PersistentSettings settings = UserPersistentStorage.getPersistentSettings();

        if (settings != null) {
            // The login-message path can itself fall through to pending tasks, so at most one of
            // the two is shown.
            if (getCqeManager().isLoginMessageDue(settings)) {
                requestLoginMessages(context);
            } else {
                requestPendingTasks(context);
            }
            requestHsbcDisclaimer(context);
        } else {
            getCqeManager().logger.error(".serviceCQEonLogin user persistent storage is not initialized. " + "Requests will no be sent");
        }
    }

    /**
     * Reads the auth store on each call, so a permission change affects the next request.
     */
    public static boolean isNotAllowed() {
        return !Control.getInstance().getAuthStore().isAllowed();
    }

    /**
     * There are three paths. When a login url is already known, nothing is requested and the url
     * is resent only when the user is not logged in. When the feature is off and the user is
     * logged in, it goes straight to pending tasks. Otherwise it requests "login_messages" with
     * the client_app parameter.
     */
    public static void requestLoginMessages(final Context context) {
        final CqeManager mgr = getCqeManager();
        boolean loggedIn = BaseClient.getInstance().isLoggedIn();

        if (StringUtils.isNotEmpty(mgr.loginMessageUrl)) {
            mgr.logger.debug(".requestLoginMessages. Login message will not be requested due client already has positive response");
            if (!loggedIn) {
                utils.AppFacade.sendRequest(mgr.loginMessageUrl, instance.logger);
            }
        } else {
            final boolean isLoginMessagesEnabled = FeaturesHelper.getInstance().isLoginMessagesEnabled();
            // When not logged in, the request is sent even with the feature off.
            if (!isLoginMessagesEnabled && loggedIn) {
                requestPendingTasks(context);
            } else {
                mgr.logger.debug(".requestLoginMessages requesting for CQE login messages");
                Map<String, String> map = new HashMap<>();
                map.put("client_app", SsoAuthenticator.getClientApp());
                mgr.request(context, "login_messages", map, null, null, new StringCallback() {

                    private static void sendLoginMessage(String url) {
                        utils.AppFacade.sendRequest(url, getDefaultLogger(instance));
                    }

                    public void onSuccess(Object data) {
                        CqeResult result = (CqeResult) data;
                        handleLoginMessages(result);
                    }

                    private void handleLoginMessages(CqeResult result) {
                        // The force flag overrides the server's choice; a null show flag from the
                        // server counts as false.
                        boolean forceShowMessage = forcePortalMessageFlag.isOn();
                        boolean showLoginMessages = forceShowMessage;
                        if (!showLoginMessages) {
                            Boolean showMessage = result.getShowLoginMessage();
                            showLoginMessages = CommonUtils2.valueOrDefaultBoolean(showMessage, false);
                        }

                        String url;
                        // Under force, an empty result url is replaced by a fixed one so that the
                        // show path can still run.
                        if (forceShowMessage && StringUtils.isEmpty(result.getUrl())) {
                            url = "https://habr.com/";
                        } else {
                            url = result.getUrl();
                        }

                        // Both a show decision and a url are needed; otherwise pending tasks are
                        // requested, so tasks are skipped only when a login message is shown.
                        if (showLoginMessages && StringUtils.isNotEmpty(url)) {
                            getDefaultLogger(mgr).debug(".requestLoginMessages result: " + result.getJson());
                            // Stored before any dialog appears, so later calls skip the request
                            // and a pending-task popup is allowed.
                            setLoginMessageUrl(mgr, url);
                            Runnable posAction = () -> sendLoginMessage(url);

                            // With the feature on and the user logged in, the url is sent only
                            // after the user confirms the dialog; otherwise it is sent at once.
                            if (isLoginMessagesEnabled && loggedIn) {
                                utils.AppFacade.dispatch(
                                        new DialogItem.Builder(10, Integer.MAX_VALUE,
                                                LocalizedStrings.getString(LocalizedStrings.cqeSwitchToRwDlgTitle), LocalizedStrings.getString(LocalizedStrings.cqeSwitchToRwDlgMessage))
                                                .setPositiveLabel(LocalizedStrings.getString(LocalizedStrings.cqeSwitchToRwPositiveBtn)).setPositiveAction(posAction)
                                                .setNegativeLabel(LocalizedStrings.getString(LocalizedStrings.cqeSwitchToRwNegativeBtn)).setAction(getDefaultLogger(mgr)));
                            } else {
                                posAction.run();
                            }
                        } else {
                            requestPendingTasks(context);
                        }
                    }

                    // A failed request still leads to the pending-tasks request.
                    public void onError2(String data) {
                        getDefaultLogger(mgr).error(".requestLoginMessages failed. Reason: " + data);

                        requestPendingTasks(context);
                    }
                });
            }
        }
    }

    private static String getLoginMessageUrl(CqeManager mgr) {
        return mgr.loginMessageUrl;
    }

    private static Logger getDefaultLogger(CqeManager mgr) {
        return mgr.logger;
    }

    /**
     * Only for this app type. The result is put into responseCache under "hsbc_disclaimer"
     * whatever its cacheable flag, so later request calls for that id return it from memory. A
     * failure is only logged.
     */
    public static void requestHsbcDisclaimer(Context context) {
        if (AppType.hsbc()) {
            final CqeManager manager = getCqeManager();
            manager.request(context, "hsbc_disclaimer", null, null, null, new StringCallback() {

                public void onSuccess(Object data) {
                    CqeResult result = (CqeResult) data;
                    handleDisclaimer(result);
                }

                private void handleDisclaimer(CqeResult result) {
                    getResponseCacheOf(manager).put("hsbc_disclaimer", result);
                }

                public void onError2(String data) {
                    manager.getActiveLogger().error("Error during HSBC disclaimer " + "link request " + data);
                }
            });
        }
    }

    public static void requestPendingTasks(final Context context) {
        final CqeManager mgr = getCqeManager();
        // Cleared first, so readers see no tasks until a new response arrives, and also when the
        // request is not allowed or not due.
        mgr.setState(CqePendingTasksInfo.EMPTY);
        if (isNotAllowed()) {
            mgr.logger.warn(".requestCQEpendingTasks. Pending tasks request is not allowed");
        } else {
            final PersistentSettings settings = UserPersistentStorage.getPersistentSettings();

            if (settings != null) {
                // The two checks use different stored times. due compares the request time with
                // today's start, while shouldCheck compares the last pending-tasks time and
                // decides the popup. Example: last time yesterday at 18:00 and today's start at
                // 00:00 makes shouldCheck true.
                boolean due = mgr.isPendingTasksDue(settings);
                boolean shouldCheck = getTodayStartMillis() > settings.getLastPendingTasksTime();
                // When not due, nothing is requested and state stays EMPTY.
                if (due) {
                    mgr.request(context, "pending_portal_tasks", null, null, null, new StringCallback() {
                        public void onSuccess(Object data) {
                            CqeResult result = (CqeResult) data;
                            handlePendingTasks(result);
                        }

                        private void handlePendingTasks(CqeResult result) {
                            boolean forceShowTasks = forcePortalTasksFlag.isOnOrDefault(true);
                            JSONObject json = result.getJson();
                            // Forced gives 3; otherwise "pending_task_count" from the JSON, or -1
                            // when the JSON or the key is missing. Only a count above 0 is shown.
                            int taskCount = forceShowTasks ? 3 : (json != null ? json.optInt("pending_task_count", -1) : -1);

                            String uri = forceShowTasks ? "https://habr.com" : result.getUrl();

                            if (StringUtils.isNotEmpty(uri) && taskCount > 0) {
                                String label = forceShowTasks ? "View Tasks" : result.getLabel();
                                StringBuilder messageBuilder = new StringBuilder();
                                if (forceShowTasks) {
                                    messageBuilder.append("Long<br/> Long<br/> Long<br/> Long<br/> Long<br/> Long<br/> Long<br/> Long")
                                            .append(" ").append("Forced message").append(" ");
                                }

                                messageBuilder.append(result.getMessage());

                                // The same message text goes into both the state and the notice.
                                mgr.setState(new CqePendingTasksInfo(uri, taskCount, messageBuilder.toString(), label));

                                final CqeNotice notice = new CqeNotice("pending_portal_tasks", messageBuilder.toString(), uri, label);
                                // UI work is posted to the UI thread. shouldCheck was worked out
                                // when the request was sent, not when the response came.
                                BaseTwsPlatform.runOnUiThread(() -> whenPendingTasksReceived(shouldCheck, forceShowTasks, mgr, notice));
                            } else {
                                // Recording now makes shouldCheck false for the rest of the day.
                                settings.setLastPendingTasksTime(System.currentTimeMillis());
                            }
                        }

                        public void onError2(String data) {
                            getDefaultLogger(mgr).error(".serviceCQEonLogin failed. Reason: " + data);
                            mgr.setState(CqePendingTasksInfo.EMPTY);
                            // A failure also records the time, so the next request today gets
                            // shouldCheck false.
                            settings.setLastPendingTasksTime(System.currentTimeMillis());
                        }
                    });
                }
            } else {
                mgr.logger.error(".serviceCQEonLogin User persistent storage was not found. Pending tasks were not requested");
            }
        }
    }

    /**
     * Refreshes the order page when there is one. The popup needs shouldCheck or force, an app
     * type that allows it, and a known login url. A focused MessageHost shows it at once;
     * otherwise it is parked in pendingNotice. Listeners are notified in every case.
     */
    private static void whenPendingTasksReceived(boolean shouldCheck, boolean forceShowTasks, CqeManager mgr, CqeNotice notice) {
        Activity activeActivity = AppFacade.getTopActivity();
        Refreshable orderPage = AppFacade.getOrderPage(activeActivity);
        if (orderPage != null) {
            orderPage.refresh();
        }

        if (shouldCheck || forceShowTasks) {
            if (AppType.currentApp().pendingTasksPopupAllowed() && StringUtils.isNotEmpty(getLoginMessageUrl(mgr))) {
                if ((activeActivity instanceof MessageHost) && activeActivity.hasWindowFocus()) {
                    MessageHost host = (MessageHost) activeActivity;
                    host.showAlertMessage(notice);
                } else {
                    mgr.setPendingNotice(notice);
                }
            }
        }

        for (CqeListener listener : getListeners(mgr)) {
            listener.onChanged();
        }
    }

    private static List<CqeListener> getListeners(CqeManager mgr) {
        return mgr.listeners;
    }

    /**
     * Midnight at the start of the current day in the Calendar's default time zone. Example:
     * 14:35:12.345 becomes 00:00:00.000 of the same day, and any stored time before that means
     * "not yet today".
     */
    public static long getTodayStartMillis() {
        Calendar msgCal = Calendar.getInstance();
        msgCal.set(Calendar.HOUR_OF_DAY, 0);
        msgCal.set(Calendar.MINUTE, 0);
        msgCal.set(Calendar.SECOND, 0);
        msgCal.set(Calendar.MILLISECOND, 0);

        return msgCal.getTimeInMillis();
    }

    private static void setLoginMessageUrl(CqeManager mgr, String url) {
        mgr.loginMessageUrl = url;
    }

    private static Map getResponseCacheOf(CqeManager mgr) {
        return mgr.responseCache;
    }

    /**
     * Due when forced or when the last request time is before today's start.
     */
    public final boolean isPendingTasksDue(PersistentSettings settings) {
        return forcePortalTasksFlag.isOnOrDefault(true) || getTodayStartMillis() > settings.getPendingTasksRequestTime();
    }

    /**
     * Forced means always due. Otherwise it is never due for read-only users or once the app
     * facade has started; else CQE must be enabled and either suspended or without a login message
     * since today's start.
     */
    public final boolean isLoginMessageDue(PersistentSettings settings) {
        if (!forcePortalMessageFlag.isOnOrDefault(true)) {
            if (!Control.getInstance().getAuthStore().isReadOnlyUser() && !utils.AppFacade.isStarted()) {
                FeaturesHelper instance = FeaturesHelper.getInstance();

                return instance.isCqeEnabled() && (instance.isCqeSuspended() || getTodayStartMillis() > settings.getLastLoginMessageTime());
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Replaces the cache map rather than clearing it, so handlers created earlier keep writing
     * into the old map and do not fill the new one. Listeners and debugUrl are kept.
     */
    public void reset() {
        clearPendingNotice();
        loginMessageUrl = null;
        responseCache = new ConcurrentHashMap<>();
        state = CqePendingTasksInfo.EMPTY;
    }

    /**
     * Called on the UI thread after a pending-tasks response that reported tasks.
     */
    public interface CqeListener {
        void onChanged();
    }

    /**
     * Reads server-sent request data: the "headers" and "query" objects become string maps,
     * "post_payload" becomes the payload, and "request_method" defaults to GET.
     */
    public static class CqeRequestParams {
        static final String PARAM_HEADERS = "headers";
        static final String PARAM_QUERY = "query";
        static final String POST_PAYLOAD = "post_payload";
        public static final String REQUEST_METHOD_GET = "GET";
        private static final String REQUEST_METHOD = "request_method";
        public final Map headers = new HashMap();
        public final Map query = new HashMap();
        public final Logger logger;
        public final String postPayload;
        public final String requestMethod;

        public CqeRequestParams(JSONObject additionalData, Logger logger) {
            this.logger = logger;
            JSONObject additionalHeaders = additionalData.optJSONObject(PARAM_HEADERS);

            if (additionalHeaders != null) {
                fillMap(additionalHeaders, headers);
            }

            JSONObject additionalQueryParams = additionalData.optJSONObject(PARAM_QUERY);

            if (additionalQueryParams != null) {
                fillMap(additionalQueryParams, query);
            }

            // optString gives an empty string, not null, when the key is absent, so a non-GET
            // request without a payload sends "".
            postPayload = additionalData.optString(POST_PAYLOAD);
            requestMethod = additionalData.optString(REQUEST_METHOD, REQUEST_METHOD_GET);
        }

        /**
         * A key whose value getString rejects is logged and skipped; the other keys are still
         * copied.
         */
        public final void fillMap(JSONObject jsonObject, Map map) {
            Iterator<String> it = jsonObject.keys();
            while (it.hasNext()) {
                final String key = it.next();
                try {
                    map.put(key, jsonObject.getString(key));
                } catch (JSONException e) {
                    logger.error(".AdditionalData.fillMap can't get string " + "value for key: " + key + ". Skipped");
                }
            }
        }

        public Map getHeaders() {
            return headers;
        }

        public String getPostPayload() {
            return postPayload;
        }

        public String getRequestMethod() {
            return requestMethod;
        }

        public Map getQuery() {
            return query;
        }
    }

    /**
     * Request for one service. It adds the default headers, the SSO headers and
     * user_id/hardware_info to the SSO parameters.
     */
    public static class CqeServiceRequestTask extends SsoHttpRequestTask {
        public static final String PARAM_HARDWARE_INFO = "hardware_info";

        public CqeServiceRequestTask(HttpRequester requester, String url, String postPayload, Map headers, Map params, Context context) {
            super(requester, url, postPayload, headers, params, context);
        }

        @Override
        public String getTaskName() {
            return "CQEServiceRequestHTTPTask";
        }

        /**
         * Adds the default CQE headers.
         */
        @Override
        public Map getDefaultHeaders() {
            // Merges into the map from the parent; the shared defaults overwrite any keys of the
            // same name.
            Map headers = super.getDefaultHeaders();
            headers.putAll(defaultHeaders);
            return headers;
        }

        @Override
        public Map buildSsoHeaders(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) {
            Map headers = new HashMap();

            headers.put("XYZAB", paramsHolder.getXyzab());
            headers.put("USERID", paramsHolder.getUserId());
            headers.put("SERVICE", "WEB_APP_ACTION");
            headers.put("client_app", SsoAuthenticator.getClientApp());

            return headers;
        }

        @Override
        public Map buildSsoParams(RestWebAppSsoParamsMgr.ParamsHolder paramsHolder) {
            Map params = super.buildSsoParams(paramsHolder);

            // Added to the parent's SSO parameters, which is why sendRequest leaves user_id out of
            // its required-parameter check.
            params.put("user_id", paramsHolder.getUserId());
            params.put(PARAM_HARDWARE_INFO, ConfigHolder.getInstance().getHardwareInfo());

            return params;
        }

        @Override
        public RestWebAppSsoParamsMgr.SSOTypeForWebApps getSsoType() {
            return RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2;
        }
    }

    /**
     * Services-list request, sent with no payload, headers or parameters beyond the defaults.
     */
    public static class CqeServicesRequestTask extends HttpRequestTask {

        public CqeServicesRequestTask(HttpRequester requester, String url) {
            super(requester, url, null, null, null);
        }

        @Override
        public String getTaskName() {
            return "CQEServicesRequestHTTPTask";
        }

        /**
         * Adds the default CQE headers.
         */
        @Override
        public Map getDefaultHeaders() {
            Map headers = super.getDefaultHeaders();
            headers.putAll(defaultHeaders);
            return headers;
        }
    }

    /**
     * First step of a list fetch: it takes the CQE link from the received links and then enqueues
     * the list request. requestServiceLink is also called directly when a url is already known.
     */
    public static class CqeServiceLinkRequest extends CqeCallbackBase implements LinkAvailabilityListener {
        public CqeServiceLinkRequest(StringCallback callback) {
            super(callback);
        }

        @Override
        public void onLinksReceived(Map data) {
            LinkInfo linkInfo = LinksCache.findLinks(LinkType.CQE, data);

            if (linkInfo != null) {
                String url = linkInfo.getUrl();

                if (StringUtils.isNotEmpty(url)) {
                    requestServiceLink(url);
                } else {
                    callback.onError2("Links received but service link empty");
                }
            } else {
                callback.onError2("No link received for service");
            }
        }

        public void requestServiceLink(String url) {
            HttpRequester requester = HttpRequester.getInstance();
            HttpRequestTask requestTask = new CqeServicesRequestTask(requester, url);
            requester.enqueue(requestTask, new CqeServicesResponseHandler(callback));
        }
    }

    public static class CqeServiceResponseHandler extends CqeCallbackBase implements StringCallback {
        public final String serviceId;
        public final Map responseCache;

        public CqeServiceResponseHandler(String id, StringCallback appCallback, Map cache) {
            super(appCallback);
            this.serviceId = id;
            this.responseCache = cache;
        }

        @Override
        public void onSuccess(Object data) {
            byte[] bytes = (byte[]) data;
            handleResponse(bytes);
        }

        public void handleResponse(byte[] bytes) {
            // Decodes with the platform default charset.
            String json = new String(bytes);

            try {
                CqeResult result = CqeResult.fromJson(json);
                if (StringUtils.isNotEmpty(debugUrl)) {
                    // Keeps the real result's message, cacheable flag and show flag, but points it
                    // at debugUrl with the label "Debug URL" and re-parses the JSON.
                    result = new CqeResult(debugUrl, "Debug URL", result.getMessage(), null, false, false, result.isCacheable(), result.getShowLoginMessage(), new JSONObject(json));
                }
                // Only cacheable results are stored, so other services are requested again each
                // time.
                if (result.isCacheable()) {
                    responseCache.put(serviceId, result);
                }
                callback.onSuccess(result);
            } catch (JSONException e) {
                callback.onError2("Service response processing " + "error: " + e.getMessage());
            }
        }
    }

    /**
     * Saves the list to CqeCache in memory and in storage, then returns getServices, which is null
     * when the parsed set is empty.
     */
    public static class CqeServicesResponseHandler extends CqeCallbackBase implements StringCallback {
        public CqeServicesResponseHandler(StringCallback callback) {
            super(callback);
        }

        @Override
        public void onError2(String data) {
            callback.onError2(data);
        }

        @Override
        public void onSuccess(Object data) {
            byte[] bytes = (byte[]) data;
            handleServicesResponse(bytes);
        }

        public void handleServicesResponse(byte[] bytes) {
            String json = new String(bytes);
            try {
                CqeCache.getInstance().setServicesFromJson(json);
                callback.onSuccess(CqeCache.getInstance().getServices());
            } catch (JSONException e) {
                callback.onError2("Not well formed JSON. Parse error: " + e.getMessage());
            }
        }
    }
}
