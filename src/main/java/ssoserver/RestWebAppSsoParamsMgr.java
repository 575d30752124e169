package ssoserver;

import android.content.Context;

import app.sso.SsoAuthenticator;
import app.sso.SsoRequest;
import app.sso.SsoResponseCallback;

import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;

import control.Control;

import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import utils.CommonUtils2;

/**
 * The SSO parameters of the web apps: per SSO type, the user id and the XYZAB token that an SSO
 * request (SsoAuthenticator) returned. Listeners ask for them; while a request runs further
 * listeners wait for the same result; the result is kept until a listener asks to reauthorize.
 */
public abstract class RestWebAppSsoParamsMgr {

    public static final Map<SSOTypeForWebApps, ParamsHolder> paramsByType = new ConcurrentHashMap<>();
    public static final Map<SSOTypeForWebApps, List<ISsoParametersListener>> listenersByType = new ConcurrentHashMap<>();
    public static final Map<SSOTypeForWebApps, Boolean> requestRunning = new ConcurrentHashMap<>();

    /** The SSO types of the web apps and the SSO action each logs in with. */
    public enum SSOTypeForWebApps {
        REUTERS2("R2", SsoAction.WEB_APP),
        CQE("CQE", SsoAction.CQE_LOGIN);

        /** Debug switch: the next parameters of every type get an invalid token. */
        public static final AtomicBoolean s_simulateR2CQEInvalidate = new AtomicBoolean(false);

        public final String codeName;
        public final SsoAction ssoAction;

        SSOTypeForWebApps(String codeName, SsoAction ssoAction) {
            this.codeName = codeName;
            this.ssoAction = ssoAction;
        }

        public String codeName() {
            return codeName;
        }

        public SsoAction ssoAction() {
            return ssoAction;
        }

        public boolean simulateInvalidate() {
            return s_simulateR2CQEInvalidate.get();
        }

        /** Web app SSO needs a logged-in session. */
        public boolean isAllowed() {
            return Control.getInstance().isLoggedIn();
        }
    }

    /** Waits for the SSO parameters of a type. */
    public interface ISsoParametersListener {
        enum ErrorCode {
            NOT_ALLOWED,
            SSO_FAILED,
            INVALID_PARAMS
        }

        void onSsoParams(ParamsHolder params);

        void onSsoError(String error, ErrorCode errorCode);
    }

    /** The parameters of one SSO result: user id, XYZAB token and the result URL. */
    public static class ParamsHolder {
        public final String userId;
        public final String token;
        public final String url;

        public ParamsHolder(String userId, String token, String url) {
            this.userId = userId;
            this.token = token;
            this.url = url;
        }

        public static ParamsHolder fromSsoResult(Properties result) {
            return new ParamsHolder(result.getProperty("USERID"), SsoAuthenticator.getXyzabParam(result), result.getProperty("URL"));
        }

        public boolean isValid() {
            return userId != null && !userId.isEmpty() && token != null && !token.isEmpty();
        }

        public String getUserId() {
            return userId;
        }

        public String getUser() {
            return userId;
        }

        public String getToken() {
            return token;
        }

        public String getXyzab() {
            return token;
        }

        public String getAuthToken() {
            return token;
        }

        @Override
        public String toString() {
            return "ParamsHolder[user=" + userId + ", token=" + (token != null ? "***" : null) + ", url=" + url + "]";
        }
    }

    /** The kept parameters of the type, null before an SSO result arrived. */
    public static ParamsHolder getParams(SSOTypeForWebApps type) {
        return paramsByType.get(type);
    }

    public static int listenersCount(SSOTypeForWebApps type) {
        List<ISsoParametersListener> list = listenersByType.get(type);
        return list != null ? list.size() : 0;
    }

    public static void removeListener(SSOTypeForWebApps type, ISsoParametersListener listener) {
        List<ISsoParametersListener> list = listenersByType.get(type);
        if (list != null) {
            list.remove(listener);
        }
    }

    /**
     * The listener gets the kept parameters when they are valid, later on the main thread, not
     * inside the asking task's prepare(); otherwise it waits for the SSO request of the type, which
     * is started unless one runs.
     */
    public static void requestParams(Context context, SSOTypeForWebApps type, ISsoParametersListener listener) {
        ParamsHolder params = paramsByType.get(type);
        if (params != null && params.isValid()) {
            BaseTwsPlatform.post(() -> listener.onSsoParams(params));
            return;
        }
        if (!type.isAllowed()) {
            listener.onSsoError("SSO for " + type.codeName() + " needs a logged-in session", ISsoParametersListener.ErrorCode.NOT_ALLOWED);
            return;
        }
        listenersByType.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        List<ISsoParametersListener> list = listenersByType.get(type);
        if (!list.contains(listener)) {
            list.add(listener);
        }
        startRequest(type, true);
    }

    /**
     * The kept parameters were refused (e.g. the token expired): they are dropped and a new SSO
     * request (not from the SSO cache when forced) is made for the listener.
     */
    public static void reauthorize(Context context, SSOTypeForWebApps type, ISsoParametersListener listener, boolean forced) {
        paramsByType.remove(type);
        listenersByType.computeIfAbsent(type, t -> new CopyOnWriteArrayList<>());
        List<ISsoParametersListener> list = listenersByType.get(type);
        if (!list.contains(listener)) {
            list.add(listener);
        }
        startRequest(type, !forced);
    }

    public static synchronized void startRequest(final SSOTypeForWebApps type, boolean useCache) {
        if (Boolean.TRUE.equals(requestRunning.get(type))) {
            return;
        }
        requestRunning.put(type, Boolean.TRUE);
        SsoRequest request = new SsoRequest(type.ssoAction(), BrowserType.INTERNAL, new SsoResponseCallback() {
            @Override
            public void onSsoProperties(SsoRequest req, Properties result) {
                RestWebAppSsoParamsMgr.onSsoResult(type, result);
            }
        }).setSsoType(type).setUseCache(useCache).setUrl(SsoAction.resolveUrl(type.ssoAction()));
        // the request goes over the network: off the calling (often the UI) thread
        WorkerSubsystem.postTask(SsoAuthenticator.createSsoRequestRunnable(request));
    }

    /** The SSO result of the type: kept when valid and handed to every waiting listener. */
    public static void onSsoResult(SSOTypeForWebApps type, Properties result) {
        requestRunning.remove(type);
        List<ISsoParametersListener> list = listenersByType.get(type);
        if (result == null || result.containsKey("ERROR")) {
            String error = result != null ? result.getProperty("ERROR") : "no SSO result";
            CommonUtils2.logWarning("RestWebAppSsoParamsMgr: SSO " + type.codeName() + " failed: " + error);
            if (list != null) {
                for (ISsoParametersListener l : list) {
                    l.onSsoError(error, ISsoParametersListener.ErrorCode.SSO_FAILED);
                }
            }
            return;
        }
        ParamsHolder params = ParamsHolder.fromSsoResult(result);
        if (params.isValid()) {
            paramsByType.put(type, params);
        }
        if (list != null) {
            for (ISsoParametersListener l : list) {
                if (params.isValid()) {
                    l.onSsoParams(params);
                } else {
                    l.onSsoError("SSO result without user id or token", ISsoParametersListener.ErrorCode.INVALID_PARAMS);
                }
            }
        }
    }
}
