/*
 * Hands out the app's model objects from one lazily created AppModelProvider. Named getters keep
 * one cached model per kind in a field and reuse it only while isSameSession accepts the requested
 * session id; otherwise they create and store a new one. obtain keeps a second, separate cache
 * keyed by strings of the form "TAG:...", picks the kind from the tag and replaces a model once
 * its session has expired. The key-based getters all delegate to obtain, and shutdown is static
 * and resets shared state rather than any cached model.
 */
package app.action;

import android.content.res.Resources;

import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import keyapi.callback.ValueFactory;

import java.util.HashMap;
import java.util.Map;
import util.AppSettings;
import app.action.WelcomeCallbacks;
import phone.PhoneModel;
import cardmodel.AccountController;
import cardmodel.DebitCardModel;
import model.RecoveryModel;

public abstract class ModelProvider {
    public EnableUserModel enableUserModel;
    public PhoneNumberModel phoneNumberModel;
    public CustomerVerificationModel sendPhoneModel;
    public RequestPushModel sendSmsModel;
    public SecondFactorModel secondFactorModel;
    public PhoneModel phoneModel;
    public SmsModel smsModel;
    public WelcomeCallbacks sessionModel;
    public ChangePinModel loginModel;
    public final ValueFactory resources;
    private static ModelProvider instance;

    /**
     * The app's provider, made on first use.
     */
    public static synchronized ModelProvider getInstance(Resources resources) {
        // The resources argument is used only on the first call; later calls return the same
        // instance whatever they pass. Synchronisation keeps concurrent first calls from creating
        // two providers.
        if (instance == null) {
            instance = new AppModelProvider(resources);
        }
        return instance;
    }

    public static void shutdown() {
        // Resets activation data through a newly created default API, resets the store, clears
        // subscriptions, then re-enables the reporting receiver against the app context.
        BaseModel.createDefaultApi().resetActivationData2(true);
        AppSettings.getStore().reset();
        SubscriptionCleaner.clear();
        LorvaViaReportingBroadcastReceiver.setEnabled(AppSettings.getInstance().getAppContext(), true);
    }

    public static boolean isFeatureEnabled() {
        return AppSettings.getStore().isEnabled();
    }

    public ModelProvider(Resources resources) {
        // createResourceStore is abstract and is called from this constructor, so a subclass
        // implementation runs before the subclass's own field initialisers and must not rely on
        // them.
        this.resources = createResourceStore(resources);
    }

    public abstract SmsModel createSmsModel(ModelProvider modelProvider, String sessionId);

    public abstract SecondFactorModel createSecondFactorModel(ModelProvider modelProvider, String sessionId);

    public abstract EnableUserModel createEnableUserModel(ModelProvider modelProvider, String sessionId);

    public abstract ValueFactory createResourceStore(Resources resources);

    public ValueFactory getResources() {
        return this.resources;
    }

    public WelcomeCallbacks getSessionModel(String sessionId) {
        WelcomeCallbacks model = (WelcomeCallbacks) getCachedModel(this.sessionModel, sessionId);
        if (model != null) {
            return model;
        }
        WelcomeCallbacks welcomeCallbacks = new WelcomeCallbacks(this, sessionId);
        this.sessionModel = welcomeCallbacks;
        return welcomeCallbacks;
    }

    /**
     * Returns the cached model only when it exists and isSameSession(sessionId) holds; null tells
     * the caller to create a new one.
     */
    private BaseModel getCachedModel(BaseModel baseModel, String sessionId) {
        return (baseModel == null || !baseModel.isSameSession(sessionId)) ? null : baseModel;
    }

    /**
     * Each single-slot getter keeps one model per kind, so alternating between two session ids
     * creates a new model on every switch. Unlike obtain, these getters are not synchronized.
     */
    public SmsModel getSmsModel(String sessionId) {
        SmsModel model = (SmsModel) getCachedModel(this.smsModel, sessionId);
        if (model != null) {
            return model;
        }
        // The SMS, enable-user and second-factor models come from abstract factory methods; the
        // other kinds are constructed directly here.
        SmsModel createSmsModel = createSmsModel(this, sessionId);
        this.smsModel = createSmsModel;
        return createSmsModel;
    }

    public PhoneNumberModel getPhoneNumberModel(String sessionId) {
        PhoneNumberModel model = (PhoneNumberModel) getCachedModel(this.phoneNumberModel, sessionId);
        if (model != null) {
            return model;
        }
        PhoneNumberModel newPhoneNumberModel = new PhoneNumberModel(this, sessionId);
        this.phoneNumberModel = newPhoneNumberModel;
        return newPhoneNumberModel;
    }

    public EnableUserModel getEnableUserModel(String sessionId) {
        EnableUserModel model = (EnableUserModel) getCachedModel(this.enableUserModel, sessionId);
        if (model != null) {
            return model;
        }
        EnableUserModel createEnableUserModel = createEnableUserModel(this, sessionId);
        this.enableUserModel = createEnableUserModel;
        return createEnableUserModel;
    }

    public RequestPushModel getSendSmsModel(String sessionId) {
        RequestPushModel model = (RequestPushModel) getCachedModel(this.sendSmsModel, sessionId);
        if (model != null) {
            return model;
        }
        RequestPushModel newSendSmsModel = new RequestPushModel(this, sessionId);
        this.sendSmsModel = newSendSmsModel;
        return newSendSmsModel;
    }

    public CustomerVerificationModel getSendPhoneModel(String sessionId) {
        CustomerVerificationModel model = (CustomerVerificationModel) getCachedModel(this.sendPhoneModel, sessionId);
        if (model != null) {
            return model;
        }
        CustomerVerificationModel newSendPhoneModel = new CustomerVerificationModel(this, sessionId);
        this.sendPhoneModel = newSendPhoneModel;
        return newSendPhoneModel;
    }

    public ChangePinModel getLoginModel(String sessionId) {
        ChangePinModel model = (ChangePinModel) getCachedModel(this.loginModel, sessionId);
        if (model != null) {
            return model;
        }
        ChangePinModel newLoginModel = new ChangePinModel(this, sessionId);
        this.loginModel = newLoginModel;
        return newLoginModel;
    }

    public PhoneModel getPhoneModel(String sessionId) {
        PhoneModel model = (PhoneModel) getCachedModel(this.phoneModel, sessionId);
        if (model != null) {
            return model;
        }
        PhoneModel newPhoneModel = new PhoneModel(this, sessionId);
        this.phoneModel = newPhoneModel;
        return newPhoneModel;
    }

    public SecondFactorModel getSecondFactorModel(String sessionId) {
        SecondFactorModel model = (SecondFactorModel) getCachedModel(this.secondFactorModel, sessionId);
        if (model != null) {
            return model;
        }
        SecondFactorModel createSecondFactorModel = createSecondFactorModel(this, sessionId);
        this.secondFactorModel = createSecondFactorModel;
        return createSecondFactorModel;
    }

    /**
     * getWelcomeModel and mapPosition both return the same cached model as getSessionModel.
     */
    public WelcomeCallbacks getWelcomeModel(String sessionId) {
        return getSessionModel(sessionId);
    }

    /**
     * Shares the slot with getSendSmsModel, so both names return the same instance for a session.
     */
    public RequestPushModel getRequestPushModel(String sessionId) {
        return getSendSmsModel(sessionId);
    }

    public WelcomeCallbacks mapPosition(String sessionId) {
        return getSessionModel(sessionId);
    }

    /**
     * Kept apart from the single-slot fields above: models stored here never enter those fields,
     * and the fields never enter this map.
     */
    private final Map<String, BaseModel> models = new HashMap<>();

    /**
     * The model of a key ("TAG:..."): the one made for the key before while its session lasts,
     * else a new one of the kind that the tag names.
     */
    @SuppressWarnings("unchecked")
    public synchronized <M extends BaseModel> M obtain(String key) {
        // The tag is the text before the first colon, or the whole key when there is no colon. For
        // example, "EU:abc" and "EU" both give "EU", and "A:b:c" gives "A". createModel receives
        // the tag and the full key as its session id, and an expired model is replaced under the
        // same key.
        BaseModel model = models.get(key);
        if (model == null || model.isSessionExpired()) {
            String tag = key.indexOf(':') >= 0 ? key.substring(0, key.indexOf(':')) : key;
            model = createModel(tag, key);
            models.put(key, model);
        }
        return (M) model;
    }

    /**
     * find, lookup, get, createCallback and getModel are aliases of obtain with the same caching.
     */
    public <M extends BaseModel> M find(String key) {
        return obtain(key);
    }

    public <M extends BaseModel> M lookup(String key) {
        return obtain(key);
    }

    public <M extends BaseModel> M get(String key) {
        return obtain(key);
    }

    public <M extends BaseModel> M createCallback(String key) {
        return obtain(key);
    }

    public <M extends BaseModel> M getModel(String key) {
        return obtain(key);
    }

    /**
     * The typed getters rely on the key's tag producing a model of the declared type; otherwise
     * the cast for the return type throws ClassCastException here.
     */
    public DebitCardModel getDebitCardModel(String key) {
        return obtain(key);
    }

    public AccountController getCardModel(String key) {
        return obtain(key);
    }

    public RecoveryModel getRecoveryModel(String key) {
        return obtain(key);
    }

    /**
     * A new model of the kind the tag names, for the session key.
     */
    public abstract BaseModel createModel(String tag, String sessionId);
}
