/*
 * Holds the session's A/B feature set as a shared singleton and answers on/off and value queries
 * about it. A set enters through onUserStorageInitialized (the user's cached copy) or through
 * saveIfChanged (a server reply that differs, which is also written back to the cache).
 * setFeatures indexes that set by id into m_byId, and isOn and homepageThreshold read it through
 * feature(), which also records each tag and its state in s_usedFeatures. Listeners wait on
 * m_loaded: once a set is known, or a load has failed, notifyListeners tells them and drops the
 * one-shot ones, and later registrations run at once.
 */
package utils;

import atws.shared.persistent.UserPersistentStorage;
import atws.app.R;
import control.AllowedFeatures;
import control.AppType;
import control.Control;
import melneno.WebDrivenCommand;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The A/B features of the session. The features arrive from the server as
 * {"features":[{"id":"TAG","state":1,"value":5}],"SSO":[]} (the shape FeatureRegistry.toJson makes),
 * are cached per user in UserPersistentStorage and read through the is...() accessors below.
 * A feature missing from the set takes the default of its AbFeature; a state other than 0 is on.
 */
public class FeaturesHelper extends ListenerRegistry<FeaturesHelper.Listener> {

    /**
     * The one helper that instance(), getInstance() and every static entry point act on.
     */
    private static final FeaturesHelper s_instance = new FeaturesHelper();

    /**
     * Features read by the app during the session, tag to state, for telemetry.
     */
    private static final Map<String, String> s_usedFeatures = new ConcurrentHashMap<>();

    /**
     * The raw set as last stored, or null when none is known; volatile so a set installed on one
     * thread is seen by readers on another. While it is null, getAbFeatures falls back to the
     * registry's default set.
     */
    private volatile JSONObject m_abFeatures;
    /**
     * Index of the current set, from feature id to its JSON object, rebuilt by setFeatures
     * whenever m_abFeatures changes; an id missing here makes isOn use the enum default.
     */
    private final Map<String, JSONObject> m_byId = new ConcurrentHashMap<>();
    /**
     * Set once a feature set is known, from the user cache or from the server.
     */
    private final AtomicBoolean m_loaded = new AtomicBoolean(false);

    public FeaturesHelper() {
        super("FeaturesHelper");
    }

    public static FeaturesHelper instance() {
        return s_instance;
    }

    /**
     * Returns the same object as instance().
     */
    public static FeaturesHelper getInstance() {
        return s_instance;
    }

    /**
     * The server-allowed features of the session, which sit beside the A/B ones.
     */
    public static AllowedFeatures features() {
        return Control.getInstance().allowedFeatures();
    }

    public static AllowedFeatures getFeatures() {
        return features();
    }

    /**
     * A listener of the feature set. Destroyed listeners are dropped on the next clean-up.
     */
    public interface Listener {
        void onNotify();

        boolean isDestroyed();
    }

    /**
     * A one-shot listener is removed once it has been told; others stay until removed.
     */
    public interface FeaturesListener extends Listener {
        void onFeaturesChanged();

        /**
         * Defaults to true, so a lambda cast to FeaturesListener, as runWhenLoaded and
         * runWhenReady make, runs once and is then removed.
         */
        default boolean isOneShot() {
            return true;
        }

        /**
         * Routes the registry's generic notification to onFeaturesChanged, so an implementer
         * writes only that one method.
         */
        @Override
        default void onNotify() {
            onFeaturesChanged();
        }

        @Override
        default boolean isDestroyed() {
            // A FeaturesListener that keeps this default is never dropped by the
            // destroyed-listener clean-up; one-shot removal still applies.
            return false;
        }
    }

    // ---------------------------------------------------------------- loading

    /**
     * Called when a user's storage is set up (or dropped): the user's cached features become the
     * current set and a fresh set is asked from the server.
     */
    public static void onUserStorageInitialized() {
        FeaturesHelper helper = instance();
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        // With no storage there is no user, so the cache read is skipped and the set counts as
        // absent.
        JSONObject cached = storage != null ? storage.getAbFeaturesCache() : null;
        // The set is replaced even with null, so a previous user's features are not carried into
        // this user's session.
        helper.setFeatures(cached);
        // Without a cached copy the helper counts as not loaded, so addFeaturesListener and
        // runWhenLoaded queue their work until the server answers or the load fails.
        helper.m_loaded.set(cached != null);
        if (cached != null) {
            helper.getLogger().log("AB features restored from the user cache", helper.isVerboseLogging());
            // Waiting listeners run on the cached set right away, and destroyed ones are cleaned
            // out in the same pass.
            helper.notifyListeners(true);
        }
        if (storage != null) {
            // The server is asked even when a cache was found, so a newer set can replace the
            // cached one.
            helper.requestFeatures();
        }
    }

    /**
     * Asks the server for the A/B features; the reply comes to FeaturesHelperCallback.
     */
    public void requestFeatures() {
        // The busy flag gates the request: a call made while it is set only logs and returns, so
        // overlapping calls lead to a single subscription.
        if (!loadingFlag().compareAndSet(false, true)) {
            getLogger().log("AB features request already in progress", isVerboseLogging());
            return;
        }
        getLogger().log("Requesting AB features", isVerboseLogging());
        // Subscribes a web-driven command under the AB_FEATURES name; its reply goes to a
        // FeaturesHelperCallback that is given this helper.
        Control.getInstance().subscribeCommand(new WebDrivenCommand(new FeaturesHelperCallback(this), "AB_FEATURES", "ab_features"));
    }

    /**
     * Stores the features when they differ from the current set. Returns true on a change.
     */
    public static boolean saveIfChanged(FeaturesHelper helper, JSONObject features) {
        // Marks the helper loaded before any check, so even a null or unchanged reply ends the
        // wait of later runWhenLoaded calls; no listener is told here.
        helper.m_loaded.set(true);
        JSONObject current = helper.m_abFeatures;
        // Sets are compared by their JSON text, so the same features in another key or array order
        // count as a change and are stored again. Example: a current {"features":[]} and an
        // incoming {"features":[]} give equal strings, so the method returns false with no storage
        // write.
        if (features == null || (current != null && current.toString().equals(features.toString()))) {
            return false;
        }
        // The new set is indexed first and then written to the user cache when a user storage
        // exists, so the next onUserStorageInitialized starts from it.
        helper.setFeatures(features);
        UserPersistentStorage storage = UserPersistentStorage.getInstance();
        if (storage != null) {
            storage.setAbFeaturesCache(features);
        }
        return true;
    }

    /**
     * The server gave no features: the current set (cached or default) stays and whoever waits
     * for the features is let go.
     */
    public static void onLoadFailed(FeaturesHelper helper, boolean verbose) {
        // Only logs which set remains; m_abFeatures itself is left as it was.
        helper.getLogger().log("AB features stay " + (helper.m_abFeatures != null ? "as cached" : "at their defaults"), verbose);
        helper.m_loaded.set(true);
        // Marks the helper loaded and notifies, so tasks queued by runWhenLoaded or runWhenReady
        // run on the set that stays.
        helper.notifyListeners(true);
    }

    /**
     * Replaces the current set and rebuilds the id index from its features array.
     */
    private void setFeatures(JSONObject features) {
        m_abFeatures = features;
        // The index is emptied first, so a null set, or one with no features array, leaves every
        // feature at its forced value or enum default.
        m_byId.clear();
        if (features == null) {
            return;
        }
        JSONArray array = features.optJSONArray("features");
        if (array == null) {
            return;
        }
        for (int i = 0; i < array.length(); i++) {
            // Entries that are not objects, or that lack an id, are skipped; when two entries
            // share an id the later one wins. Example:
            // [{"id":"CQE","state":0},{"id":"CQE","state":1}] indexes CQE with state 1.
            JSONObject feature = array.optJSONObject(i);
            String id = feature != null ? feature.optString("id", null) : null;
            if (id != null) {
                m_byId.put(id, feature);
            }
        }
    }

    /**
     * The registry's busy flag serves as the in-flight marker of requestFeatures; runWhenReady
     * reads it too.
     */
    public AtomicBoolean loadingFlag() {
        return getBusy();
    }

    public boolean isVerboseLogging() {
        // Verbose logging is on only when a config holder exists and asks for it; with no holder
        // the helper stays quiet.
        ConfigHolder holder = ConfigHolder.instance();
        return holder != null && holder.verboseLogging();
    }

    // ---------------------------------------------------------------- listeners

    /**
     * Tells every listener, then drops the one-shot ones (and, with cleanListeners, the
     * destroyed ones).
     */
    @Override
    public void notifyListeners(boolean cleanListeners) {
        // The parent pass runs with clean-up off, so destroyed listeners are removed only below
        // and only when cleanListeners is true.
        super.notifyListeners(false);
        // One-shot removal comes after everyone was told, so a one-shot listener hears exactly
        // this notification.
        removeOneShotListeners();
        if (cleanListeners) {
            removeInactiveListeners();
        }
    }

    /**
     * Drops the one-shot and destroyed listeners without telling them.
     */
    public void clearListeners() {
        removeOneShotListeners();
        removeInactiveListeners();
    }

    /**
     * Only FeaturesListener instances can be one-shot; plain Listener implementations always stay
     * here.
     */
    private void removeOneShotListeners() {
        for (Listener listener : listeners) {
            if (listener instanceof FeaturesListener && ((FeaturesListener) listener).isOneShot()) {
                listeners.remove(listener);
            }
        }
    }

    /**
     * Tells the listener at once when the features are known, and keeps it (unless one-shot)
     * for later changes.
     */
    public void addFeaturesListener(FeaturesListener listener) {
        // With a known set the listener hears it now, and a one-shot one is then not registered at
        // all, since it has nothing left to wait for. With no set yet it is registered and told by
        // the next notifyListeners.
        if (m_loaded.get()) {
            listener.onFeaturesChanged();
            if (!listener.isOneShot()) {
                addListener(listener);
            }
        } else {
            addListener(listener);
        }
    }

    /**
     * Runs the task now when the features are known, else once they are.
     */
    public void runWhenLoaded(Runnable task) {
        if (m_loaded.get()) {
            task.run();
        } else {
            // The cast turns the task into a one-shot FeaturesListener, so it runs once at the
            // next notification and is then removed.
            addListener((FeaturesListener) task::run);
        }
    }

    /**
     * Runs the task now unless a features request is in flight, else once its reply is in.
     */
    public void runWhenReady(Runnable task) {
        // Unlike runWhenLoaded this checks the request flag, not m_loaded: with no request in
        // flight the task runs at once on whatever set is current, defaults included.
        if (!loadingFlag().get()) {
            task.run();
        } else {
            addListener((FeaturesListener) task::run);
        }
    }

    // ---------------------------------------------------------------- values

    /**
     * The current feature set; the default set when none was loaded.
     */
    public JSONObject getAbFeatures() {
        JSONObject features = m_abFeatures;
        // With no stored set the registry's default set is returned instead.
        return features != null ? features : FeatureRegistry.toJson();
    }

    public String abFeatures() {
        JSONObject features = getAbFeatures();
        // Gives "{}" when getAbFeatures yields null as well.
        return features != null ? features.toString() : "{}";
    }

    public static Map<String, String> getUsedFeatures() {
        // A HashMap snapshot, so the caller can iterate or change it while lookups keep adding to
        // the shared map.
        return new HashMap<>(s_usedFeatures);
    }

    /**
     * Looks up one feature and records its use. A forced feature is recorded as "1" or "0" and
     * yields null, so callers never see server data for it; otherwise the tag is recorded with its
     * state, or as "default" when the set lacks it. Example: {"id":"FYI","state":2} records FYI as
     * "2".
     */
    private JSONObject feature(AbFeature feature) {
        Boolean forced = feature.forced();
        if (forced != null) {
            s_usedFeatures.put(feature.tag(), forced ? "1" : "0");
            return null;
        }
        JSONObject json = m_byId.get(feature.tag());
        s_usedFeatures.put(feature.tag(), json != null ? String.valueOf(json.optInt("state")) : "default");
        return json;
    }

    /**
     * Decides in order: the forced value, else the server state (any non-zero is on, a missing
     * state counts as 0), else the enum default. Example: no entry for CHARTS gives its default
     * true, while {"id":"CHARTS","state":0} gives false.
     */
    public boolean isOn(AbFeature abFeature) {
        Boolean forced = abFeature.forced();
        // Called even for a forced feature so that its use is still recorded.
        JSONObject json = feature(abFeature);
        if (forced != null) {
            return forced;
        }
        return json != null ? json.optInt("state", 0) != 0 : abFeature.defaultOn;
    }

    public boolean isTraderWorkstationLikeAppType() {
        // Depends only on the running app type, not on any A/B feature.
        return AppType.currentApp() == AppType.ATWS;
    }

    /**
     * Each accessor below is a one-line isOn of its feature. Several share one feature and so
     * always agree, such as isTradingEnabled and isTradingAllowed, or the three EVENT_CONTRACTS
     * readers.
     */
    public boolean useAlternateLabels() { return isOn(AbFeature.ALTERNATE_LABELS); }

    public boolean isLoginEnabled() { return isOn(AbFeature.LOGIN); }
    public boolean isLoginMessagesEnabled() { return isOn(AbFeature.LOGIN_MESSAGES); }
    public boolean preventLoginMessagesClose() { return isOn(AbFeature.PREVENT_LOGIN_MESSAGES_CLOSE); }
    public boolean isCqeEnabled() { return isOn(AbFeature.CQE); }
    public boolean isCqeSuspended() { return isOn(AbFeature.CQE_SUSPENDED); }
    public boolean isPromptEnabled() { return isOn(AbFeature.PROMPT); }
    public boolean isInfoEnabled() { return isOn(AbFeature.INFO); }
    public boolean isFyiEnabled() { return isOn(AbFeature.FYI); }
    public boolean isTradingEnabled() { return isOn(AbFeature.TRADING); }
    public boolean isTradingAllowed() { return isOn(AbFeature.TRADING); }
    public boolean isTradingRestrictionEnabled() { return isOn(AbFeature.TRADING_RESTRICTION); }
    public boolean isChartsAvailable() { return isOn(AbFeature.CHARTS); }
    public boolean isChartPeriodChangeEnabled() { return isOn(AbFeature.CHART_PERIOD_CHANGE); }
    public boolean isPositionChartEnabled() { return isOn(AbFeature.POSITION_CHART); }
    public boolean isTradingView2Enabled() { return isOn(AbFeature.TRADING_VIEW2); }
    public boolean isDecoupledDataEnabled() { return isOn(AbFeature.DECOUPLED_DATA); }
    /**
     * Reads the SWIPE_ACTIONS feature.
     */
    public boolean isEnabled() { return isOn(AbFeature.SWIPE_ACTIONS); }
    public boolean isSwipeToCloseAllowed() { return isOn(AbFeature.SWIPE_TO_CLOSE); }
    public boolean isCloseUnavailableAllowed() { return isOn(AbFeature.CLOSE_UNAVAILABLE); }
    public boolean isSecTypeFilterEnabled() { return isOn(AbFeature.SEC_TYPE_FILTER); }
    public boolean isExtendedEnabled() { return isOn(AbFeature.EXTENDED_MARKET_DATA); }
    public boolean isExtendedMarketDataEnabled() { return isOn(AbFeature.EXTENDED_MARKET_DATA); }
    public boolean extendedColumnsEnabled() { return isOn(AbFeature.EXTENDED_COLUMNS); }
    public boolean extraFieldEnabled() { return isOn(AbFeature.EXTRA_FIELD); }
    public boolean isPrimaryColumnsEnabled() { return isOn(AbFeature.PRIMARY_COLUMNS); }
    public boolean isSideColorsEnabled() { return isOn(AbFeature.SIDE_COLORS); }
    public boolean isSimplifiedQuotesEnabled() { return isOn(AbFeature.SIMPLIFIED_QUOTES); }
    public boolean isSimplifiedWatchlistEnabled() { return isOn(AbFeature.SIMPLIFIED_WATCHLISTS); }
    public boolean simplifiedWatchLists() { return isOn(AbFeature.SIMPLIFIED_WATCHLISTS); }
    public boolean isNewContractDetailsEnabled() { return isOn(AbFeature.NEW_CONTRACT_DETAILS); }
    public boolean isContractDetails4Allowed() { return isOn(AbFeature.CONTRACT_DETAILS4); }
    public boolean isContractDetails4Enforced() { return isOn(AbFeature.CONTRACT_DETAILS4_ENFORCED); }
    public boolean isLegacyUiRevertHidden() { return isOn(AbFeature.HIDE_LEGACY_UI_REVERT); }
    public boolean relatedTabEnabled() { return isOn(AbFeature.RELATED_TAB); }
    public boolean longPressConnectionsEnabled() { return isOn(AbFeature.LONG_PRESS_CONNECTIONS); }
    public boolean connectionsRestricted() { return isOn(AbFeature.CONNECTIONS_RESTRICTED); }
    public boolean isNewTradesEnabled() { return isOn(AbFeature.NEW_TRADES); }
    public boolean isOpenOrderEntryEnabled() { return isOn(AbFeature.OPEN_ORDER_ENTRY); }
    public boolean focusedOrderEntryByDefault() { return isOn(AbFeature.FOCUSED_ORDER_ENTRY); }
    public boolean isOrderEventFlowEnabled() { return isOn(AbFeature.ORDER_EVENT_FLOW); }
    public boolean isRestOrderUnlocked() { return isOn(AbFeature.REST_ORDER); }
    public boolean isRestApiSsoEnabled() { return isOn(AbFeature.REST_API_SSO); }
    public boolean isPositionSideCheckEnabled() { return isOn(AbFeature.POSITION_SIDE_CHECK); }
    public boolean isPositionSideCheckSupported() { return isOn(AbFeature.POSITION_SIDE_CHECK); }
    public boolean isComboAccountChooserEnabled() { return isOn(AbFeature.COMBO_ACCOUNT_CHOOSER); }
    public boolean comboWebAppEnabled() { return isOn(AbFeature.COMBO_WEBAPP); }
    public boolean isSwapEnabled() { return isOn(AbFeature.SWAP); }
    /**
     * Comes from AllowedFeatures, the server-allowed set, not from the A/B features, and records
     * no use.
     */
    public boolean isSwapSupported() { return AllowedFeatures.isSwapSupported(); }
    public boolean isSharePostTradeEnabled() { return isOn(AbFeature.SHARE_POST_TRADE); }
    public boolean isFirstTradeAlertsDisabled() { return isOn(AbFeature.DISABLE_FIRST_TRADE_ALERTS); }
    public boolean isTradePushEnabled() { return isOn(AbFeature.TRADE_PUSH); }
    public boolean isTradePushAdvertisingEnabled() { return isOn(AbFeature.TRADE_PUSH_ADVERTISING); }
    public boolean isDirectDebitEnabled() { return isOn(AbFeature.DIRECT_DEBIT); }
    public boolean isAllocationPageEnabled() { return isOn(AbFeature.ALLOCATION_PAGE); }
    public boolean isImpactAllocationPageEnabled() { return isOn(AbFeature.IMPACT_ALLOCATION_PAGE); }
    public boolean isExplore2Enabled() { return isOn(AbFeature.EXPLORE2); }
    public boolean isSelvetroEnabled() { return isOn(AbFeature.SELVETRO); }
    public boolean isRatingWizardEnabled() { return isOn(AbFeature.RATING_WIZARD); }
    public boolean customerEffortScoreEnabled() { return isOn(AbFeature.CUSTOMER_EFFORT_SCORE); }
    public boolean isOptionChainsEnabled() { return isOn(AbFeature.OPTION_CHAINS); }
    public boolean isOptionChainDisclaimerFaqEnabled() { return isOn(AbFeature.OPTION_CHAIN_DISCLAIMER_FAQ); }
    public boolean protectiveCollarEnabled() { return isOn(AbFeature.PROTECTIVE_COLLAR); }
    public boolean supportsProtectiveCollar() { return isOn(AbFeature.PROTECTIVE_COLLAR); }
    public boolean taxOptimizerEnabled() { return isOn(AbFeature.TAX_OPTIMIZER); }
    public boolean isTaxLotCloseTradeSupported() { return isOn(AbFeature.TAX_LOT_CLOSE_TRADE); }
    public boolean isSideBySideEnabled() { return isOn(AbFeature.SIDE_BY_SIDE); }
    public boolean isForecastEnabled() { return isOn(AbFeature.FORECAST); }
    public boolean isForecastV2Enabled() { return isOn(AbFeature.FORECAST_V2); }
    public boolean isForecastTraderEnabled() { return isOn(AbFeature.FORECAST_TRADER); }
    public boolean isEventTraderEnabled() { return isOn(AbFeature.EVENT_TRADER); }
    public boolean isEventTraderSupported() { return isOn(AbFeature.EVENT_TRADER); }
    public boolean isEventTraderSsoEnabled() { return isOn(AbFeature.EVENT_TRADER_SSO); }
    public boolean isEventTraderNativeEnabled() { return isOn(AbFeature.EVENT_TRADER_NATIVE); }
    public boolean hideNativeEventTraderActions() { return isOn(AbFeature.HIDE_NATIVE_EVENT_TRADER_ACTIONS); }
    public boolean isEventTradingEnabled() { return isOn(AbFeature.EVENT_TRADING); }
    public boolean inAppEventTrading() { return isOn(AbFeature.IN_APP_EVENT_TRADING); }
    public boolean isEventContractsEnabled() { return isOn(AbFeature.EVENT_CONTRACTS); }
    public boolean eventContractsEnabled() { return isOn(AbFeature.EVENT_CONTRACTS); }
    public boolean eventContracts() { return isOn(AbFeature.EVENT_CONTRACTS); }
    public boolean eventProductDetails() { return isOn(AbFeature.EVENT_PRODUCT_DETAILS); }
    public boolean isEventContractWebAppEnabled() { return isOn(AbFeature.EVENT_CONTRACT_WEBAPP); }
    public boolean isEventContractExchangesEnabled() { return isOn(AbFeature.EVENT_CONTRACT_EXCHANGES); }
    public boolean isEventContractCloseEnabled() { return isOn(AbFeature.EVENT_CONTRACT_CLOSE); }
    public boolean isEventContractCloseAllowed() { return isOn(AbFeature.EVENT_CONTRACT_CLOSE); }
    public boolean isPredictionMarketsEnabled() { return isOn(AbFeature.PREDICTION_MARKETS); }
    public boolean isPredictionMarketsMenu() { return isOn(AbFeature.PREDICTION_MARKETS_MENU); }
    public boolean isPredictionMarketsNavMenuEnabled() { return isOn(AbFeature.PREDICTION_MARKETS_MENU); }

    public boolean homepageDebug() { return isOn(AbFeature.HOMEPAGE_DEBUG); }

    public boolean hasHomepageThreshold() {
        // True when the set carries a HOMEPAGE_THRESHOLD entry, whatever its state; a forced flag
        // makes feature() return null, so this is then false.
        return feature(AbFeature.HOMEPAGE_THRESHOLD) != null;
    }

    /**
     * The "value" of the HOMEPAGE_THRESHOLD feature; null when it has none.
     */
    public Integer homepageThreshold() {
        // The state is not checked: an entry with state 0 and value 5 still gives 5.
        JSONObject json = feature(AbFeature.HOMEPAGE_THRESHOLD);
        if (json == null || !json.has("value") || json.isNull("value")) {
            return null;
        }
        try {
            // getInt also converts numeric strings, so "5" gives 5; a value that is not a number
            // throws, is logged and yields null.
            return json.getInt("value");
        } catch (JSONException e) {
            getLogger().warning("HOMEPAGE_THRESHOLD value is not a number: " + json);
            return null;
        }
    }

    /**
     * The A/B features the app reads, by the tag the server uses. Each can be forced on or off
     * through its simulation flag; a forced feature ignores the server.
     */
    public enum AbFeature {
        LOGIN(true),
        LOGIN_MESSAGES(true),
        PREVENT_LOGIN_MESSAGES_CLOSE(false),
        CQE(true),
        CQE_SUSPENDED(false),
        PROMPT(false),
        INFO(true),
        FYI(true),
        TRADING(true),
        TRADING_RESTRICTION(false),
        CHARTS(true),
        CHART_PERIOD_CHANGE(true),
        POSITION_CHART(false),
        TRADING_VIEW2(false),
        DECOUPLED_DATA(false),
        SWIPE_ACTIONS(true),
        SWIPE_TO_CLOSE(true),
        CLOSE_UNAVAILABLE(false),
        SEC_TYPE_FILTER(false),
        EXTENDED_MARKET_DATA(false),
        EXTENDED_COLUMNS(false),
        EXTRA_FIELD(false),
        PRIMARY_COLUMNS(false),
        SIDE_COLORS(false),
        SIMPLIFIED_QUOTES(false),
        SIMPLIFIED_WATCHLISTS(false),
        NEW_CONTRACT_DETAILS(false),
        CONTRACT_DETAILS4(false),
        CONTRACT_DETAILS4_ENFORCED(false),
        HIDE_LEGACY_UI_REVERT(false),
        RELATED_TAB(false),
        LONG_PRESS_CONNECTIONS(false),
        CONNECTIONS_RESTRICTED(false),
        NEW_TRADES(false),
        OPEN_ORDER_ENTRY(false),
        FOCUSED_ORDER_ENTRY(false),
        ORDER_EVENT_FLOW(false),
        REST_ORDER(false),
        REST_API_SSO(false),
        POSITION_SIDE_CHECK(false),
        COMBO_ACCOUNT_CHOOSER(false),
        COMBO_WEBAPP(false),
        SWAP(false),
        SHARE_POST_TRADE(false),
        DISABLE_FIRST_TRADE_ALERTS(false),
        TRADE_PUSH(false),
        TRADE_PUSH_ADVERTISING(false),
        DIRECT_DEBIT(false),
        ALLOCATION_PAGE(false),
        IMPACT_ALLOCATION_PAGE(false),
        EXPLORE2(false),
        SELVETRO(false),
        RATING_WIZARD(false),
        CUSTOMER_EFFORT_SCORE(false),
        OPTION_CHAINS(true),
        OPTION_CHAIN_DISCLAIMER_FAQ(false),
        PROTECTIVE_COLLAR(false),
        TAX_OPTIMIZER(false),
        TAX_LOT_CLOSE_TRADE(false),
        SIDE_BY_SIDE(false),
        FORECAST(false),
        FORECAST_V2(false),
        FORECAST_TRADER(false),
        EVENT_TRADER(false),
        EVENT_TRADER_SSO(false),
        EVENT_TRADER_NATIVE(false),
        HIDE_NATIVE_EVENT_TRADER_ACTIONS(false),
        EVENT_TRADING(false),
        IN_APP_EVENT_TRADING(false),
        EVENT_CONTRACTS(false),
        EVENT_PRODUCT_DETAILS(false),
        EVENT_CONTRACT_WEBAPP(false),
        EVENT_CONTRACT_EXCHANGES(false),
        EVENT_CONTRACT_CLOSE(false),
        PREDICTION_MARKETS(false),
        PREDICTION_MARKETS_MENU(false),
        ALTERNATE_LABELS(false),
        HOMEPAGE_DEBUG(false),
        HOMEPAGE_THRESHOLD(false);

        /**
         * Used by isOn only when there is neither a forced value nor a server entry.
         */
        private final boolean defaultOn;
        /**
         * One simulation flag per constant; its state is read as the forced value.
         */
        private final SimulationFlag forceFlag;

        AbFeature(boolean defaultOn) {
            this.defaultOn = defaultOn;
            // Built once per constant when the enum loads, named from the constant.
            this.forceFlag = new SimulationFlag("AB feature " + name());
        }

        /**
         * The server id is the constant's name, so renaming a constant changes which server entry
         * it reads.
         */
        public String tag() {
            return name();
        }

        /**
         * TRUE or FALSE when the feature is forced locally, null when the server decides.
         */
        public Boolean forced() {
            return forceFlag.state;
        }

        /**
         * The forced features, tag to forced value.
         */
        public static Map<String, Boolean> forcedFeaturesMap() {
            // A LinkedHashMap keeps enum declaration order; only forced features appear, and none
            // forced gives an empty map.
            Map<String, Boolean> map = new LinkedHashMap<>();
            for (AbFeature feature : values()) {
                Boolean forced = feature.forced();
                if (forced != null) {
                    map.put(feature.tag(), forced);
                }
            }
            return map;
        }
    }

    /**
     * Texts whose wording the A/B features choose.
     */
    public static final class ABStrings {
        private ABStrings() {
        }

        /**
         * The names of the forecast trading tool; useAlternateLabels() switches them to the
         * "event" wording.
         */
        public enum ForecastTraderLabels {
            /**
             * Each constant pairs the default wording with the alternate one; res is 0 for every
             * constant but the template.
             */
            FORECAST_TRADER_LABEL("ForecastTrader", "EventTrader", 0),
            FORECAST_LABEL("Forecast", "Event", 0),
            FORECASTS_LABEL("Forecasts", "Events", 0),
            FORECAST_CONTRACTS_LABEL("Forecast Contracts", "Event Contracts", 0),
            FORECAST_TRADER_NAV_MENU_LABEL("ForecastTrader", "EventTrader", 0),
            FORECAST_TRADER_NAV_MENU_DESCRIPTION("Trade forecast contracts", "Trade event contracts", 0),
            /**
             * The template has only a string resource and null labels, so get() gives null for it
             * and its text comes through getRes().
             */
            EVENT_AND_FORECAST_CONTRACTS_TEMPLATE(null, null, R.string.EVENT_AND_FORECAST_CONTRACTS_TEMPLATE);

            private final String label;
            private final String alternateLabel;
            private final int res;

            ForecastTraderLabels(String label, String alternateLabel, int res) {
                this.label = label;
                this.alternateLabel = alternateLabel;
                this.res = res;
            }

            public String get() {
                // Reads ALTERNATE_LABELS on every call, so labels follow the current feature set,
                // and each call records that feature's use.
                return FeaturesHelper.instance().useAlternateLabels() ? alternateLabel : label;
            }

            public int getRes() {
                return res;
            }
        }
    }
}
