/*
 * Gathers telemetry helpers: one low-priority background thread for telemetry tasks, JSON sections
 * describing the device, app version and session, an interrupt message, and a login callback. The
 * callback reports SSO attempts through the controller's telemetry object. Values are read from
 * the controller, the config holder and the current session at call time.
 */
package control;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

import atws.shared.app.BaseClient;
import app.locale.LanguageManager;
import app.logging.StringUtils;
import app.login.UserCredentials;
import session.Session;
import app.thread.DumpableThread;
import utils.AppFacade;
import utils.ConfigHolder;

public abstract class Telemetry {

    /**
     * A single thread, so submitted tasks run one at a time in the order they were submitted.
     */
    public static final ScheduledExecutorService telemetryExecutor = Executors.newSingleThreadScheduledExecutor(Telemetry::createThread);

    public static void putVersion(JSONObject object) throws JSONException {
        object.put("version", ConfigHolder.getInstance().getVersion());
    }

    public static void putDeviceInfoSection(JSONObject object, String name, boolean userInfo) throws JSONException {
        JSONObject obj = new JSONObject();
        Session session = BaseClient.getInstance().getSession();
        UserCredentials credentials = session != null ? session.getCredentials() : null;
        
        // Set to 0 when the credentials are paper. With no session or credentials, it is 0 when
        // AppFacade.isStarted() is true. Otherwise it is 1.
        obj.put("prod", (credentials != null ? credentials.isPaper() : AppFacade.isStarted()) ? 0 : 1);
        obj.put("lang", getLanguage());
        obj.put("device", getDeviceId());
        obj.put("platform", getPlatformName());
        obj.put("os","aos");
        
        // The user alias is added only when requested, with credentials present and a non-empty
        // effective login.
        if (userInfo && credentials != null) {
            String username = credentials.getEffectiveLogin();
            if (StringUtils.isNotEmpty(username)) {
                obj.put("user_alias", username);
            }
        }
        
        putVersion(obj);
        obj.put("wb_id", getAppController().getLastOrderId());
        // The new section replaces any value already stored under name in object.
        object.put(name, obj);
    }

    public static void putDeviceInfo(JSONObject object, boolean sendUserInfo) throws JSONException {
        putDeviceInfoSection(object, "device_info", sendUserInfo);
    }

    public boolean isTelemetryEnabled() {
        Control control = getAppController();
        // Requires both the connected flag and the telemetry permission.
        return control.isConnectedFlag() && control.isTelemetryAllowed();    
    }

    public static JSONObject createInterruptMessage(String bag) {
        try {
            return new JSONObject().put("a", "process_interrupt").put("c", bag).put("reason", "WindowClose");
        } catch (JSONException e) {
            // JSONException is checked; rethrow lets it leave this method without a throws clause.
            throw rethrow(e);
        }
    }
        
    public static Control getAppController() {
        return Control.getInstance();
    }

    public static String getDeviceId() {
        ConfigHolder config = ConfigHolder.getInstance();
        // Manufacturer and model are joined with no separator, and null parts become empty.
        return getPlatformName() + ":" + StringUtils.valueOrEmpty(config.getManufacturer()) + 
                StringUtils.valueOrEmpty(config.getModel());   
    }

    public static void execute(Runnable command) {
        telemetryExecutor.execute(command);
    }

    /** Records a step of the user in the app's log, which the diagnostics upload carries. */
    public static void record(String event) {
        utils.CommonUtils2.logWithFlag("Telemetry: " + event, true);
    }

    /**
     * Reports each SSO attempt of the login as a "sso_login" misc report: pass/fail, the SSO
     * URL, whether cached parameters were used, the server's error and the time taken.
     */
    public static LoginTelemetryCallback getLoginCallback() {
        return new LoginTelemetryCallback() {
            @Override
            public LoginTelemetryDataHolder getTelemetryData() {
                // Returns a fresh holder on each call.
                return new LoginTelemetryDataHolder();
            }

            @Override
            public void onSuccess(LoginTelemetryDataHolder loginData, boolean success, String reason) {
                // Sent for every outcome: success only chooses pass or fail, the url slot carries
                // reason, and ms is measured from the holder's startTime.
                getAppController().telemetry.sendMiscReport("sso_login", true,
                        new utils.ValidPair("result", success ? "pass" : "fail"),
                        new utils.ValidPair("url", StringUtils.valueOrEmpty(reason)),
                        new utils.ValidPair("use_cache", String.valueOf(loginData.useCache)),
                        new utils.ValidPair("error", StringUtils.valueOrEmpty(loginData.error)),
                        new utils.ValidPair("ms", String.valueOf(System.currentTimeMillis() - loginData.startTime)));
            }

            @Override
            public void onFailure(String error) {
                getAppController().telemetry.reportError(error);
            }
        };
    }

    public static String getLanguage() {
        return LanguageManager.getCurrentLanguageCode();
    }

    public static Thread createThread(Runnable r) {
        DumpableThread t = new DumpableThread(r, "TelemetryManager");
        // Lowest priority, so the scheduler may favour other threads over telemetry work.
        t.setPriority(Thread.MIN_PRIORITY);
        return t;
    }
    
    public static String getPlatformName() {
        return AppType.currentApp().nameForExternalService(AppServiceType.TELEMETRY);
    }

    // throws a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast is not checked and the original exception propagates unchanged.
        // The declared return type only lets callers write throw rethrow(e).
        throw (T) thrown;
    }
}
