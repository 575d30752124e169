/*
 * Shared base for the action models. Each model holds a session entry, a platform accessor taken
 * from the global context and its own LorvaViaClient, and it runs its work on background threads.
 * A BaseAction thread sleeps for any configured delay, then calls execute. Its finish method posts
 * the notify task to the context. A ModelAction also clears the model's running slot when its run
 * ends. Static helpers pick the server environment, build clients and report the push endpoint.
 * runOrQueue either runs a DeferredReport at once or parks it as the model's pending runnable
 * until cancelPending runs it.
 */
package app.action;

import AlvoVik.IPlatformAccessor;
import AlvoVik.LorvaViaClient;
import AlvoVik.KeyCallbackError;
import AlvoVik.ServerEnvironment;

import activation.CheckScanAccount;
import activation.ReportCallback;

import app.buildinfo.AppBuildConfig;

import keyapi.callback.KeyErrorInfo;
import keyapi.callback.ValueFactory;

import util.AppSettings;
import core.ConfigListener;
import core.Context;
import core.ModelLogger;

import android.text.TextUtils;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import timing.NamedTask;

public abstract class BaseModel {
    /**
     * Static across all models. registerId adds each subclass tag when that class initializes, so
     * a tag seen twice is reported as an exception but is still returned and used.
     */
    public static final Set<String> registeredIds =  new HashSet<>();
    /**
     * Holds at most one ModelAction: startAction claims the slot only when it is empty, and
     * clearAction releases it only for that same action.
     */
    public final AtomicReference<ModelAction> runningAction = new AtomicReference<>();
    /**
     * Set by runOrQueue when a model is passed, replacing any earlier runnable; only cancelPending
     * takes it out and runs it.
     */
    public final AtomicReference<Runnable> pendingRunnable = new AtomicReference<>();
    public final ModelProvider callbacks;
    public final DebitCardEntry session;
    /**
     * Built during construction by calling getTag before the subclass constructor body runs, so
     * getTag overrides must not depend on instance fields; the static tags meet this.
     */
    public final ModelLogger logger = new ModelLogger(getTag() + " IBK:");
    public final IPlatformAccessor platform;
    public final LorvaViaClient api;

    /**
     * Decides whether the endpoint must be sent, then reports through the client with a callback
     * that records the outcome.
     */
    public static void reportToServerInt(String tag, ModelLogger log, IPlatformAccessor platform, LorvaViaClient api, boolean reportAnyway) {
        String endpointUrl = platform.getEndpointUrl();
        String lastSentGcmRegistrationId = platform.getStoredString("LastSentGcmRegistrationId");
        boolean endpointUnchanged = TextUtils.equals(endpointUrl, lastSentGcmRegistrationId);
        boolean fakeEndpoint = TextUtils.equals(endpointUrl, "FAKE_GCM_DEVICE_TOKEN");
        boolean reportNeeded = api.checkDeviceSupport(getConfig().isSandbox(), platform);
        log.info("reportToServerInt() endpointUrl=" + endpointUrl + "; lastSentEndpointUrl=" + lastSentGcmRegistrationId +
                "; forced=" + reportAnyway +
                "; endpointUrlChanged=" + (!endpointUnchanged) +
                "; isFakeEndpoint=" + fakeEndpoint +
                "; reportNeeded=" + reportNeeded);
        // Skips only when the call is not forced, the endpoint equals the last one sent or is the
        // fake token, and the client says no report is needed. For example, endpoint "a", last
        // sent "a", reportNeeded false and forced false skip; the same values with reportNeeded
        // true still report.
        if (!reportAnyway && (endpointUnchanged || fakeEndpoint) && !reportNeeded) {
            log.info(" reporting skipped: endpointUrl=" + endpointUrl + "; lastSentEndpointUrl=" + lastSentGcmRegistrationId);
        } else {
            log.log("Reporting to server - we have endpointUrl not sent to server: " + endpointUrl, true);
            api.reportToServer2(true, tag, new ReportCallback() {
                @Override
                public void success(boolean userChanged, ArrayList tanAccounts, ArrayList xTans, boolean emailReminderSet, boolean digipassRequestPending, AlvoVik.DirectDebitAccount[] directDebitAccounts, boolean debitCardActive, CheckScanAccount[] manualTanAccounts, String directDebitTer) {
                    log.debug("***reportToServer.success()");
                    // Reads the endpoint again rather than reusing endpointUrl, so the stored
                    // value is whatever is current when success arrives.
                    String lastSentEndpointUrl = platform.getEndpointUrl();
                    log.info("saved LAST_SENT_GCM_REGISTRATION_ID: " + lastSentEndpointUrl);
                    // Storing it makes the next unforced call find the endpoint unchanged. On
                    // failure nothing is stored, so the next call tries again.
                    platform.setStoredString("LastSentGcmRegistrationId", lastSentEndpointUrl);
                    BaseModel.getContext().markReported();
                    LorvaViaReportingBroadcastReceiver.onReportResult(BaseModel.getContext().getAppContext(), true);
                    IPlatformAccessor.PushNotificationEnabledState state = platform.getPushState();
                    // The push status flag and bitmask are stored only when the platform returns a
                    // state.
                    if (state != null) {
                        platform.setStoredBoolean("IB_KEY_PUSH_STATUS_REPORTED", true);
                        platform.setStoredInt("IB_KEY_LAST_PUSH_STATUS", state.bitMask());
                    }
                }

                @Override
                public void failure(KeyCallbackError error) {
                    log.error("***reportToServer fail: " + error);
                    // Broadcasts a false result so receivers learn of the failure; no stored value
                    // changes.
                    LorvaViaReportingBroadcastReceiver.onReportResult(BaseModel.getContext().getAppContext(), false);
                }
            });
        }
    }

    /**
     * Called from ModelAction.run once execute returns, to free the model's running slot.
     */
    public static void notifyFinished(BaseModel model, ModelAction action) {
        model.clearAction(action);
    }

    public static void reportToServerNow(String tag, ModelLogger log, IPlatformAccessor platform, LorvaViaClient api, boolean force) {
        reportToServerInt(tag, log, platform, api, force);
    }

    public static LorvaViaClient createDefaultApi() {
        IPlatformAccessor platform = BaseModel.getContext().getAccessor();
        LorvaViaClient ret = createApi(platform);
        return ret;
    }

    public static LorvaViaClient createApi(IPlatformAccessor platform) {
        ServerEnvironment environment = resolveEnvironment();
        LorvaViaClient ret = new LorvaViaClient(environment, platform);
        return ret;
    }

    public static String getApiVersion() {
        String ret = LorvaViaClient.getOrCreateUid(BaseModel.getContext().getAccessor());
        return ret;
    }

    /**
     * Picks the server from build config and context. Builds that are not external always get
     * INTERNAL. External builds check in this order: QA, then CDC dynamic, then handy key
     * (HANDYKEY_HK when the country is "ID" ignoring case, else HANDYKEY), then country "ID" gives
     * HK, then force update gives CN, else PROD. For example, external, not QA, not dynamic, not
     * handy key and country "id" yields HK.
     */
    public static ServerEnvironment resolveEnvironment() {
        boolean isExternal = getConfig().isExternal();
        boolean isQa = getConfig().isQa();
        boolean isDyn = getConfig().isCdcDynamic();
        boolean isHk = "ID".equalsIgnoreCase(getContext().getCountry());
        ServerEnvironment ret = isExternal ? (isQa ? ServerEnvironment.QA : isDyn ? ServerEnvironment.CDCDYN : getContext().isHandyKey() ? (isHk ? ServerEnvironment.HANDYKEY_HK : ServerEnvironment.HANDYKEY) : (isHk ? ServerEnvironment.HK : AppBuildConfig.isForceUpdate() ? ServerEnvironment.CN : ServerEnvironment.PROD)) : ServerEnvironment.INTERNAL;
        return ret;
    }

    /**
     * Uses the context accessor; isUnavailable makes the same check with the model's own platform
     * and inverts it.
     */
    public static boolean isSupported() {
        IPlatformAccessor platform = BaseModel.getContext().getAccessor();
        boolean ret = LorvaViaClient.isAppActivatedLite2(isBusy(), platform);
        return ret;
    }

    public static ConfigListener getConfig() {
        ConfigListener config = AppSettings.getConfig();
        return config;
    }

    public static Context getContext() {
        Context context = AppSettings.getContext();
        return context;
    }

    /**
     * True when the context is locked, blocked or the device is disabled; the result is passed
     * into many client calls.
     */
    public static boolean isBusy() {
        boolean busy = getContext().isLocked() || getContext().isBlocked() || getContext().isDeviceDisabled();
        return busy;
    }

    public static String registerId(String sessionString) {
        // HashSet.add returns false for a repeat, which is reported but does not stop the call.
        if(!registeredIds.add(sessionString)) {
            getContext().reportException("IB Key model duplicate id registration attempt! TYPE:" + sessionString, new Exception("Duplicate id registration attempt!"));
        }
        return sessionString;
    }

    /**
     * Each model builds its own client from the current context accessor, so models never share a
     * LorvaViaClient.
     */
    public BaseModel(ModelProvider callbacks, String session) {
        this.session = new DebitCardEntry(session);
        this.platform = BaseModel.getContext().getAccessor();
        this.api = createApi(this.platform);
        this.callbacks = callbacks;
    }

    public abstract String getTag();

    public ModelProvider getCallbacks() {
        return callbacks;
    }

    /**
     * A null result means success and a non-null one holds the error, so hasResult, hasError and
     * isError all give the same answer.
     */
    public static class ActionResult {
        public KeyErrorInfo result;

        public ActionResult() {
        }

        public ActionResult(KeyCallbackError error) {
            this.result = getContext().toErrorInfo(error);
        }

        public KeyErrorInfo getResult() {
            return result;
        }

        public boolean hasResult() {
            return result != null;
        }

        public boolean hasError() {
            return hasResult();
        }

        public boolean isError() {
            return hasResult();
        }

        public KeyErrorInfo getError() {
            return getResult();
        }

        @Override
        public String toString() {
            return "ActionResult" + (hasResult() ? result.toString() : "");
        }
    }

    /**
     * Passes no owner model, so when run ends ModelAction.run logs a warning instead of clearing a
     * running slot.
     */
    public static abstract class FirebaseTokenAction extends ModelAction {
        public final ModelLogger tokenLog = new ModelLogger("FirebaseOnNewTokenAction");

        public FirebaseTokenAction(LorvaViaClient api) {
            super("FirebaseOnNewTokenAction", api, null);
        }

        @Override
        public NamedTask createNotifyTask() {
            return new NamedTask("FirebaseOnNewTokenAction->notify") {
                @Override
                public void run() {
                    // no need to notify anything
                }
            };
        }

        /**
         * Runs a forced DeferredReport right away on the calling thread, using the token as its
         * tag; it does not start this action's own thread.
         */
        public void onNewToken(String s) {
            runForced(s, tokenLog);
        }
    }

    /**
     * Each action is its own Thread: start it once, and run applies the delay and then calls
     * execute.
     */
    public static abstract class BaseAction extends Thread {
        public final LorvaViaClient api;
        public final NamedTask notifyTask;

        public BaseAction(String name, LorvaViaClient api) {
            this.api = api;
            setName(name);
            // createNotifyTask is called from this base constructor, so overrides must not rely on
            // subclass fields, which are not set yet.
            this.notifyTask = createNotifyTask();
        }

        public void finish() {
            // Hands the notify task to the context's post queue, so notification runs there rather
            // than on this thread.
            postToModel(notifyTask);
        }

        public void postToModel(Runnable runnable) {
            getContext().postRunnable(runnable);
        }

        /**
         * Work an action does on success before its result is stored; most actions have none.
         */
        public void perform() {
            getContext().logDebug(getName() + " performed");
        }
        public abstract NamedTask createNotifyTask();

        public abstract void execute(LorvaViaClient api);

        @Override
        public void run() {
            // simulates a long running operation when a delay is configured
            int duration = BaseModel.getConfig().getDelaySeconds();
            if (duration > 0) {
                try {
                    getContext().logDebug("simulating long running LorvaViaAction: sleeping " + duration + " sec...");
                    // Converts seconds to milliseconds: a delay of 3 sleeps 3000 ms. An interrupt
                    // cuts the sleep short, and execute still runs.
                    Thread.sleep(duration * 1000);
                } catch (InterruptedException e) {
                    // noop
                }
            }
            execute(api);
        }
    }

    public static abstract class ModelAction extends BaseAction {
        public final BaseModel owner;

        public ModelAction(String name, LorvaViaClient api, BaseModel owner) {
            super(name, api);
            this.owner = owner;
        }

        @Override
        public void run() {
            super.run();
            // The slot is cleared when execute returns, not when the client callback fires.
            if (owner != null) {
                BaseModel.notifyFinished(owner, this);
            } else {
                getContext().logWarning(getName() + " is completed, but model is null → model.actionCompleted(this) is not called. It is not by design.");
            }
        }
    }

    public boolean isSessionActive() {
        return session.isActive();
    }

    public boolean startAction(ModelAction action) {
        boolean ret;
        // Only one action per model can hold the slot. If another is running, this returns false
        // and the given action is never started.
        ret = runningAction.compareAndSet(null, action);
        if (ret) {
            action.start();
        }
        return ret;
    }

    /**
     * Keeps the session alive as an action starts.
     */
    public void prepareAction() {
        session.isActive();
    }

    public boolean isSessionExpired() {
        return session.isExpired();
    }

    public DebitCardEntry getSession() {
        return session;
    }

    public ValueFactory getStorage() {
        return getCallbacks().getResources();
    }

    public final void clearAction(ModelAction action) {
        // Compare-and-set, so a finished action cannot clear a newer action that took the slot
        // after it.
        runningAction.compareAndSet(action, null);
    }

    public boolean isPlatformActive() {
        return platform.isActive();
    }

    /**
     * A different session name cancels pending work and disconnects the platform as a side effect,
     * then returns false.
     */
    public boolean isSameSession(String session) {
        boolean ret = TextUtils.equals(session, this.session.getName());
        if (!ret) {
            cancelPending();
        }
        return ret;
    }

    public boolean isPlatformInactive() {
        return !platform.isActive();
    }

    /**
     * getAndSet(null) runs a pending runnable at most once even if cancel is called twice;
     * disconnect happens whether or not a runnable was pending.
     */
    public void cancelPending() {
        Runnable runnable = pendingRunnable.getAndSet(null);
        if (runnable != null) {
            runnable.run();
        }
        platform.disconnect();
    }

    /**
     * Checks expiry again after cancelling, so the returned value reflects the state after the
     * disconnect.
     */
    public boolean expireIfNeeded() {
        if (session.isExpired()) {
            cancelPending();
        }

        return session.isExpired();
    }

    public void setPendingRunnable(Runnable runnable) {
        pendingRunnable.set(runnable);
    }

    public static void runForced(String sessionName, ModelLogger log) {
        runOrQueue(sessionName, log, true, null);
    }

    public static void runImmediately(String sessionName, ModelLogger log) {
        runOrQueue(sessionName, log, false, null);
    }

    public boolean isUnavailable() {
        return !LorvaViaClient.isAppActivatedLite2(isBusy(), getPlatform());
    }

    public LorvaViaClient getApi() {
        return api;
    }

    public IPlatformAccessor getPlatform() {
        return platform;
    }

    public void runDeferred(String name, boolean forced) {
        BaseModel.runOrQueue(name, logger, forced, this);
    }

    /**
     * Without a model, the report runs now on the caller's thread. With one, it waits as that
     * model's pending runnable and overwrites any earlier one.
     */
    public static void runOrQueue(String name, ModelLogger log, boolean forced, BaseModel model) {
        Runnable runnable = new DeferredReport(name, log, forced);
        if (model != null) {
            model.setPendingRunnable(runnable);
        } else {
            runnable.run();
        }
    }

    public interface LogSink {
        void log(String message);
    }
}
