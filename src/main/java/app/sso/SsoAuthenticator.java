/*
 * Runs single sign-on (SSO) flows: it builds a request for an SSO action, posts the user name,
 * proof of the session token and device data to an SSO server, parses the XML reply into
 * Properties and hands the resulting URL to a callback that opens a browser, a web app or a
 * session-id screen. executeSso first asks the links cache for the account-management link, then
 * passes through the read-only/read-write switch logic to SsoProgressDialog, whose worker thread
 * calls processSsoRequestInternal. That method either builds a direct link, reuses parameters
 * cached in ConfigStorage as one JSON object keyed by action and SSO type, or calls resolveSsoUrl
 * and getSsoResult, which do a one-step or a two-step challenge exchange. Network methods must run
 * off the UI thread, and UI work is posted back to it.
 */
package app.sso;

import account.Account;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.webkit.CookieManager;
import android.widget.Toast;

import atws.shared.activity.base.RoRwSwitchLogic;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.app.AppStartupParamsMgr;
import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.ConfigStorage;
import atws.shared.recurringinvestment.RecurringInvestmentManager;
import atws.shared.ui.component.GuardedWebView;
import atws.shared.ui.component.SnackbarHolder;
import atws.shared.util.BaseUIUtil;
import atws.shared.util.ObjectCallback;
import atws.shared.web.WebAppParams;

import com.connection.auth2.AuthChallengeBuilder;
import com.connection.auth2.AuthenticationHandler;
import com.connection.auth2.EncryptedToken;
import com.connection.auth2.SingleStepStChallenge;
import com.connection.auth2.TokenCodingUtil;
import com.connection.auth2.XYZSessionToken;
import com.connection.auth2.XYZSessionTokenType;

import app.logging.EncryptedPayload;
import app.logging.StringUtils;

import control.AllowedFeatures;
import control.Control;
import control.LinksCache;
import control.LoginTelemetryCallback;
import control.LoginTelemetryDataHolder;

import app.dialog3.CollapsibleSection;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import app.locale.LanguageManager;

import login.LoginCoordinator;
import app.login.UserCredentials;

import app.nav.ActivityDialogs;
import app.nav.AppFacade;

import app.resources.StringIds;

import session.Session;

import resources.AndroidResources;

import timing.AppState;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;

import ssoserver.BrowserType;
import ssoserver.RestWebAppSsoParamsMgr;
import ssoserver.SsoAction;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.FeaturesHelper;
import utils.LabeledValue;
import utils.PrefixedLogger2;
import utils.StringCallback;
import control.Telemetry;
import utils.UrlBuilder;

/**
 * Declared abstract and made only of static members and nested types, so it works as a namespace
 * and holds its shared state in static fields.
 */
public abstract class SsoAuthenticator {

    // SSO request parameters that are never copied into the result URL
    public static final List reservedParamKeys = Arrays.asList("Challenge", "challenge", "response", "stoken_type",
            "hardware_info", "user_name", "prod_user", "ACCESS_TYPE");

    // lifetime of the cached SSO parameters
    public static long cacheTimeoutMs = TimeUnit.MINUTES.toMillis(170);
    /**
     * Debug switch read by addSingleStepParams: while set, the single-step challenge is sent under
     * the key "Challenge" instead of "challenge".
     */
    public static final AtomicBoolean simulateSingleStepFail = new AtomicBoolean(false);
    /**
     * One-shot debug switch read and cleared by applyWebAppParams: in debug mode, for requests
     * without an SSO type, the next result URL gets its TOKEN value replaced.
     */
    public static final AtomicBoolean simulateInvalidate = new AtomicBoolean(false);
    /**
     * Read by buildSsoParams: only in debug mode and only for EVENT_TRADER, it adds a forwardTo
     * parameter to the request.
     */
    public static final AtomicBoolean forwardToTrade = new AtomicBoolean(false);
    /**
     * Shared by every static method and nested class; getLog returns the same instance for the
     * anonymous listeners.
     */
    public static final PrefixedLogger2 log = new PrefixedLogger2("AssoAuthenticator");

    /**
     * A single shared callback is enough because SsoUrlOpenBrowserAction keeps no state; every
     * request object travels through the method arguments.
     */
    public static final SsoResponseCallback openInBrowserAction = new SsoUrlOpenBrowserAction();
    /**
     * Set by onAccountManagementParams just before it shows the failure dialog, and read by
     * createDialogWithDismiss when that dialog is built, so the order of those two steps matters.
     */
    public static LabeledValue dialogMessage; // message of the account management failure dialog
    /**
     * Set by showFailToast; onAccountManagementParams cancels it when any result arrives, so the
     * in-progress text does not stay on screen after the outcome.
     */
    public static Toast toast; // last shown SSO toast, cancelled when the result arrives

    /**
     * Starts SSO for the given action.
     * @param ctx  caller context
     * @param action  SSO action to execute
     * @param browserType  browser type to open
     * @param response  callback to get the result
     * @return {@code true} if SSO will proceed, {@code false} if event trades are blocked
     */
    public static boolean executeSso(final Context ctx, final SsoAction action, BrowserType browserType, final SsoResponseCallback response) {

        // isEventTradeBlocked has already shown its own not-supported dialog, so the caller only
        // learns that nothing was started.
        if (isEventTradeBlocked(action)) return false;

        Account account = Control.getInstance().getSelectedAccount();
        // Only a non-aggregate selected account that has an alternative id passes its alt id to
        // the EVENT_TRADER action; other actions and accounts are left as they are.
        if (StringUtils.equal(SsoAction.EVENT_TRADER, action) && !Account.isAggregate(account) && account.hasAltId()) {
            action.withAccountIdAlt(account.getAltId());
        }

        LinkType channel = action.getChannel();

        // The channel link's URL becomes the source id that processSsoRequestInternal uses in
        // direct-link mode; a missing or invalid link sets the source id to null, which turns that
        // shortcut off.
        if (channel != null) {
            LinkInfo link = LinksCache.getInstance().findLink(channel);
            action.setSourceId(link != null && link.isValid() ? link.getUrl() : null);
        }

        // Host verification follows isRefreshable, and that flag also decides later whether the
        // progress dialog is drawn and whether the in-progress toast is shown; the action's extra
        // becomes the challenge handed to the browser.
        final SsoRequest request = new SsoRequest(action, browserType, response).
                setMode("WEB").
                setUseCache(true).
                setUrl(SsoAction.resolveUrl(action)).
                setVerifyHost(action.isRefreshable()).
                setChallenge(action.getExtra());
        
        // RoRwSwitchLogic calls this with the context it ends up using, and only then is the
        // progress state started, so no SSO network work begins before the read-only/read-write
        // check.
        ObjectCallback dialogHandler = new ObjectCallback() {
            @Override
            public void onResult(Object ctx) {
                showSsoProgress(request, (Context) ctx);
            }
        };

        // Each outcome of the link request still calls proceed(); the only difference is whether
        // the request's token receives the account-management URL, which checkAmSsoData later
        // needs as its endpoint.
        LinksCache.getInstance().requestLinks(LinkType.ACCOUNT_MANAGEMENT, new LinkAvailabilityListener() {
            @Override
            public void onError(String error) {
                getLog().err(".execute links request for " + LinkType.ACCOUNT_MANAGEMENT.getCode() + " failed. Reason: " + error);
                proceed();
            }

            @Override
            public void onLinks(Map map) {
                LinkType linkType = LinkType.ACCOUNT_MANAGEMENT;
                LinkInfo linkInfo = LinksCache.findFirstLink(linkType.getCode(), map);
                if (linkInfo != null) {
                    String error = linkInfo.getError();
                    if (!StringUtils.isEmpty(error)) {
                        // A link that carries an error follows the same path as a failed request:
                        // log it, then go on without a token.
                        onError(error);
                    } else {
                        // The account-management link URL is stored as the request token;
                        // checkAmSsoData posts its JSON check to this address.
                        request.setToken(linkInfo.getUrl());
                        proceed();
                    }
                } else {
                    getLog().err(".execute links request for " + linkType.getCode() + " failed");
                    proceed();
                }
            }

            // Link callbacks can arrive on any thread, while RoRwSwitchLogic may show dialogs, so
            // the switch is always started on the main looper.
            public final void proceed() {
                if (AppState.isUiThread()) {
                    startSso();
                } else {
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        public void run() {
                            startSso();
                        }
                    });
                }
            }

            public final void startSso() {
                RoRwSwitchLogic.startWithSso(ctx, action, dialogHandler);
            }
        });
        // True only means the flow was started; success or failure later reaches the response
        // callback.
        return true;
    }

    /**
     * @param request  SSO request to use
     * @return always {@code true}
     */
    public static boolean runSsoInProgress(SsoRequest request) {
        // getOrCreate reuses the single static progress state, attaching this request to it, so a
        // second SSO replaces the request of the first instead of creating a second state.
        SsoProgressDialog.getOrCreate(request).start2();
        return true;
    }

    /**
     * Target of executeSso's dialog handler; it does the same as runSsoInProgress, and the work
     * runs once the progress state completes.
     */
    public static void showSsoProgress(SsoRequest request, Context context) {
        SsoProgressDialog.getOrCreate(request).start2();
    }

    /**
     * @param server SSO action
     * @return {@code true} if SSO progress has been canceled, {@code false} otherwise
     */
    public static boolean isSsoProgressShowing(SsoAction server) {
        // Delegates to cancelSsoIfCurrent, so a true result also means the matching progress state
        // has just been cleared; SessionIdRequesterAction relies on that to close the progress
        // before it opens the session-id screen.
        return cancelSsoIfCurrent(server);
    }

    /**
     * Starts SSO for the action in the internal browser; the listener gets the {@link WebAppParams}
     * to start the REST WebApp with.
     * @param action The {@link SsoAction} to be executed.
     * @param listener will be called with {@link WebAppParams}, or {@code null} on error.
     */
    public static void openSsoWithListener(final SsoAction action, final SsoParamsListener listener) {
        // The work is deferred: BaseClient keeps this callback and later calls it with an object
        // cast to Context, which resets the SSO state and starts an internal-browser SSO whose
        // result reaches the listener.
        BaseClient.getInstance().setPendingSsoData(new ObjectCallback() {
            @Override
            public void onResult(Object ctx) {
                launchXyzabEnablingStartForListener(action, listener, (Context) ctx);
            }
        });
    }

    /**
     * Start external browser SSO. To be run on UI thread.
     * @param action SSO Action enum object
     * @return {@code true} if SSO flow proceeds, {@code false} if event trades are blocked
     */
    public static boolean openExternalSso(Context ctx, SsoAction action) {
        // Uses the shared openInBrowserAction, so a successful URL goes through
        // SsoUrlOpenBrowserAction to a browser or to the EVENT_TRADER handling.
        return executeSso(ctx, action, BrowserType.EXTERNAL, openInBrowserAction);
    }

    /**
     * Executes the login SSO on a worker thread and reports the resulting URL via callback.
     * @param ctx2 valid application context
     * @param creds user credentials to log in
     * @param ssoUrl URL of the SSO servlet
     * @param authToken authentication token to authenticate login via
     * @param callback callback to report operation result
     */
    public static void executeNonBrokerageLogin(Context ctx2, UserCredentials creds, String ssoUrl, XYZSessionToken authToken, StringCallback callback) {
        // Input is checked in order: context, then credentials and token, then the URL; each
        // failure reports a message through onError2 and nothing is posted to the worker.
        if (ctx2 == null) callback.onError2("Context is null");
        else if (creds == null || authToken == null) {
            // Example: with creds null the message is "UserCredentials is undefined"; with creds
            // present but authToken null it is "Session-token is undefined".
            String errorMsg = (creds == null ? "UserCredentials" : "Session-token") + " is undefined";
            log.log(".executeNonBrokerageLogin error: " + errorMsg, true);
            callback.onError2(errorMsg);
        } else {
            if (StringUtils.isEmpty(ssoUrl)) {
                log.log(".executeNonBrokerageLogin error: ssoBaseUrl is null", true);
                callback.onError2("ssoBaseUrl is null");
            } else {
                // Hardware info and the effective login are read on the calling thread, and the
                // worker task uses those values.
                final String hardwareInfo = ConfigHolder.instance().getHardwareInfo();
                final String login = creds.getEffectiveLogin();

                // The EXTERNAL browser type makes checkAmSsoData return null at once, so this
                // login always goes to the SSO server; the callback does nothing because
                // runNonBrokerageLogin reads the returned Properties directly.
                final SsoRequest request = new SsoRequest(SsoAction.PEND_ACC_COMPLETE, BrowserType.EXTERNAL, new SsoResponseCallback() {
                    public void onSsoProperties(SsoRequest req, Properties properties) {
                        noopSsoResult(req, properties);
                    }
                }).
                        setMode("WEB").
                        setUseCache(true).
                        setUrl(ssoUrl).
                        setVerifyHost(true);
                // resolveSsoUrl opens HttpURLConnections, so it is posted to a worker instead of
                // running on the caller's thread.
                WorkerSubsystem.postTask(new Runnable() {
                    @Override
                    public void run() {
                        runNonBrokerageLogin(request, login, authToken, hardwareInfo, callback);
                    }
                });
            }
        }
    }

    /**
     * Kept as a method so the request has a callback; runNonBrokerageLogin reads the result from
     * resolveSsoUrl instead.
     */
    public static void noopSsoResult(SsoRequest req, Properties properties) {
        // the result is handled by runNonBrokerageLogin
    }

    /**
     * No account id is passed, so buildSsoParams leaves out acct_id; any exception, including
     * failures inside resolveSsoUrl, ends in onError2 with the exception message.
     */
    public static void runNonBrokerageLogin(SsoRequest request, String login, XYZSessionToken authToken, String hardwareInfo, StringCallback callback) {
        try {
            // resolveSsoUrl may make two attempts: a single-step one because the request allows
            // the cache, then a two-step one if the first fails.
            Properties res = resolveSsoUrl(request, login, authToken, null, hardwareInfo);
            String url = res.getProperty("URL");
            if (StringUtils.isNotEmpty(url)) {
                log.log(".executeNonBrokerageLogin: SSO succeeded, url resolved", true);
                callback.onSuccess(url);
            } else {
                // When both URL and ERROR are missing, for example with an empty reply, onError2
                // gets null while the log shows an empty reason.
                String error = res.getProperty("ERROR");
                log.err(".executeNonBrokerageLogin: SSO failed: " + StringUtils.nullToEmpty(error));
                callback.onError2(error);
            }
        } catch (Exception e) {
            log.errWithTrace(".executeNonBrokerageLogin error: " + e, e);
            callback.onError2(e.getMessage());
        }
    }

    /**
     * SOCKET mode goes into ACCESS_TYPE, and SessionIdRequesterAction turns the returned URL into
     * a session-id screen; it starts through runSsoInProgress, so the result is always true.
     */
    public static boolean startSocketSso() {
        final SsoRequest request = new SsoRequest(SsoAction.QR_CODE_ACTIVATE, new SessionIdRequesterAction()).
                setMode("SOCKET").
                setUrl(BaseClient.getInstance().getSsoServerUrl());
        return runSsoInProgress(request);
    }

    /**
     * Runs on the UI thread because it cancels toasts and shows dialogs; success needs an absent
     * ERROR and a present URL, and any other mix counts as failure.
     */
    public static void onAccountManagementParams(String error, String url, String errMsg, SsoAction serv, ErrorCallback errCallback, UrlCallback urlCallback) {
        if (toast != null) {
            toast.cancel(); // hide the previous toast
        }
        if (error == null && url != null) {
            log.log(".onParamsReceived Account management auth done. openUrl: " + url, true);
            urlCallback.onUrlReady(url);
            // Action strings are compared case-insensitively; a successful recurring-investment
            // SSO also resets that manager's state and asks for fresh parameters.
            if (StringUtils.equalsIgnoreCase(SsoAction.RECURR_INV.getAction(), serv.getAction())) {
                RecurringInvestmentManager.getInstance().reset();
                Control.getInstance().getParametersSink().requestParameters();
            }
        } else {
            String msg = "Failed to access to account management:" + errMsg;
            log.err(msg);
            // dialogMessage must be set before showDialog, because the dialog built for id 48 by
            // createDialogWithDismiss reads it.
            dialogMessage = new LabeledValue(AndroidResources.getString(StringIds.ssoAccessFailed));
            StateBoundSubscription subscription = (StateBoundSubscription) BaseClient.getInstance().getSubscription();
            // For LORVAVIA_HELP the dialog manager is closed and no failure dialog is shown.
            // errCallback still runs.
            if (SsoAction.LORVAVIA_HELP == serv) {
                subscription.closeDialogManager();
            } else {
                // The subscription's activity comes first, then the app's top activity; with
                // neither, the failure is only logged.
                Activity top =  subscription.getActivity();
                if (top == null) {
                    // fall back to the top activity
                    top = AppFacade.getTopActivity();
                }
                if (top != null) {
                    top.showDialog(48);
                } else {
                    log.err(".onParamsReceived Account management access failed dialog can't be shown. Activity was not found");
                }
            }
            // errCallback runs in both failure branches, including when no dialog could be shown.
            errCallback.onFailure(msg);
        }
    }

    /**
     * Called with the context from RoRwSwitchLogic or straight from openInternalBrowser; the
     * intent comes from the account-intents factory.
     */
    public static void launchSsoIntent(final SsoAction action, final Context context) {
        Intent intent = AppFacade.getAccountIntents().createSsoIntent(context, action);
        context.startActivity(intent);
    }

    /**
     * Must run on the UI thread, which is why processSsoRequestInternal posts it; the toast is
     * kept so the result handler can cancel it.
     */
    public static void showFailToast() {
        toast = Toast.makeText(AppFacade.getPlatformAccess().getContext(), StringIds.ssoInProgress, Toast.LENGTH_LONG);
        toast.show();
    }

    /**
     * Handles received SSO parameters on the UI thread, unless the SSO was cancelled.
     * @param request SSO request informations
     * @param ssoResult SSO result properties
     * @param ui  URL callback to be called upon
     * @param ef  callback for error handling
     */
    public static void onParamsReceived(final SsoRequest request, final Properties ssoResult, final UrlCallback ui, final ErrorCallback ef) {
        // True only when the non-pending progress state for this action is current, and that call
        // also clears it; after a user cancel the cancel action has set pending and cleared the
        // state, so the result is reported as cancelled.
        if (cancelSsoIfCurrent(request.getServer())) {
            final String error = ssoResult.getProperty("ERROR");
            final String url = ssoResult.getProperty("URL");

            // The generic string is the fallback for any failure without an ERROR text, for
            // example an empty URL.
            final String errMsg = StringUtils.isNotEmpty(error) ? error : AndroidResources.getString(StringIds.ssoGenericError);
            final SsoAction serv = request.getServer();
            // Results arrive on the worker thread, but the handler touches toasts, dialogs and
            // activities, so it is posted to the UI thread.
            BaseTwsPlatform.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    onAccountManagementParams(error, url, errMsg, serv, ef, ui);
                }
            });
        } else {
            ef.onFailure("Auth cancelled by user");
        }
    }

    /**
     * External or internal browser SSO.
     * @param server SSO action enum to be opened inn browser
     */
    public static boolean openSsoByType(final Context context, final SsoAction server) {
        // Only INTERNAL goes to the in-app browser; any other browser type, including null, takes
        // the external path.
        if (server.getBrowserType() == BrowserType.INTERNAL) {
            return openInternalBrowser(context, server);
        }
        return openExternalSso(context, server);
    }

    /**
     * To be called when user taps an SSO link to open it in browser.
     *
     * @param url URL to process SSO Link
     * @return {@code true} if SSO has executed, {@code false} otherwise
     */
    public static boolean openSsoLink(final Context ctx, String url) {
        return processSsoLinkClick(ctx, url, null);
    }

    public static boolean processSsoLinkClick(final Context ctx, String url, String srcId) {
        // fromUrl returns null for a link it cannot map; that link is logged and false is
        // returned.
        SsoAction ssoAction = SsoAction.fromUrl(url, srcId);
        if (ssoAction != null) {
            Activity topActivity = ActivityDialogs.getCurrentActivity();
            Control ctrl = Control.getInstance();
            // Logged in: the SSO runs now. Not logged in: the action is stored as a startup
            // parameter and the account chooser opens toward login, so it can run after login, and
            // true is returned.
            if (ctrl.isLoggedIn()) {
                log.debug(".processSsoLinkClick handled SSO Link '" + url + "'");
                return openSsoByType(ctx, ssoAction);
            } else {
                if (topActivity != null) {
                    AppStartupParamsMgr.StartupMode.OTHER_SSO_ACTION.setSsoAction(ssoAction);
                    // singletonMap allows a null value; the map marks the "otherSSOAction" startup
                    // key while the action itself was stored on the startup mode just above.
                    AppStartupParamsMgr.getInstance().setStartupParams(null, Collections.singletonMap("otherSSOAction", null));
                    AppFacade.getAccountChooser().open(topActivity,  AppFacade.getAlertIntents().getLoginActivity(), null);
                    return true;
                } else {
                    log.err(".openBrowserForSSOLink can't process SSO link. User is not logged in and top activity was not found");
                }
            }
        } else {
            log.err(".openBrowserForSSOLink: failed to open Link'" + url + "'");
        }
        return false;
    }

    /**
     * Opens the "complete application" page: by URL if the action has one, otherwise via SSO.
     */
    public static void openCompleteApplication(final Context ctx) {
        SsoAction ssoAction = SsoAction.APP_COMPLETE;
        // With a target, a non-empty URL is opened directly with the action's parameters appended
        // and no SSO; an empty URL falls back to SSO for APP_COMPLETE. Without a target, the auth
        // store flag picks which completion action runs through SSO.
        if (ssoAction.hasTarget()) {
            if(log.isExtLogEnabled()) {
                log.debug(String.format(".openCompleteApplicationSsoOrHttpsUrl: using %s to 'Complete Application'", ssoAction));
            }

            String baseUrl = ssoAction.getUrl();
            if (StringUtils.isNotEmpty(baseUrl)) {
                StringBuilder url = new StringBuilder(baseUrl);
                BaseClient.getInstance().launchBrowserUrl(UrlBuilder.appendParams(url, ssoAction.getParams()).toString(), true);
            } else {
                openSsoByType(ctx, ssoAction);
            }
        } else {
            if (Control.getInstance().getAuthStore().isOpenPlusPendEnabled()) {
                ssoAction = SsoAction.OPEN_PLUS_PEND_COMPLETE;
            } else {
                ssoAction = SsoAction.PEND_ACC_COMPLETE;
            }
            
            if(log.isExtLogEnabled()) {
                log.debug(String.format(": using %s to 'Complete Application'", ssoAction));
            }
            openSsoByType(ctx, ssoAction);
        }
    }

    public static boolean openInternalBrowser(Context context, final SsoAction action) {
        // In offline mode, actions not shown in the app only get a snackbar, and true is returned
        // because the tap was handled without opening anything.
        if (ConfigStorage.instance.isOfflineMode()) {
            if (!action.isShownInApp()) {
                // The snackbar argument is the link key joined directly with the action's extra,
                // with no separator.
                SnackbarHolder.make2(StringIds.notSupportedOffline).showMessage(action.getLinkKey() + action.getExtra());
                return true;
            }
        }
        // Returns false without a usable WebView, so the caller knows nothing was opened.
        if (!GuardedWebView.isAvailable()) {
            log.err(".openIntBrowser. Error: WebView is not available or old");
            return false;
        }

        final ObjectCallback dialogHandler = new ObjectCallback() {
            @Override
            public void onResult(Object ctx) {
                launchSsoIntent(action, (Context) ctx);
            }
        };

        // Read-only-allowed actions skip the switch logic and open at once with the caller's
        // context; the rest wait for RoRwSwitchLogic to call the handler.
        if (action.isReadOnlyAllowed()) {
            dialogHandler.onResult(context);
        } else {
            RoRwSwitchLogic.startWithSso(context, action, dialogHandler);
        }
        return true;
    }

    /**
     * Requests the SSO result and reports login telemetry; retries once without single step
     * authentication if the first attempt failed.
     *
     * must be called on non-UI thread (uses URLConnection)
     * @param ssoReq sso request object
     * @param userName user name
     * @param token session token
     * @param acctId account id
     * @param hardwareInf hardware info, if not empty
     */
    public static Properties resolveSsoUrl(SsoRequest ssoReq, String userName, XYZSessionToken token, String acctId, String hardwareInf) {

        // First attempt uses the request's cache flag, which getSsoResult treats as single-step
        // auth; if that fails while the flag was set, one two-step attempt follows. Telemetry is
        // reported for each attempt.
        String ssoBaseUrl = ssoReq.getUrl();
        SsoAction sso = ssoReq.getServer();
        LoginTelemetryCallback tc = Telemetry.getLoginCallback();
        LoginTelemetryDataHolder tdh = tc.getTelemetryData();
        // The user name is lowercased and null becomes empty, e.g. "User1" becomes "user1", before
        // it goes into user_name.
        Properties ssoResult = getSsoResult(ssoReq, StringUtils.nullToEmpty(userName).toLowerCase(), token, acctId , sso, hardwareInf, ssoReq.getMode(), ssoReq.isUseCache(), ssoReq.getSsoType());
        boolean ssoPass = isSsoResultValid(ssoResult);
        if (!ssoPass) {
            tdh.setError(ssoResult.getProperty("ERROR"));
        }
        tdh.setUseCache(ssoReq.isUseCache());
        // onSuccess is called on failure too; the ssoPass flag carries the real outcome.
        tc.onSuccess(tdh, ssoPass, ssoBaseUrl);

        // A request that never allowed the cache has already used the two-step exchange, so only a
        // failed single-step attempt is retried.
        if (ssoReq.isUseCache() && !ssoPass) {
            // Try non-cached, just in case.
            LoginTelemetryDataHolder ldh = tc.getTelemetryData();
            // Same arguments except canUseCache false, which turns off the single-step fields and
            // lets getSsoResult answer a returned Challenge.
            ssoResult = getSsoResult(ssoReq, StringUtils.nullToEmpty(userName).toLowerCase(), token, acctId, sso, hardwareInf, ssoReq.getMode(), false,ssoReq.getSsoType());
            ssoPass = isSsoResultValid(ssoResult);
            if (!ssoPass) {
                ldh.setError(ssoResult.getProperty("ERROR"));
            }
            ldh.setUseCache(false);
            tc.onSuccess(ldh, ssoPass, ssoBaseUrl);
        }
        // Applied to the final result only, and it changes nothing outside debug mode.
        applyWebAppParams(ssoReq, ssoResult);
        return ssoResult;
    }

    /**
     * Performs the account management SSO check with a JSON request built from the web view cookies.
     *
     * @return URL to proceed in browser with or null in case of error.
     * In case of error variety of warnings are printed.
     */
    public static String checkAmSsoData(SsoRequest request, SsoAction action, String acctId) {
        // Every guard returns null, and getSsoResult then goes on to the regular SSO server; only
        // an internal-browser, menu-visible login-service action with a client id and an
        // account-management URL is checked here.
        if (request.getBrowserType() == BrowserType.EXTERNAL || !GuardedWebView.isSupported()) {
            return null;
        } else {
            if (!action.isShowInMenu()) {
                return null;
            }
            String clientId = BaseClient.getInstance().getClientId();
            String acctMgmtUrl = request.getToken();
            // The three conditions are: client id present, account-management URL (the request
            // token) present, and a service that SsoAction counts as a login service.
            if (!StringUtils.isNotEmpty(clientId) || !StringUtils.isNotEmpty(acctMgmtUrl) || !SsoAction.isLoginService(action.getService())) {
                return null;
            }

            String requestBody = null;
            String amSsoPath = null;

            // The WebView cookie store is queried with the client id string, and the result is
            // split into a name-to-value map by parseCookies.
            Map params = parseCookies(CookieManager.getInstance().getCookie(clientId));
            // composeAmSsoRequest returns null when a required value is missing; writing a null
            // body throws inside sendHttpRequest, and the catch below turns that into a null
            // result.
            requestBody = composeAmSsoRequest(params, action, acctId);

            try {
                URL url = new URL(acctMgmtUrl);
                // openJsonConnection turns off redirect following, so the 302 and its Location
                // header stay visible here instead of being followed.
                HttpURLConnection conn = openJsonConnection(url, null);

                String response = sendHttpRequest(conn, requestBody);

                int respCode = conn.getResponseCode();
                // Only a 302 with a non-empty first Location value counts as success, and that
                // location is the returned URL; any other status, including 200, gives null.
                if (conn.getResponseCode() == 302) {
                    List<String> values = conn.getHeaderFields().get("Location");
                    if (CommonUtils2.hasItems(values)) {
                        amSsoPath = values.get(0);
                        if (!StringUtils.isNotEmpty(amSsoPath)) {
                            log.err(".isAMSSODataValid redirect URL missed or empty");
                            return null;
                        }
                    } else {
                        log.err(".isAMSSODataValid Location header was not found or empty");
                        return null;
                    }
                } else {
                    log.err(".isAMSSODataValid unexpected service response. HTTP code: " + respCode + " response: " + response);
                    return null;
                }
            } catch (Exception e) {
                log.err(".isAMSSODataValid exception occured: " + e.getMessage());
                return null;
            }

            return amSsoPath;
        }
    }

    /**
     * Checks if SSO result is valid.
     * @param ssoResult the Properties object returned by {@link #getSsoResult}.
     * @return {@code true} if result seems OK, {@code false} otherwise.
     */
    public static boolean isSsoResultValid(Properties ssoResult) {
        // An empty Properties, for example from an XML reply with no recognized elements, is also
        // treated as invalid.
        return !ssoResult.isEmpty() && !ssoResult.containsKey("ERROR");
    }

    /**
     * @param request SsoRequest
     */
    public static void processSsoRequest(final SsoRequest request) {
        // Public entry point; the work is in processSsoRequestInternal, which resumeSsoRequest
        // also calls.
        processSsoRequestInternal(request);
    }

    /**
     * Wraps the request so it can be posted to an executor or handler.
     */
    public static Runnable createSsoRequestRunnable(final SsoRequest request) {
        return new Runnable() {
            @Override
            public void run() {
                processSsoRequest(request);
            }
        };
    }

    /**
     * Runs on the progress state's worker thread. Each branch ends in exactly one callback:
     * onSsoProperties for a direct link or an error, onSsoResult with the token for a cached or
     * freshly resolved result.
     */
    public static void processSsoRequestInternal(final SsoRequest request) {
        final SsoResponseCallback callback = request.getCallback();
        SsoAction action = request.getServer();

        // Direct-link mode with a source id skips the network: source id, platform marker and
        // action parameters are joined into the URL, and the method returns.
        if (BaseClient.getInstance().isDirectLinkMode()) {
            String sourceId = action.getSourceId();
            if (StringUtils.isNotEmpty(sourceId)) {
                StringBuilder urlBuilder = new StringBuilder(sourceId);
                UrlBuilder.appendPlatform(urlBuilder);
                for (Map.Entry p : action.getParams().entrySet()) {
                    UrlBuilder.appendParam(urlBuilder, (String) p.getKey(), (String) p.getValue());
                }
                Properties result = new Properties();
                result.put("URL", urlBuilder.toString());
                callback.onSsoProperties(request, result);
                return;
            }
        }

        Control ctrl = Control.getInstance();
        Account ssoAccount = ctrl.getPreviousAccount();
        if (AllowedFeatures.isAccountWebEligible()) {
            final String ssoBaseUrl = request.getUrl();
            if (StringUtils.isNotEmpty(ssoBaseUrl)) {
                // Only host-verified requests for visible actions show the in-progress toast; it
                // is posted because this code runs off the UI thread.
                if (request.isVerifyHost() && SsoAction.isVisible(action)) {
                    BaseTwsPlatform.runOnUiThread(new Runnable() {
                        public void run() {
                            showFailToast();
                        }
                    });
                }
                String hardwareInf = ConfigHolder.instance().getHardwareInfo();
                Session session = BaseClient.getInstance().getSession();
                UserCredentials creds = session != null ? session.getCredentials() : null;
                XYZSessionToken token = AuthenticationHandler.getActiveToken();
                // Missing credentials or token become an ERROR property and nothing is sent, using
                // the same message format as executeNonBrokerageLogin.
                if (creds == null || token == null) {
                    String msg = (creds == null ? "UserCredentials" : "Session-token") + " is undefined";
                    log.log("error: " + msg, true);
                    Properties failedSsoParams = new Properties();
                    failedSsoParams.put("ERROR", msg);
                    callback.onSsoProperties(request, failedSsoParams);
                    return;
                }
                // On a cache miss the parameters are fetched, reported, then saved; saveSsoParams
                // itself decides whether this action may be cached and clears the entry when the
                // result lacks the needed keys.
                Properties ssoParams = findCachedSsoParameters(request, token);
                if (ssoParams == null || ssoParams.isEmpty()) {
                    ssoParams = resolveSsoUrl(request, creds.getEffectiveLogin(), token, ssoAccount.getId(), hardwareInf);
                    callback.onSsoResult(request, ssoParams, token);
                    saveSsoParams(request, ssoParams, token);
                } else {
                    if (AuthenticationHandler.isDebugLogging()) {
                        // Only with debug auth logging is the full parameter set written;
                        // otherwise the log names just the action.
                        log.debug(String.format("findCashedSsoParameters: %s -> using cached SSO parameters: %s", action.getAction(), ssoParams));
                    } else {
                        log.log(String.format("findCashedSsoParameters: %s -> using cached SSO parameters", action.getAction()), true);
                    }
                    // Cached results get the same debug-mode changes as fresh ones from
                    // resolveSsoUrl.
                    applyWebAppParams(request, ssoParams);
                    callback.onSsoResult(request, ssoParams, token);
                }
            } else {
                // An empty SSO URL is reported with the missing-URL string instead of contacting a
                // server.
                log.log("error: ssoBaseUrl is null", true);
                Properties failedSsoParams = new Properties();
                failedSsoParams.put("ERROR", AndroidResources.getString(StringIds.ssoUrlMissing));
                callback.onSsoProperties(request, failedSsoParams);
            }
        } else {
            // When the account is not web-eligible, coverage, login state and previous account are
            // logged, and the caller gets the generic access-failed error.
            boolean inGroup = ConfigHolder.instance().haveCoverage();
            boolean isLoggedIn = ctrl.isLoggedIn();
            String msg = "haveCoverage=" + inGroup + ", isLoggedIn=" + isLoggedIn + ", baseSsoAccount=" + ssoAccount;
            log.log("error: " + msg, true);
            Properties failedSsoParams = new Properties();
            failedSsoParams.put("ERROR", AndroidResources.getString(StringIds.ssoAccessFailed));
            callback.onSsoProperties(request, failedSsoParams);
        }
    }

    /**
     * Called by the progress state's worker handler; does the same as processSsoRequest.
     */
    public static void resumeSsoRequest(final SsoRequest request) {
        processSsoRequestInternal(request);
    }

    /**
     * Every required value (XYZAB cookie, service, USERID cookie, account id, action) must be
     * non-empty or null is returned after a log line; partnerID is the one optional field.
     */
    public static String composeAmSsoRequest(Map cookies, SsoAction action, String acctId) {
        String sid = (String) cookies.get("XYZAB");
        if (StringUtils.isEmpty(sid)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: XYZAB was not found");
            return null;
        }

        String service = action.getService();
        if (StringUtils.isEmpty(service)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: service is null");
            return null;
        }

        String uid = (String) cookies.get("USERID");
        if (StringUtils.isEmpty(uid)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: USERID was not found");
            return null;
        }

        if (StringUtils.isEmpty(acctId)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: acct_id is null");
            return null;
        }

        String actionToCheck = action.getAction();
        if (StringUtils.isEmpty(actionToCheck)) {
            log.err(".prepareAMSSOCheckRequest can't compose request. Param: action is null");
            return null;
        }

        // client_app and IB_LANG use the same sources as buildSsoParams, so both endpoints get
        // matching values.
        String reqClientApp = getClientApp();
        String reqLang = LanguageManager.getAppLocale().toString();
        String partnerId = (String) cookies.get("partnerID");

        JSONObject jsonData = new JSONObject();
        try {
            jsonData.put("sid", sid);
            jsonData.put("service", service);
            jsonData.put("uid", uid);
            jsonData.put("acct_id", acctId);
            jsonData.put("action", actionToCheck);
            jsonData.put("client_app", reqClientApp);
            jsonData.put("IB_LANG", reqLang);
            if (StringUtils.isNotEmpty(partnerId)) {
                jsonData.put("partnerID", partnerId);
            }
        } catch (JSONException e) {
            log.errWithTrace(".prepareAMSSOCheckRequest can't compose request", e);
            return null;
        }
        return jsonData.toString();
    }

    /**
     * Caches only actions for which sameActionAs holds, the same check findCachedSsoParameters
     * uses, so entries that can never be read are not written.
     */
    public static void saveSsoParams(SsoRequest request, Properties ssoResult, XYZSessionToken token) {
        //noinspection SimplifiableIfStatement
        if (!SsoAction.sameActionAs(request.getServer())) {
            return;
        }

        String userId = ssoResult.getProperty("USERID");
        // getXyzabParam accepts any key that starts with XYZAB in any letter case; without it or
        // USERID this request's old entry is removed instead of saved.
        String xyzab = getXyzabParam(ssoResult);
        if (StringUtils.isEmpty(userId) || StringUtils.isEmpty(xyzab)) {
            log.err(String.format("saveSsoParametersIfNeeded: failed to save %s, %s or %s is missing", ssoResult, "USERID", "XYZAB"));
            clearCachedSso(request);
            return;
        }
        try {
            JSONObject tokenObj = new JSONObject();
            tokenObj.put("token_type", token.getTokenType().id());
            byte[] tokenBytes = token.getEncodedBytes().toByteArray();
            // The raw token is never stored: it is encrypted by the key store accessor and then
            // Base64-encoded; findCachedSsoParameters decrypts it and compares it with the live
            // token.
            EncryptedToken realToken = BaseClient.getInstance().getKeyStoreAccessor().encrypt(tokenBytes, XYZSessionTokenType.NONE);
            tokenObj.put("token_value", Base64.encodeToString(realToken.getData(), Base64.DEFAULT));
            // The flag is 4 for a fallback encryption, else 0; on reading,
            // XYZSessionToken.hasFallbackFlag chooses the matching EncryptedToken factory.
            tokenObj.put("token_flags", realToken.isFallback() ? 4L : 0L);
            // isCacheExpired compares this save time with cacheTimeoutMs, so an entry older than
            // 170 minutes is ignored.
            tokenObj.put("token_saving_tme", System.currentTimeMillis());
            JSONObject data = new JSONObject();
            // Every string property is copied, and findCachedSsoParameters restores them as
            // strings.
            for (String key : ssoResult.stringPropertyNames()) {
                data.put(key, ssoResult.get(key));
            }
            tokenObj.put("sso_response", data);
            // This request's entry is added to the stored string. Entries under other cache keys
            // are kept.
            JSONObject allAccounts = new JSONObject();
            String savedStr = ConfigStorage.instance.getCachedSsoParams();
            if (StringUtils.isNotEmpty(savedStr)) {
                try {
                    // A stored string that cannot be parsed is logged and replaced by an empty
                    // object, so all older entries are lost when this one is written.
                    allAccounts = new JSONObject(savedStr);
                } catch (JSONException e) {
                    log.logException(e);
                }
            }
            allAccounts.put(ssoCacheKey(request), tokenObj);
            if (AuthenticationHandler.isDebugLogging()) {
                log.debug("saveSsoParametersIfNeeded: saving" + allAccounts);
            }
            ConfigStorage.instance.setCachedSsoParams(allAccounts.toString());
        } catch (Throwable t) {
            clearCachedSso(request);
            log.errWithTrace("saveSsoParametersIfNeeded failed", t);
        }
    }

    /**
     * To be called when we actually received SSO parameters.
     *
     * @param request SSO request data container
     * @param ssoResult SSO result from the request
     * @param ui  callback to report to the caller
     * @param ef  callback for error handling
     */
    public static void notifyParams(SsoRequest request, Properties ssoResult, final UrlCallback ui, final ErrorCallback ef) {
        // Every result callback in this file goes through here to onParamsReceived, which first
        // checks that the progress state is still current.
        onParamsReceived(request, ssoResult, ui, ef);
    }

    /**
     * Clears BaseClient's SSO state before starting; unlike openSsoForListener it runs from the
     * pending callback stored by openSsoWithListener.
     */
    public static void launchXyzabEnablingStartForListener(SsoAction server, final SsoParamsListener listener, Context context) {
        BaseClient.getInstance().resetSsoState();
        executeSso(context, server, BrowserType.INTERNAL, new RestWebAppParamsListener(listener));
    }

    public static PrefixedLogger2 getLog() {
        return log;
    }

    public static boolean openSsoForListener(Context ctx, final SsoAction action, final SsoParamsListener listener) {
        // Internal browser, with the result turned into WebAppParams or null by
        // RestWebAppParamsListener.
        return executeSso(ctx, action, BrowserType.INTERNAL, new RestWebAppParamsListener(listener));
    }

    /**
     * Changes results only in debug mode. With an SSO type whose simulateInvalidate is on, the
     * XYZAB_WEB_APP_ACTION value is reversed, e.g. "abc" becomes "cba". Without a type, the
     * one-shot flag replaces the first TOKEN value made of letters and digits with FAKE.
     */
    public static void applyWebAppParams(SsoRequest request, Properties props) {
        RestWebAppSsoParamsMgr.SSOTypeForWebApps ssoAction = request.getSsoType();
        if (!ConfigHolder.instance().isDebugMode()) {
            return;
        }

        if (ssoAction != null) {
            if (props.containsKey("XYZAB_WEB_APP_ACTION") && ssoAction.simulateInvalidate()) {
                String old = props.getProperty("XYZAB_WEB_APP_ACTION");
                String str = new StringBuffer(old).reverse().toString();
                props.put("XYZAB_WEB_APP_ACTION", str);
                log.warning("simulated to invalidateXYZAB");
            }
        } else {
            // getAndSet(false) clears the flag at once, so only the next matching result is
            // changed.
            if (props.containsKey("URL") && simulateInvalidate.getAndSet(false)) {
                String url = props.getProperty("URL");
                if (StringUtils.isNotEmpty(url)) {
                    props.put("URL", url.replaceFirst("&TOKEN=[A-Za-z0-9]+", "&TOKEN=FAKE"));
                }
            }
        }
    }

    public static void addHostedWebappParam(Map params, SsoAction ssoAction) {
        // Only CRYPTO gets hostedWebapp=true; getSsoResult adds this before the body is encoded.
        if (StringUtils.equal(ssoAction, SsoAction.CRYPTO)) {
            params.put("hostedWebapp", "true");
        }
    }

    /**
     * Blocks only EVENT_TRADER while the feature is unsupported; the dialog with id 206 is shown
     * when an activity is found, and true is returned either way.
     */
    public static boolean isEventTradeBlocked(SsoAction action) {
        if (StringUtils.equal(SsoAction.EVENT_TRADER, action) && !FeaturesHelper.instance().isEventTraderSupported()) {
            StateBoundSubscription sub = (StateBoundSubscription) BaseClient.getInstance().getSubscription();
            Activity a = sub.getActivity();
            if (a == null) {
                a = AppFacade.getTopActivity();
            }
            if (a != null) {
                a.showDialog(206);
            } else {
                log.err(".execute EventTrade is not supported dialog can't be shown. Activity was not found");
            }
            return true;
        }
        return false;
    }

    /**
     * Creates a fresh challenge from a timestamp and random value and builds the response from the
     * token bytes; if building fails, no single-step field is added and the server sees a plain
     * request.
     */
    public static void addSingleStepParams(Map params, XYZSessionToken token) {
        final SingleStepStChallenge ssc = SingleStepStChallenge.create();
        String challenge = ssc.toJsonString();
        EncryptedPayload response = null;
        try {
            response = AuthChallengeBuilder.buildToken(token.getEncodedBytes(), ssc.getTimestamp(), ssc.getRandom());
        } catch (Exception e) {
            log.logException(e);
        }
        if (response != null) {
            // Under the debug switch the challenge key is capitalized, which is how a failing
            // single-step attempt is produced on purpose.
            if (simulateSingleStepFail.get()) {
                // simulate failure of single step SSO
                log.warning(".addSingleStepParams: Simulate Single Step SSO authentication FAIL is ON(MOBILEPLAT-6714)");
                params.put("Challenge", challenge);
            } else {
                params.put("challenge", challenge);
            }
            // The response goes out as a base-16 string, and stoken_type is replaced with the
            // token type's name.
            params.put("response", response.toRadixString(16));
            params.put("stoken_type", String.valueOf(token.getTokenType().tokenName()));
        }
    }

    /**
     * setDoOutput(true) makes HttpURLConnection send the body as a POST; redirects stay at the
     * default. A session id is sent as the JSESSIONID cookie so the second step of the exchange
     * stays in the server session of the first.
     */
    public static HttpURLConnection openSsoConnection(URL url, String sessionId) throws IOException {
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setDoOutput(true);
        conn.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows; U; Windows NT 5.1; en-US; rv:1.9.1.5) Gecko/20091102 Firefox/3.5.5");
        conn.setRequestProperty("Accept", "text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
        if (StringUtils.isNotEmpty(sessionId)) {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }
        return conn;
    }

    /**
     * Builds the form fields for the SSO server; because the action's own parameters are copied
     * last, one with the same name as an earlier key, e.g. IB_LANG, replaces the value set here.
     */
    public static Map buildSsoParams(String user, String account, SsoAction action,
                                      String hardwareInf, String accessType) {
        Map params = new HashMap();

        params.put("user_name", user);
        if (StringUtils.isNotEmpty(hardwareInf)) {
            params.put("hardware_info", hardwareInf);
        }
        String prodUser = BaseClient.getInstance().getProdUser();
        // prod_user is added only when it is set and differs from the user name ignoring case.
        if (StringUtils.isNotEmpty(prodUser) && !CommonUtils2.equalsIgnoreCase(user, prodUser)) {
            params.put("prod_user", BaseClient.getInstance().getProdUser());
        }
        // ACCESS_TYPE carries the request mode, "WEB" or "SOCKET" in this file.
        params.put("ACCESS_TYPE", accessType);

        if (StringUtils.isNotEmpty(account)) {
            params.put("acct_id", account);
        }
        if (StringUtils.isNotEmpty(action.getService())) {
            params.put("service", action.getService());
        }
        params.put("action", action.getAction());
        params.put("client_app", getClientApp());
        params.put("IB_LANG", LanguageManager.getAppLocale().toString());
        // add custom parameters from action
        Map paramsHolder = action.getParams();
        Set<String> actionParamsKeys = paramsHolder.keySet();
        for (String key1 : actionParamsKeys) {
            // Action parameter values are cast to String, so they must be strings.
            params.put(key1, (String) paramsHolder.get(key1));
        }

        if (ConfigHolder.instance().isDebugMode() && StringUtils.equal(action, SsoAction.EVENT_TRADER) && forwardToTrade.get()) {
            params.put("forwardTo", "99");
        }

        return params;
    }

    /**
     * Builds an application/x-www-form-urlencoded body: UTF-8 encoded key=value pairs joined by
     * "&", e.g. {a="x y"} becomes "a=x+y"; pair order follows the map's iteration order.
     */
    public static String encodeParams(Map params) throws UnsupportedEncodingException {
        boolean first = true;
        StringBuilder sb = new StringBuilder();
        Set<String> paramsKeys = params.keySet();
        for (String key : paramsKeys) {
            if (first) {
                first = false;
            } else {
                sb.append("&");
            }
            sb.append(URLEncoder.encode(key, "UTF-8")).append("=").append(URLEncoder.encode((String) params.get(key), "UTF-8"));
        }

        return sb.toString();
    }

    /**
     * Makes a connection and retrieves actual SSO params from the XML response.
     * must be called on non-UI thread (uses URLConnection)
     *
     * @return the parsed response properties, or a property "ERROR" on failure
     */
    public static Properties getSsoResult(SsoRequest ssoReq, String userName, XYZSessionToken sessionToken, String account, SsoAction ssoServer, String hardwareInf, String mode, boolean canUseCache, RestWebAppSsoParamsMgr.SSOTypeForWebApps singleStepAuthSsoCaller) {
        // The body is built first; the account-management check runs before any other network
        // call, and its URL, when present, ends the method without contacting the SSO server.
        Map params = buildSsoParams(userName, account, ssoServer, hardwareInf, mode);
        Properties result = null;
        String ssoUrl = null;
        String logPrefix = null;
        String requestBody = null;
        String response = null;
        try {
            ssoUrl = checkAmSsoData(ssoReq, ssoServer, account);
            if (StringUtils.isNotEmpty(ssoUrl)) {
                CommonUtils2.logDebug("AssoAuthenticator.getSsoResult current SSO data is valid. Redirect URL: " + ssoUrl);
                result = new Properties();
                result.put("URL", ssoUrl);
                extendResultUrl(result, params, singleStepAuthSsoCaller);
                return result;
            }

            URL url = new URL(ssoReq.getUrl());
            EncryptedPayload token = sessionToken.getEncodedBytes();

            // "(SingleStepAuth)" marks attempts where canUseCache is true, the same meaning
            // buildSsoLogPrefix uses.
            logPrefix = String.format(".getSsoResult SSO%s at ", canUseCache ? "(SingleStepAuth)" : "") + url.toString() + (StringUtils.isNotEmpty(hardwareInf) ? (" hardware_info=" + hardwareInf) : "");
            log.log(logPrefix, true);
            // A permanent token works only with read-only-allowed actions; otherwise the exception
            // below becomes an ERROR result. stoken_type=PST may then be replaced by
            // addSingleStepParams on single-step attempts.
            if (sessionToken.getTokenType().isPermanentToken()) {
                if (!ssoServer.isReadOnlyAllowed()) {
                    throw new Exception("Attempt to use SSO action in Read-Only mode! TokenType=" + sessionToken.getTokenType() + " Action:" + ssoServer);
                }
                // must explicitly specify that we need permanent token
                params.put("stoken_type", "PST");
            }
            addHostedWebappParam(params, ssoServer);

            if (canUseCache) {
                addSingleStepParams(params, sessionToken);
            }
            // Encoded after every parameter, including single-step fields, has been added.
            requestBody = encodeParams(params);
            // Without debug auth logging, buildSsoLogPrefix writes BaseUIUtil.buildExchangeTags of
            // the body instead of the raw body.
            if (Control.isDebugEnabled() || AuthenticationHandler.isDebugLogging()) {
                log.log(buildSsoLogPrefix(canUseCache, requestBody), true);
            }

            HttpURLConnection conn = openSsoConnection(url, null);

            response = sendHttpRequest(conn, requestBody);
            // A non-200 status that still let the body be read is reported as the response
            // message, a space and the code.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                result = new Properties();
                result.setProperty("ERROR", conn.getResponseMessage() + " " + conn.getResponseCode());
            } else if (canUseCache) {
                // only 1 step requested.
                result = parseSsoXml(response);
                // Single step: the parsed reply is the result; a reply without URL is logged with
                // the challenge and the reply, while the token is kept out of the log.
                if(result.getProperty("URL") == null) {
                    log.err("Auth Error! ST,Ch,Resp: <hidden>,"+params.get("challenge")+","+response);
                }
            } else {
                // Two-step: a reply with a Challenge is answered by hashing it with the token and
                // posting again; a reply without one is used as the result.
                Properties parsedResult = parseSsoXml(response);
                String challenge = parsedResult.getProperty("Challenge");
                if (challenge != null) {
                    // The challenge is read as base-16, matching the base-16 form hashTokens
                    // returns.
                    String respHash = hashTokens(new EncryptedPayload(challenge, 16), token);
                    params.put("response", respHash);
                    requestBody = encodeParams(params);

                    HttpCookie jsessionCookie = AppState.getSessionCookie(conn);
                    if (jsessionCookie != null) {
                        log.debug("2-step response, reuse from 1-st step:"+jsessionCookie);
                    }
                    // A new connection carries the first step's JSESSIONID cookie when one was
                    // found, so the server can match the answer to its challenge.
                    conn = openSsoConnection(url, jsessionCookie != null ? jsessionCookie.getValue() : null);
                    response = sendHttpRequest(conn, requestBody);
                    parsedResult = parseSsoXml(response);
                    if(parsedResult.getProperty("URL") == null) {
                        log.err("Auth Error! ST,Ch,Resp: <hidden>,"+challenge+","+response);
                    }
                }
                result = parsedResult;
            }
        } catch (SAXParseException spe) {
            result = new Properties();
            result.put("ERROR", "invalid SSO response: " + spe.getMessage());
            log.err(buildSsoLogPrefix(canUseCache, requestBody));
            log.errWithTrace("SSO response:" + StringUtils.nullToEmpty(response), spe);
        } catch (Exception e) {
            log.err(buildSsoLogPrefix(canUseCache, requestBody));
            log.errWithTrace("getSsoResult error: " + e, e);
            result = new Properties();
            result.put("ERROR", e.toString());
        }
        // Logs the body prefix again for every error result, whether it came from a status, the
        // parser or an exception.
        if (result.containsKey("ERROR")) {
            log.err(buildSsoLogPrefix(canUseCache, requestBody));
            log.err("URL connection Error: " + result.getProperty("ERROR"));
        }
        // Runs for every result; extendResultUrl does nothing when there is no URL.
        extendResultUrl(result, params, singleStepAuthSsoCaller);
        return result;
    }

    /** Appends the request parameters that are not reserved and not yet present to the result URL. */
    public static void extendResultUrl(Properties r, Map params, RestWebAppSsoParamsMgr.SSOTypeForWebApps singleStepAuthSsoCaller) {
        // Appends each request parameter that is not reserved and has no non-empty value in the
        // URL's query, then the advertising id when there is no SSO type, then the platform
        // marker.
        String resultUrl = r.getProperty("URL");
        if (!StringUtils.isEmpty(resultUrl) && !StringUtils.isEmptyMap(params)) {
            Uri u = Uri.parse(resultUrl);
            StringBuilder sb = new StringBuilder(resultUrl);
            Set<String> paramsKeys = params.keySet();
            for (String key : paramsKeys) {
                if (reservedParamKeys.contains(key)) {
                    continue;
                }
                if (StringUtils.isEmpty(u.getQueryParameter(key))) {
                    UrlBuilder.appendParam(sb, key, (String) params.get(key));
                }
            }
            if (singleStepAuthSsoCaller == null) {
                UrlBuilder.appendAdvertisingId(sb);
            }
            // Compared before the platform marker is added, so the log appears only when
            // parameters or the advertising id were appended.
            if (resultUrl.length() != sb.length()) {
                log.debug(".extendResultUrlIfNeeded. URL extended. New URL is: " + sb);
            }
            UrlBuilder.appendPlatform(sb);
            r.put("URL", sb.toString());
        }
    }

    /**
     * Returns the value of the first key, in Properties iteration order, whose uppercase form
     * starts with XYZAB; with several such keys, which one wins is not fixed.
     */
    public static String getXyzabParam(Properties parsedResult) {
        Enumeration<Object> keys = parsedResult.keys();
        while (keys.hasMoreElements()) {
            Object key = keys.nextElement();
            String keyStr = key != null ? key.toString() : "";
            if (keyStr.toUpperCase().startsWith("XYZAB")) {
                Object value = parsedResult.get(key);
                return value != null ? value.toString() : null;
            }
        }
        return null;
    }

    /**
     * SHA-1 over the challenge bytes and then the token bytes, each with leading zeros stripped;
     * the digest is wrapped as a positive payload and returned as base 16, or null if SHA-1 is
     * unavailable.
     */
    public static String hashTokens(EncryptedPayload challenge, EncryptedPayload xyzab) {
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-1");
            byte[] challengeBytes = challenge.toByteArray();
            md.update(TokenCodingUtil.stripLeadingZeros(challengeBytes));

            byte[] xyzabBytes = xyzab.toByteArray();
            md.update(TokenCodingUtil.stripLeadingZeros(xyzabBytes));

            EncryptedPayload hashedTokens = new EncryptedPayload(1, md.digest());
            return hashedTokens.toRadixString(16);
        } catch (NoSuchAlgorithmException e) {
            log.logException(e);
            return null;
        }
    }

    /**
     * @return @see {@link #getSsoResult}.
     */
    public static Properties findCachedSsoParameters(SsoRequest request, XYZSessionToken authToken) {
        // Returns null for actions that are not cached, for a missing token, when a renewal is
        // forced, or when the entry is missing, expired, incomplete, of another token type, or
        // made for another token.
        Properties result = null;
        boolean sameAction = SsoAction.sameActionAs(request.getServer());
        if (sameAction && authToken != null) {
            // A forced browser drops this request's entry, so the result fetched next replaces it.
            if (request.isForceBrowser()) {
                log.log(".findCashedSsoParameters: requested to renew SSO parameters:" + request.getServer().getAction(), true);
                clearCachedSso(request);
                return null;
            }
            String allAccountsStr = ConfigStorage.instance.getCachedSsoParams();
            if (AuthenticationHandler.isDebugLogging()) {
                log.debug(".findCashedSsoParameters:" + allAccountsStr);
            }
            if (StringUtils.isEmpty(allAccountsStr)) {
                return null;
            }
            JSONObject accountData;
            // These defaults stay if parsing fails; timestamp 0 then makes isCacheExpired true, so
            // a corrupt store is treated as a miss.
            int tokenType = -1;
            String tokenString = null;
            long timestamp = 0;
            JSONObject parameters = null;
            long tokenFlags=0L;

            try {
                JSONObject allAccounts = new JSONObject(allAccountsStr);
                accountData = allAccounts.optJSONObject(ssoCacheKey(request));
                if (accountData == null) {
                    return null;
                }
                // The opt getters return 0, "" or null for missing fields, and the checks below
                // handle each of those.
                tokenType = accountData.optInt("token_type");
                tokenString = accountData.optString("token_value");
                tokenFlags = accountData.optLong("token_flags");
                timestamp = accountData.optLong("token_saving_tme");
                parameters = accountData.optJSONObject("sso_response");
            } catch (Exception e) {
                log.log(".findCashedSsoParameters No valid cached SSO data found", true);
            }

            if (AuthenticationHandler.isDebugLogging()) {
                log.debug(".findCashedSsoParameters findCashedSsoParameters:" + tokenType + "/" + tokenString + "/" + parameters);
            }

            //noinspection SimplifiableIfStatement
            if (isCacheExpired(timestamp, "AssoAuthenticator.findCashedSsoParameters")) {
                return null;
            }

            if (!StringUtils.isNotEmpty(tokenString) || parameters == null) {
                log.err("AssoAuthenticator.findCashedSsoParameters: data isn't complete:" + allAccountsStr);
                return null;
            }

            // The stored type id must map to the live token's type before the token bytes are
            // compared.
            XYZSessionTokenType t = XYZSessionTokenType.byId(tokenType);
            if (t != authToken.getTokenType()) {
                log.debug(String.format("findCashedSsoParameters: current token TYPE %s doesn't match with cached %s", authToken.getTokenType(), t));
                return null;
            }

            EncryptedPayload cachedToken = null;
            try {
                byte[] encryptedToken = Base64.decode(tokenString, 0);
                EncryptedToken t1 = XYZSessionToken.hasFallbackFlag(tokenFlags) ?  EncryptedToken.createFallback(encryptedToken) : EncryptedToken.createNative(encryptedToken);
                t1 = BaseClient.getInstance().getKeyStoreAccessor().decrypt(t1, XYZSessionTokenType.NONE);

                cachedToken = new EncryptedPayload(1, t1.getData());
            } catch (Throwable tr) { // anyway it will be workable via non-cached request
                log.errWithTrace(".findCashedSsoParameters", tr);
            }
            // A decrypt failure leaves cachedToken null, so this check fails and a fresh SSO runs.
            if (!StringUtils.equal(cachedToken, authToken.getEncodedBytes())) {
                log.debug(String.format("findCashedSsoParameters: current token=\"%s\" doesn't match with cached with cached=\"%s\"", authToken.getEncodedBytes(), cachedToken));
                return null;
            }

            result = new Properties();

            // Each stored value is restored as a string; a key that cannot be read is logged and
            // skipped.
            JSONArray names = parameters.names();
            for (int i = 0; i < names.length(); i++) {
                try {
                    String key = names.getString(i);
                    String value = parameters.optString(key);
                    result.put(key, value);
                } catch (Exception e) {
                    log.logException(e);
                }
            }
        }
        return result;
    }

    /**
     * Example: action "abc" with SSO type code name "X" gives "abc_X"; the request must have an
     * SSO type.
     */
    public static String ssoCacheKey(SsoRequest request) {
        return request.getServer().getAction() + "_" + request.getSsoType().codeName();
    }

    /**
     * Fresh while younger than cacheTimeoutMs. The log rounds the timeout down to whole hours,
     * e.g. 170 minutes shows as "2 hours", and shows minutes only when it is below one hour.
     */
    public static boolean isCacheExpired(long timestamp, String shortClassName) {
        // timestamped cache
        if (System.currentTimeMillis() - timestamp < cacheTimeoutMs) {
            return false;
        }

        TimeUnit unit = TimeUnit.MILLISECONDS;
        long duration = unit.toHours(cacheTimeoutMs);
        String expireString = duration == 0 ? unit.toMinutes(cacheTimeoutMs) + " minutes" : duration + " hours";

        log.debug(String.format("%s:timestamp is older that %s, re-request", shortClassName, expireString));
        return true;
    }

    /**
     * Matches only a non-pending SsoProgressDialog that is the subscription's current state and
     * whose request action is the same object; clearing it is how a result ends the progress.
     */
    public static boolean cancelSsoIfCurrent(SsoAction action) {
        StateBoundSubscription subscription = ((StateBoundSubscription) BaseClient.getInstance().getSubscription());
        StateBoundSubscription.ActivityState state = subscription.getTable();
        if (state instanceof SsoProgressDialog) {
            SsoProgressDialog dialog = (SsoProgressDialog) state;
            if (!dialog.isPending2() && SsoProgressDialog.getRequest(dialog).getServer() == action) {
                subscription.clearStateSync(dialog);
                return true;
            }
        }
        return false;
    }

    /**
     * Removes only this request's key; an empty store is left alone, and an unparsable one is
     * logged and not rewritten.
     */
    public static void clearCachedSso(SsoRequest req) {
        String allAccountsStr = ConfigStorage.instance.getCachedSsoParams();
        if (StringUtils.isEmpty(allAccountsStr)) {
            return;
        }

        try {
            JSONObject allAccounts = new JSONObject(allAccountsStr);
            allAccounts.remove(ssoCacheKey(req));
            ConfigStorage.instance.setCachedSsoParams(allAccounts.toString());
        } catch (Exception e) {
            log.logException(e);
        }
    }

    /**
     * A fixed prefix joined with the build id; sent as client_app to both the SSO server and the
     * account-management check.
     */
    public static String getClientApp() {
        return "IBKRMOBILE_" + ConfigHolder.instance().getBuildId();
    }

    /**
     * Returns an empty map for null or empty input; with a repeated cookie name, the last value
     * wins.
     */
    public static Map parseCookies(String cookies) {
        Map result = new HashMap();
        if (StringUtils.isNotEmpty(cookies)) {
            // Example: "a=1; b=2" gives {a=1, b=2}. Pairs without "=" are skipped. A value that
            // contains "=" is kept whole, so "t=x=y" gives t=x=y.
            String[] pairs = cookies.split(";");
            for (String pair:pairs) {
                String[] strKeyVal = pair.split("=", 2);
                if (strKeyVal.length >= 2) {
                    String key = strKeyVal[0].trim();
                    String val = strKeyVal[1];
                    result.put(key, val != null ? val.trim() : null);
                }
            }
        }
        return result;
    }

    /**
     * Builds the dialog with id 48 from dialogMessage, the same id onAccountManagementParams
     * passes to showDialog, with no dismiss action.
     */
    public static CollapsibleSection createDialog(final Activity activity) {
        return createDialogWithDismiss(activity, null);
    }

    /**
     * The optional action runs on dismiss and gets the dismissed DialogInterface as its argument.
     */
    public static CollapsibleSection createDialogWithDismiss(final Activity activity, final ObjectCallback okAction) {
        CollapsibleSection dialog = BaseUIUtil.createProgressDialog(activity, 48, dialogMessage);
        if (okAction != null) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialogInterface) {
                    okAction.onResult(dialogInterface);
                }
            });
        }
        return dialog;
    }

    /**
     * Same dialog id, but the message is built from the forecast-trader label instead of
     * dialogMessage.
     */
    public static CollapsibleSection createForecastDialog(Activity activity) {
        LabeledValue m2 = new LabeledValue(AndroidResources.formatString(StringIds.forecastTraderProgress, FeaturesHelper.ABStrings.ForecastTraderLabels.FORECAST_TRADER_LABEL.get()));
        return BaseUIUtil.createProgressDialog(activity, 48, m2);
    }

    /**
     * JSON body and no redirect following, which checkAmSsoData needs to read the 302 Location
     * header itself.
     */
    public static HttpURLConnection openJsonConnection(URL url, String sessionId) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setInstanceFollowRedirects(false);
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "application/json");
        if (StringUtils.isNotEmpty(sessionId)) {
            conn.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
        }
        return conn;
    }

    /**
     * Writes the body as UTF-8, then reads the reply line by line and joins the lines with no
     * separator, so "a\nb" becomes "ab"; an error status thrown by getInputStream propagates as
     * IOException. Streams are closed and the connection disconnected in every case.
     */
    public static String sendHttpRequest(HttpURLConnection conn, String requestBody) throws IOException {
        StringBuilder rb = new StringBuilder();
        BufferedWriter wr = null;
        BufferedReader rd = null;
        try {
            wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
            wr.write(requestBody);
            wr.flush();
            rd = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line;
            while ((line = rd.readLine()) != null) {
                rb.append(line);
            }
            return rb.toString();
        } finally {
            if (wr != null) {
                wr.close();
            }
            if (rd != null) {
                rd.close();
            }
            conn.disconnect();
        }
    }

    /**
     * Any element content SsoXmlHandler collects becomes the returned Properties; parse errors
     * propagate as SAXParseException, which getSsoResult reports as an invalid SSO response.
     */
    public static Properties parseSsoXml(String src) throws IOException, ParserConfigurationException, SAXException {
        SAXParserFactory spf = SAXParserFactory.newInstance();
        SAXParser saxParser = spf.newSAXParser();
        XMLReader parser = saxParser.getXMLReader();

        SsoXmlHandler xmlHandler = new SsoXmlHandler();
        parser.setContentHandler(xmlHandler);
        // external entities are never loaded
        parser.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
        StringReader input = null;
        try {
            input = new StringReader(src);
            parser.parse(new InputSource(input));
        } finally {
            if (input != null) {
                input.close();
            }
        }
        return xmlHandler.getProperties();
    }

    /**
     * Single-step attempts are tagged, and the raw body appears only with debug auth logging.
     */
    public static String buildSsoLogPrefix(boolean singleStepAuth, String requestBody) {
        String format = String.format("SSO Params%s: ", singleStepAuth ? "(SingleStepAuth)" : "");
        String suffix = !AuthenticationHandler.isDebugLogging() ? BaseUIUtil.buildExchangeTags(requestBody) : requestBody;
        return format + suffix;
    }

    /**
     * Receives the final URL on the UI thread from onAccountManagementParams.
     */
    public static abstract interface UrlCallback {
        abstract void onUrlReady(String url);
    }

    /**
     * Receives the failure text: the access-failed message, or "Auth cancelled by user" when the
     * progress was no longer current.
     */
    public static abstract interface ErrorCallback {
        abstract void onFailure(String message);
    }

    /**
     * Opens the link of the type: its address comes from the links cache.
     */
    public static void openLink(final Activity activity, final LinkType linkType) {
        // Delegates; the link is later handled like a user tap through processSsoLinkClick.
        requestUrlViaLinks(activity, linkType);
    }

    /**
     * A failed request is only logged; a found link is processed on the activity's UI thread with
     * its source id.
     */
    public static void requestUrlViaLinks(final Activity activity, final LinkType linkType) {
        LinksCache.getInstance().requestLinks(linkType, new LinkAvailabilityListener() {
            @Override
            public void onError(String error) {
                getLog().err(".requestUrlViaLinksAndProcess cache request failed. reason = " + error);
            }

            @Override
            public void onLinks(Map urls) {
                LinkInfo linkInfo = LinksCache.findLinks(linkType, urls);
                if (linkInfo != null) {
                    final String url = linkInfo.getUrl();
                    final String srcId = linkInfo.getSourceId();
                    // activity.showDialog is allowed only on UI thread
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            processSsoLinkClick(activity, url, srcId);
                        }
                    });
                } else {
                    getLog().err(".requestUrlViaLinksAndProcess failed. No link received");
                }
            }
        });
    }

    /**
     * Gets WebAppParams on success and null on any failure, including a cancel.
     */
    public interface SsoParamsListener {
        abstract void onParams(WebAppParams params);
    }

    /**
     * Turns an SSO result into WebAppParams for a REST web app, or null for the listener on
     * failure.
     */
    public static class RestWebAppParamsListener implements SsoResponseCallback {

        public final SsoParamsListener listener;

        public RestWebAppParamsListener(SsoParamsListener listener) {
            this.listener = listener;
        }

        @Override
        public void onSsoProperties(SsoRequest request, Properties ssoResult) {
            // onParamsReceived checks that the progress state is still current before either
            // callback runs.
            notifyParams(request, ssoResult, this.sendParams(request), this.reportError());
        }

        public final UrlCallback sendParams(final SsoRequest ssoReq) {
            return new UrlCallback() {
                @Override
                public void onUrlReady(String newRestUrl) {
                    // The URL is already authenticated, so the web app skips its own SSO, and
                    // navigation to an external browser is disallowed.
                    WebAppParams params = new WebAppParams().setSsoAction(ssoReq.getServer()).setSkipSsoAuthentication(true)
                            .setBaseUrl(newRestUrl).setAllowNavigateInExtBrowser(false);
                    listener.onParams(params);
                }
            };
        }

        public final ErrorCallback reportError() {
            return new ErrorCallback() {
                @Override
                public void onFailure(String networkError) {
                    log.err(".SsoRestWebAppParamsListener.onParamsReceived Error: " + networkError);
                    // Null is the failure signal, so the listener must handle it.
                    listener.onParams(null);
                }
            };
        }
    }

    /**
     * opens System external browser or internal
     */
    public static class SsoUrlOpenBrowserAction implements SsoResponseCallback {

        /**
         * Default callback for external SSO: the URL goes to openEventTrader, and failures are
         * only logged.
         */
        @Override
        public void onSsoProperties(SsoRequest request, Properties ssoResult) {
            notifyParams(request, ssoResult, request2UrlCallback(request), reportErrorCallback());
        }

        /**
         * Opens the result URL in a browser.
         * @param request  SSO request object
         */
        private static UrlCallback request2UrlCallback(final SsoRequest request) {
            return new UrlCallback() {
                @Override
                public void onUrlReady(String url) {
                    openEventTrader(request, url);
                }
            };
        }

        /**
         * EVENT_TRADER without side-by-side hands the URL to the login coordinator as a pending
         * web app and logs out keeping tokens. EVENT_TRADER with side-by-side adds SIDEBYSIDE=1
         * and keeps the session. Other actions open the URL in the browser unchanged.
         */
        private static void openEventTrader(final SsoRequest request, String url) {
            final SsoAction action = request.getServer();
            final boolean isEventTrader = StringUtils.equal(action, SsoAction.EVENT_TRADER);
            StringBuilder urlToOpen = new StringBuilder(url);
            AllowedFeatures authStore = Control.getInstance().getAuthStore();
            // Both flags are logged, but only the side-by-side value from FeaturesHelper decides
            // the branch below.
            log.log(String.format("open SSO EVENT_TRADER side-by-side -> IServer=%s, AB=%s",
                authStore.hasFeature(AllowedFeatures.forecastTraderSideBySide) ? "ON" : "OFF", 
                FeaturesHelper.instance().isSideBySideEnabled() ? "ON" : "OFF"), true);
            if (isEventTrader && !FeaturesHelper.instance().isSideBySideEnabled()) {
                log.log("open SSO EVENT_TRADER, do logout and keep tokens", true);
                LoginCoordinator coordinator = AppFacade.getTradingIntents().getLoginCoordinator();
                // try to login with WebAppParams
                coordinator.setPendingWebApp(new WebAppParams()
                        .setBaseUrl(urlToOpen.toString())
                        .setAllowNavigateInExtBrowser(true)
                        .setSsoAction(action));
                // logout
                coordinator.logout(true);
            } else {
                // show ET in a browser window and keep original user session
                if (isEventTrader) {
                    // open ET in side-by-side mode
                    UrlBuilder.appendParam(urlToOpen, "SIDEBYSIDE", "1");
                    log.log("open SSO EVENT_TRADER, keep trading session", true);
                    if (log.isExtLogEnabled()) {
                        log.log("EVENT_TRADER result URL:" + urlToOpen, true);
                    }
                }
                BaseClient appClient = BaseClient.getInstance();
                // The request's challenge and the action's close-on-done flag are passed to the
                // browser launcher along with the URL.
                appClient.launchBrowserFull(urlToOpen.toString(), false, request.getChallenge(), action.isCloseOnDone(), action);
            }
        }

        /**
         * A failure is only logged; nothing is shown to the user here.
         */
        private static ErrorCallback reportErrorCallback() {
            return new ErrorCallback() {
                @Override
                public void onFailure(String networkError) {
                    logError(networkError);
                }
            };
        }

        private static void logError(String networkError) {
            log.err(".SsoUrlOpenBrowserAction.onParamsReceived Error: " + networkError);
        }
    }

    /**
     * Result handler for the QR-code activation SSO: it clears the progress state, then opens the
     * session-id screen from the returned URL when a top activity and a URL exist.
     */
    public static class SessionIdRequesterAction implements SsoResponseCallback {
        @Override
        public void onSsoProperties(SsoRequest request, Properties ssoResult) {
            // Also clears the progress; a cancelled or replaced SSO returns without opening
            // anything.
            if (!isSsoProgressShowing(request.getServer())) {
                return;
            }
            Activity activity = AppFacade.getTopActivity();
            if (activity != null) {
                String url = ssoResult.getProperty("URL");
                if (url != null) {
                    Uri urlValue = Uri.parse(url);
                    Intent intent = AppFacade.getAlertIntents().createSessionIdIntent(activity, urlValue);
                    if (intent != null) {
                        // Marks the screen to open in root position; the intent is started on the
                        // UI thread because this runs on the worker.
                        intent.putExtra("open_in_root", true);
                        BaseUIUtil.startActivityOnUiThread(activity, intent);
                    } else {
                        // something got wrong and Session Id is not valid
                        log.err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because URL returned by SSO is lack of Session Id.");
                    }
                } else {
                    // something got wrong and url is not presented
                    log.err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because URL returned by SSO is missing.");
                }
            } else {
                log.err(".SessionIdRequesterAction.onParamsReceived Could not start IB Key/Enable User via Session Id from aTWS because\"top most\" Activity was not found");
            }
        }
    }

    /**
     * Progress state that processes the SSO request on a worker thread when activated.
     */
    public static class SsoProgressDialog extends StateBoundSubscription.ProgressDialogState {
        /**
         * Replaced by reattach when getOrCreate is called again, so the worker always processes
         * the latest request.
         */
        public SsoRequest request;
        /**
         * The single shared instance; getOrCreate creates it once and then reattaches it.
         */
        public static SsoProgressDialog instance;
        /**
         * Created on the first onComplete; its HandlerThread keeps running after that.
         */
        public Handler workerHandler;
        /**
         * Set by the cancel action and cleared by reattach; while set, cancelSsoIfCurrent ignores
         * this state.
         */
        public boolean pending;

        public SsoProgressDialog(StateBoundSubscription subscription, SsoRequest aRequest) {
            subscription.super(true);
            final StateBoundSubscription lambdaValue = subscription;
            // Cancelling sets pending first, so a late result from the worker is treated as
            // cancelled instead of clearing a newer state.
            super.setCancelAction(new Runnable() {
                @Override
                public void run() {
                    pending = true; //allow other dialogs to be shown
                    lambdaValue.clearStateSync(SsoProgressDialog.this);
                }
            });
            request = aRequest;
        }

        public static SsoRequest getRequest(SsoProgressDialog progressDialog) {
            return progressDialog.request;
        }

        public boolean isPending2() {
            return pending;
        }

        @Override
        public void onComplete() {
            // The worker is created on first use; queued messages are dropped so at most one run
            // waits, then one message triggers resumeSsoRequest on the worker thread.
            if (this.workerHandler == null) {
                initWorker();
            }
            workerHandler.removeCallbacksAndMessages(null);
            this.workerHandler.sendMessage(Message.obtain());
        }

        @Override
        public Dialog createDialog(Activity activity) {
            // Without host verification no dialog is drawn, and the SSO runs with no visible
            // progress.
            return request.isVerifyHost() ? super.createDialog(activity) : null;
        }

        public final void initWorker() {
            // Checked through workerHandler, so each instance starts one thread, which is reused
            // for every later request.
            HandlerThread workerThread = new HandlerThread("AssoAuthenticatorWorker");
            workerThread.start();
            workerHandler = new Handler(workerThread.getLooper()) {
                @Override
                public void handleMessage(Message m) {
                    // The request is read when the message is handled, so a request attached by
                    // reattach after sending is the one processed.
                    resumeSsoRequest(SsoProgressDialog.getRequest(SsoProgressDialog.this));
                }
            };
        }

        /**
         * Reuses the static instance when one exists; the first call creates it with the current
         * subscription.
         */
        public static SsoProgressDialog getOrCreate(SsoRequest request) {
            StateBoundSubscription subscription = (StateBoundSubscription) BaseClient.getInstance().getSubscription();
            SsoProgressDialog result;
            result = instance;
            if (result == null) {
                result = new SsoProgressDialog(subscription, request);
                instance = result;
            } else {
                result.reattach(subscription, request);
            }
            return result;
        }

        /**
         * Static setter for the pending flag, the counterpart of isPending2.
         */
        public static void setPending(SsoProgressDialog progressDialog, boolean pending) {
            progressDialog.pending = pending;
        }

        /**
         * Clears the pending flag and removes this state from the subscription, so start2 can
         * activate it again for the new request.
         */
        public final void reattach(StateBoundSubscription subscription, SsoRequest r) {
            this.request = r;
            this.pending = false;
            subscription.clearStateSync(this);
        }
    }

}
