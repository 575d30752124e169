/*
 * Keeps one user's settings in a PersistentKeyValueStore named after the login, and holds the
 * single current instance that init creates and reset drops. The constructor reads the stored text
 * of quote pages, bulletins, layouts, messages, intros, search filters, sections and chain
 * settings into in-memory holders, then fills defaults and runs one-time migrations; most other
 * methods read or write a single key. Quote pages are the shared, changing state: a save copies
 * the list, writes it and swaps the cached quotePages reference on the WorkerSubsystem thread, and
 * hands changed or removed pages to WatchlistToCcpStorageMgr. A timestamp under quotes_dirty
 * records local page changes not yet matched by the cloud. Many interface methods are aliases that
 * forward to another accessor of the same key.
 */
package atws.shared.persistent;

import android.content.Context;
import android.os.SystemClock;
import android.util.Pair;

import atws.activity.exercise.OptionFilter;
import atws.shared.activity.base.ChartTimeZoneType;
import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.CounterMgr;
import atws.shared.app.WorkerSubsystem;
import atws.shared.ccpcloud.WatchlistToCcpStorageMgr;
import atws.shared.ui.table.LayoutManager;
import atws.shared.ui.table.RowFilter;
import atws.shared.ui.tooltip.TooltipType;
import atws.shared.util.BaseUIUtil;

import app.bulletin.ReadBulletinsData;


import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import app.contracts.ComboContract;
import app.contracts.SecurityType;

import control.AllowedFeatures;
import control.AppType;
import control.Control;

import manageable.ManageableItemConfig;
import manageable.ManageableItemsBase;
import manageable.StorageDefaults;

import app.intro.IntroStorage;

import app.logging.StringUtils;

import lombok.SneakyThrows;

import storage.AvailabilityRecord;
import storage.Persistable;

import app.quote.QuotePersistentItem;

import app.intro.SortedIntroList;

import app.quotes2.QuotesPageTracker;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;
import java.util.function.BinaryOperator;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.json.JSONException;
import org.json.JSONObject;

import trades.TradeSortMethod;

import utils.CommonUtils2;
import utils.ConfigHolder;
import utils.DirtyTrackingList;
import utils.FeaturesHelper;

import watchlist.WatchlistStore;

import melneno.WebAppWidget;

public class UserPersistentStorage extends CloseAllPositionsStorage implements PersistentSettings, UserStorage {
    /**
     * The current user's storage, assigned by init and set to null by reset; every static accessor
     * below returns this field, so callers get null before the first init with a user name or
     * after a reset.
     */
    public static UserPersistentStorage instance;

    /**
     * The settings that move with the user from the paper to the live login: all but the state
     * that belongs to one session, account or device registration.
     */
    public static final Predicate<String> MIGRATION_FILTER = key -> !key.startsWith("PAPER_") && !key.startsWith("LAST_ACTIVE_")
        && !Arrays.asList("USER_ACCESS_RIGHTS_DATA", "AB_FEATURES_CACHE", "gcm_registration_id", "gcm_registration_version", "userstate",
        "ibbot_userstate", "has_option_permission", "permission_timestamp", "ORDER_LAST_USED_ALLOCATION", "WATCHLIST_LIST_RESPONSE_JSON")
        .contains(key);

    /**
     * Backing store for every key this class reads or writes; messageStore and chainSettings work
     * on the same store, and clearEntries empties it as a whole.
     */
    public final PersistentKeyValueStore store;
    /**
     * The in-memory quote pages (LocalWatchlist items). Saves replace this reference on the worker
     * thread instead of editing the list in place, so a caller still holding the old list keeps a
     * stable copy. Its dirty flag tells persistQuotePagesIfDirty that pages were added or removed.
     */
    public DirtyTrackingList quotePages = new DirtyTrackingList();
    /**
     * Maps a contract key to the QuotePersistentItem built for it by getQuotePersistentItem, so
     * repeated lookups of one key share one object; clearQuotePages empties it.
     */
    public final Map quotePageCache = new HashMap();
    /**
     * Security types selected for search, parsed from SEARCH_FILTER during construction;
     * setSearchFilterSelected edits this list and writes it back, so it must be loaded before that
     * call.
     */
    public List searchFilters;
    /**
     * Per contract id (conidex), whether order entry opens in the focused view; loaded from JSON
     * by initFocusedOrderEntry and written back as JSON by saveFocusedOrderEntry on every change.
     */
    public final Map focusedOrderEntry = new HashMap();

    /**
     * Last read bulletin state, rebuilt from LAST_READ_BULLETIN_ID at construction and replaced
     * together with the stored text in setReadBulletins.
     */
    public ReadBulletinsData bulletins;
    public final IntroStorage fyiIntro = new IntroStorage();
    public final CdSectionIdsStorage cdSections = new CdSectionIdsStorage();
    /**
     * Expansion state read from nav_expansions at construction; it is only filled when that key
     * holds text.
     */
    public final AvailabilityRecord availability = new AvailabilityRecord();
    /**
     * Given this instance while the constructor is still running, before any of the init steps
     * below have loaded data.
     */
    public final WatchlistStore watchlistStore;
    public final PersistentMessageStore messageStore;
    /**
     * Loaded from the preference store at construction; saveChainSettings writes through to the
     * same store.
     */
    public ChainSettingsStorage chainSettings = new ChainSettingsStorage();

    public static UserPersistentStorage getInstance() {
        return instance;
    }

    public static class NoUserPersistentStorageException extends Exception {
    }

    /**
     * Like getInstance but never returns null: with no current user it throws
     * NoUserPersistentStorageException, a checked exception passed on undeclared through
     * SneakyThrows. Because the signature does not declare it, callers cannot name that type in a
     * catch clause; catching Exception does work.
     */
    @SneakyThrows
    public static UserPersistentStorage requireInstance() {
        if (getInstance() != null) {
            return getInstance();
        }
        throw new NoUserPersistentStorageException();
    }

    /**
     * Keys of state this class manages itself, such as the initialized flag written by
     * setInitialized, the bulletin id read by initBulletins and the layouts text read by
     * initLayouts and written by saveLayouts.
     */
    public static Set reservedKeys = new HashSet(Arrays.asList("initialized",
            "BULLETINS", "LAST_READ_BULLETIN_ID",
            "TIME_ZONE",
            "LAST_ACTIVE_ACTIVITY",
            "layouts",
            "gcm_registration_id",
            "gcm_registration_version"
    ));

    /**
     * @see #init(String, Context)
     */
    public UserPersistentStorage(String userName, Context context) {
        // The store must exist first: the message store wraps it and each init step below reads
        // its keys from it.
        store = new PersistentKeyValueStore(storageName(userName), context);
        watchlistStore = new WatchlistStore(this);
        messageStore = new PersistentMessageStore(store);
        // Each init step parses one stored key into its in-memory holder; a missing or empty key
        // leaves the holder at its initial state.
        initQuotePages();
        initBulletins();
        CommonUtils2.logWithFlag("User persistent init!", true);
        initLayouts();
        initPersistentMessages();
        initNavExpansions();
        initFyiIntro();
        initSearchFilter();
        initCdSections();
        chainSettings.load(getPreferenceStore());
        migrateShowAllOrders();
        StorageDefaults.INSTANCE.ensureDefaults(this);
        // The chart time zone default and the banner state are set only when the auth store allows
        // the exchange time zone; otherwise CHART_TIME_ZONE_TYPE_ID stays as it was.
        if (Control.getInstance().getAuthStore().isChartExchangeTimeZoneAllowed()) {
            initChartTimeZone();
            initChartBannerUserState();
        }
        // initTooltips reads the initialized flag, so on a login that has not yet called
        // setInitialized (and has no cloud initialization) it marks the MFUND exchange tooltip as
        // already shown.
        initTooltips();
        initAllowScreenshots();
        initFocusedOrderEntry();
    }

    /**
     * Example: user name demo gives atws.app.persistance.storage.demo, so each login name gets its
     * own store.
     */
    public static String storageName(String userName) {
        return "atws.app.persistance.storage." + userName;
    }

    /**
     * Replaces the map with the JSON stored under OPEN_FOCUSED_ORDER_ENTRY_BY_DEFAULT, for example
     * {"123":true}. An absent or empty value leaves the map untouched. The map is cleared only
     * after Gson has parsed the text, so a parse failure is logged and the earlier entries stay.
     */
    public final void initFocusedOrderEntry() {
        try {
            String s = store.getString("OPEN_FOCUSED_ORDER_ENTRY_BY_DEFAULT");
            if (StringUtils.isEmpty(s)) {
                return;
            }
            Type type = TypeToken.getParameterized(Map.class, String.class, Boolean.class).getType();
            Map map = (Map) new Gson().fromJson(s, type);
            focusedOrderEntry.clear();
            focusedOrderEntry.putAll(map);
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("Failed", e);
        }
    }

    /**
     * isInitialized is false until setInitialized runs or the store was initialized from the
     * cloud, so the tooltip is marked shown only on such a first run; users already set up keep
     * their tooltip state.
     */
    public final void initTooltips() {
        if (!isInitialized()) {
            TooltipType.saveAsShown(TooltipType.MFUND_EXCHANGE_AD, this);
        }
    }

    @Override
    public String getChartTimeZoneTypeId() {
        return store.getString("CHART_TIME_ZONE_TYPE_ID");
    }

    @Override
    public void setChartTimeZoneTypeId(String id) {
        store.putString("CHART_TIME_ZONE_TYPE_ID", id);
    }

    /**
     * Chooses a default only while no id is stored, so a user's choice or an earlier default is
     * never overwritten. A new user of a non-impact app gets EXCHANGE; an upgraded user, or any
     * user of the impact app, gets LOCAL.
     */
    public final void initChartTimeZone() {

        if (getChartTimeZoneTypeId() != null) {
            return;
        }

        ChartTimeZoneType defaultChartTimeZone;
        BaseTwsPlatform.UpgradeState userState = BaseTwsPlatform.getUpgradeState();

        if (userState == BaseTwsPlatform.UpgradeState.NEW_USER &&
                !AppType.impact()) {
            defaultChartTimeZone = ChartTimeZoneType.EXCHANGE;
        } else {
            defaultChartTimeZone = ChartTimeZoneType.LOCAL;
        }
        setChartTimeZoneTypeId(defaultChartTimeZone.getId());
    }

    /**
     * The stored text is passed to AvailabilityRecord.deserialize only when it is non-empty.
     */
    public final void initNavExpansions() {
        String storedData = store.getString("nav_expansions");
        if (StringUtils.isNotEmpty(storedData)) {
            availability.deserialize(storedData);
        }
    }

    /**
     * Clears the list first so a repeated call does not append a second set of pages to the first.
     */
    public final void initQuotePages() {
        quotePages.clear();
        String content = store.getString("quotes");
        CommonUtils2.logDebug("UserPersistentStorage.initQuotePages() content=" + content);
        if (!StringUtils.isEmpty(content)) {
            List items = LocalWatchlist.parse(content);
            CommonUtils2.logWithFlag("UserPersistentStorage.initQuotePages:pages=" + items, true);
            // Pages beyond QuotesPageTracker.maxPages are dropped from the end: with a limit of 10
            // and 12 stored pages, pages 0 to 9 remain.
            if (items != null && items.size() > QuotesPageTracker.maxPages) {
                items = items.subList(0, QuotesPageTracker.maxPages);
            }
            quotePages.addAll(items);
            // The list now matches storage, so it is marked clean and persistQuotePagesIfDirty
            // will not rewrite it until something changes.
            quotePages.clearDirty();
        } else {
            CommonUtils2.logWithFlag("UserPersistentStorage.initQuotePages:no pages", true);
        }
    }

    /**
     * getSearchFilterString supplies all security types when nothing is stored, so a user with no
     * saved filter starts with every type selected.
     */
    public final void initSearchFilter() {

        String content = getSearchFilterString();
        CommonUtils2.logDebug("UserPersistentStorage.initSearchFilter() content=" + content);

        searchFilters = SecurityType.parseTypes(content);
    }

    public final void initPersistentMessages() {
        messageStore.load();
    }

    /**
     * Reads FYI_INTRO_STORAGE_ID_2, the key saveFyiIntro writes; an empty value leaves fyiIntro as
     * constructed.
     */
    public final void initFyiIntro() {
        String content = store.getString("FYI_INTRO_STORAGE_ID_2");
        CommonUtils2.logDebug("UserPersistentStorage.initFYIIntro() content=" + content);
        if (!StringUtils.isEmpty(content)) {
            fyiIntro.deserialize(content);
        }
    }

    /**
     * Restores cdSections from ORDERED_CD_SECTIONS, the text saveCdSections writes on the worker
     * thread.
     */
    public final void initCdSections() {
        String content = store.getString("ORDERED_CD_SECTIONS");
        if (!StringUtils.isEmpty(content)) {
            cdSections.deserialize(content);
        }
    }

    /**
     * bulletins is never left null by this step; the stored id is passed to ReadBulletinsData as
     * it was read.
     */
    public final void initBulletins() {
        String bulletinId = store.getString("LAST_READ_BULLETIN_ID");
        bulletins = new ReadBulletinsData(bulletinId);
    }

    /**
     * LayoutManager.clearLayoutsIfInstalled runs before the load, so with an empty layouts key
     * nothing is loaded on top of what the clear left.
     */
    public void initLayouts() {
        LayoutManager.clearLayoutsIfInstalled();
        String content = store.getString("layouts");
        if (!StringUtils.isEmpty(content)) {
            LayoutManager.loadLayouts(content);
        }
    }

    /**
     * Reset Singleton storage instance
     */
    public static void reset() {
        // The outgoing instance gets ALERTS_FILTERS set to null before the reference is dropped,
        // so that user's next login starts with no alert filters. The CounterMgr cache is cleared
        // too, and instance becomes null even if it already was.
        CommonUtils2.logWithFlag("User persistent storage reset! " + instance, true);
        if (instance != null) {
            instance.setAlertsFilters(null);
        }
        CounterMgr.clearCache();
        instance = null;
    }

    /**
     * Copies the user time zone to the shared settings and converts legacy web section lists.
     */
    public static void migrateSettings() {
        // The shared time zone is filled from this user's TIME_ZONE only while the shared one is
        // empty, so a value already there wins.
        PersistentStorage sharedSettings = SharedPersistentStorage.getInstance();
        if (StringUtils.isEmpty(sharedSettings.getTimeZone()) && instance != null) {
            sharedSettings.saveTimeZone(instance.store.getString("TIME_ZONE"));
        }
        UserPersistentStorage storage = instance;
        if (storage != null) {
            // Legacy web section keys are CD4_WEB_SECTIONS followed directly by the list name; the
            // newer CD4_WEB_2_SECTIONS_ keys do not start with that text, so converted values are
            // not picked up again.
            List legacyKeys = (List) storage.store.keys().stream()
                    .filter(key -> isLegacyWebSectionsKey(key))
                    .collect(Collectors.toList());
            if (legacyKeys.isEmpty()) {
                return;
            }
            // Each legacy key is turned back into its list name, for example CD4_WEB_SECTIONSSTK
            // gives STK, which is then converted.
            legacyKeys.stream()
                    .map(key -> stripWebSectionsPrefix((String) key))
                    .forEach(listName -> migrateWebSections(storage, (String) listName));
        }
    }

    public static boolean isLegacyWebSectionsKey(String key) {
        return key.startsWith("CD4_WEB_SECTIONS");
    }

    /**
     * replace removes every occurrence of the text, not only the leading one; for keys built as
     * prefix plus list name the result is the list name.
     */
    public static String stripWebSectionsPrefix(String key) {
        return key.replace("CD4_WEB_SECTIONS", "");
    }

    /**
     * Formats one entry of the new section list: with selected sections [a, c], id a gives a:1 and
     * id b gives b:0.
     */
    public static String webSectionFlag(List selectedSections, String sectionId) {
        return new StringBuilder().append(sectionId).append(":").append(selectedSections.contains(sectionId) ? "1" : "0").toString();
    }

    /**
     * Converts a legacy comma list of selected section ids into the new form, which lists every
     * tag of the widget with 1 or 0. Example: legacy text a,c and tags [a, b, c] store a:1,b:0,c:1
     * under CD4_WEB_2_SECTIONS_ plus the list name, in tag order.
     */
    public static void migrateWebSections(UserPersistentStorage storage, String listName) {
        String legacySections = storage.getLegacyWebSections(listName);
        Collection sectionIds = WebAppWidget.getTags(listName);
        if (legacySections != null && sectionIds != null) {
            List selectedSections = Arrays.asList(legacySections.split(","));
            storage.setWebSections(listName, (String) sectionIds.stream()
                    .map(sectionId -> webSectionFlag(selectedSections, (String) sectionId))
                    .collect(Collectors.joining(",")));
            // The legacy key goes away only after the new value is written, and only when both the
            // legacy text and the tags exist; otherwise it stays and the next migrateSettings call
            // tries again.
            storage.removeKey("CD4_WEB_SECTIONS" + listName);
        }
    }

    /**
     * Joins the serialize output of each item, with the separator only between items: items x and
     * y with ; give x;y, and an empty list gives an empty string. Every item must be a Persistable
     * or the cast fails.
     */
    public static String joinKeys(List items, String separator) {
        StringBuilder builder = new StringBuilder();
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            if (builder.length() > 0) {
                builder.append(separator);
            }
            builder.append(((Persistable) iterator.next()).serialize());
        }
        return builder.toString();
    }

    @Override
    public void setSimplifiedOrderEntryMode(boolean value) {
        store.putBoolean("SIMPLIFIED_ORDER_ENTRY_MODE", value);
    }

    @Override
    public boolean isSimplifiedOrderEntryMode() {
        return store.getBoolean("SIMPLIFIED_ORDER_ENTRY_MODE", false);
    }

    @Override
    public void setLastFyiResetTime(long timeMillis) {
        store.putLong("LAST_FYI_RESET_TIME", timeMillis);
    }

    @Override
    public long getLastFyiResetTime() {
        return store.getLong("LAST_FYI_RESET_TIME", 0L);
    }

    @Override
    public void setQuoteDetailsShowPnlPercent(boolean val) {
        store.putBoolean("QUOTE_DETAILS_SHOW_PNL_PERC", val);
    }

    @Override
    public boolean isQuoteDetailsShowPnlPercent() {
        return store.getFlag("QUOTE_DETAILS_SHOW_PNL_PERC");
    }

    @Override
    public String getQuoteDetailsTabs() {
        return store.getString("QUOTE_DETAILS_TABS");
    }

    @Override
    public void setQuoteDetailsTabs(String quoteDetailsTabs) {
        store.putString("QUOTE_DETAILS_TABS", quoteDetailsTabs);
    }

    @Override
    public String getScannerFilters(String s) {
        return store.getString("SCANNER_FILTERS" + s);
    }

    @Override
    public void setScannerFilters(String scanCode, String stateStr) {
        store.putString("SCANNER_FILTERS" + scanCode, stateStr);
    }

    @Override
    public PersistentKeyValueStore getPreferenceStore() {
        return store;
    }

    /**
     * The CQE timestamps default to -1 when never written, so callers can tell "never" from any
     * real time.
     */
    @Override
    public void setLastShownCqeLoginMessages(long ts) {
        store.putLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", ts);
    }

    @Override
    public void setLastShownToastPendingTasks(long ts) {
        store.putLong("LAST_SHOWN_TOAST_PENDING_TASKS", ts);
    }

    @Override
    public long getLastSuccessCqePortalPendingTasks() {
        return store.getLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", -1L);
    }

    @Override
    public void setLastSuccessCqePortalPendingTasks(long ts) {
        store.putLong("LAST_SUCCESS_CQE_PORTAL_PENDING_TASKS", ts);
    }

    @Override
    public long getLastShownCqeLoginMessages() {
        return store.getLong("LAST_SHOWN_CQE_LOGIN_MESSAGES", -1L);
    }

    @Override
    public long getLastShownToastPendingTasks() {
        return store.getLong("LAST_SHOWN_TOAST_PENDING_TASKS", -1L);
    }

    @Override
    public String getEmail() {
        return store.getStringOr("EMAIL", null);
    }

    @Override
    public void setEmail(String val) {
        store.putString("EMAIL", val);
    }

    /**
     * Turns the stored class name back into a Class. No stored name gives null; a name that no
     * longer resolves is logged and also gives null, so callers take the same fallback in both
     * cases.
     */
    @Override
    public Class getLastActiveFragment() {
        String className = store.getString("LAST_ACTIVE_FRAGMENT");
        try {
            return !StringUtils.isEmpty(className) ? Class.forName(className) : null;
        } catch (ClassNotFoundException e) {
            CommonUtils2.logError("last fragment class not matched existing class name!" + className);
            return null;
        }
    }

    /**
     * Stores the fully qualified name, the form Class.forName reads back; clazz must not be null.
     */
    @Override
    public void setLastActiveFragment(Class clazz) {
        store.putString("LAST_ACTIVE_FRAGMENT", clazz.getName());
    }

    /**
     * Same lookup as getLastActiveFragment, for LAST_ACTIVE_ACTIVITY.
     */
    @Override
    public Class getLastActiveActivity() {
        String className = store.getString("LAST_ACTIVE_ACTIVITY");
        try {
            return !StringUtils.isEmpty(className) ? Class.forName(className) : null;
        } catch (ClassNotFoundException e) {
            CommonUtils2.logError("last activity class not matched existing class name!" + className);
            return null;
        }
    }

    @Override
    public void setLastActiveActivity(Class clazz) {
        store.putString("LAST_ACTIVE_ACTIVITY", clazz.getName());
    }

    @Override
    public void setInitialized() {
        store.putBoolean("initialized", true);
    }

    /**
     * True when this device wrote the initialized flag or the settings were initialized from the
     * cloud, so a cloud restore also counts as set up.
     */
    @Override
    public boolean isInitialized() {
        return store.getFlag("initialized") || isInitializedFromCloud();
    }

    public boolean isInitializedFromCloud() {
        return store.getFlag("INITIALIZED_FROM_CLOUD");
    }

    @Override
    public DirtyTrackingList getQuotePages() {
        return quotePages;
    }

    /**
     * Always a full save with saveOnUpgrade false; see saveQuotePages for the copy, worker write
     * and cloud calls.
     */
    @Override
    public void persistQuotePages(List items, Runnable onSave) {
        saveQuotePages(items, false, onSave);
    }

    @Override
    public float getChartZoom() {
        // default zoom in chart
        return store.getFloat("CHART_ZOOM", 1.0f);
    }

    @Override
    public void setChartZoom(float zoom) {
        store.putFloat("CHART_ZOOM", zoom);
    }

    @Override
    public boolean isDisplayCashRows() {
        return store.getBoolean("display_cash_rows", true);
    }

    @Override
    public void setDisplayCashRows(boolean value) {
        store.putBoolean("display_cash_rows", value);
    }

    /**
     * Whether the trades list shows its trades under a header per account.
     */
    public boolean isGroupTradesByAccount() {
        return store.getBoolean("group_trades_by_account", false);
    }

    public void setGroupTradesByAccount(boolean value) {
        store.putBoolean("group_trades_by_account", value);
    }

    /**
     * Whether the partial fills of one order are shown as one grouped trade.
     */
    public boolean isGroupTradesById() {
        return store.getBoolean("group_trades_by_id", true);
    }

    public void setGroupTradesById(boolean value) {
        store.putBoolean("group_trades_by_id", value);
    }

    @Override
    public int getQuotePageIndex() {
        return store.readInt("quote_page_index");
    }

    @Override
    public void setQuotePageIndex(int page) {
        store.putInt("quote_page_index", page);
    }

    @Override
    public void setRecurringInvestment(boolean value) {
        store.putBoolean("RECURRING_INVESTMENT", value);
    }

    @Override
    public boolean isRecurringInvestment() {
        return store.getBoolean("RECURRING_INVESTMENT", false);
    }

    @Override
    public boolean isRecurringTransactions() {
        return store.getBoolean("RECURRING_TRANSACTIONS", false);
    }

    @Override
    public void setShowCancelledOrders(boolean showCancelledOrders) {
        store.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", showCancelledOrders);
    }

    @Override
    public boolean isShowCancelledOrders() {
        return store.getBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", true);
    }

    @Override
    public boolean isShowFilledOrders() {
        return store.getBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", true);
    }

    @Override
    public void setShowFilledOrders(boolean showFilledOrders) {
        store.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", showFilledOrders);
    }

    @Override
    public void setRecurringTransactions(boolean value) {
        store.putBoolean("RECURRING_TRANSACTIONS", value);
    }

    /**
     * One key per trigger id; a group never stored counts as expanded.
     */
    @Override
    public void setDefaultEditorGroupExpanded(String triggerId, boolean defVal) {
        store.putBoolean("IS_DEFAULT_EDITOR_GROUP_EXPANDED_PREFIX_" + triggerId, defVal);
    }

    @Override
    public boolean isDefaultEditorGroupExpanded(String triggerId) {
        return store.getBoolean("IS_DEFAULT_EDITOR_GROUP_EXPANDED_PREFIX_" + triggerId, true);
    }

    /**
     * permission_timestamp is excluded by MIGRATION_FILTER, so it is not carried from the paper to
     * the live login.
     */
    @Override
    public void setPermissionTimestamp(String val) {
        store.putString("permission_timestamp", val);
    }

    @Override
    public String getPermissionTimestamp() {
        return store.getString("permission_timestamp");
    }

    @Override
    public void setShownHomePage(boolean value) {
        store.putBoolean("SHOWN_HOME_PAGE", value);
    }

    @Override
    public boolean isShownHomePage() {
        return store.getBoolean("SHOWN_HOME_PAGE", false);
    }

    public void setAllowScreenshots(boolean value) {
        store.putBoolean("ALLOW_SCREENSHOTS", value);
    }

    public boolean isAllowScreenshots() {
        return store.getBoolean("ALLOW_SCREENSHOTS", true);
    }

    @Override
    public boolean isShownImpactWatchlistNotification() {
        return store.getBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", true);
    }

    @Override
    public void setShownImpactWatchlistNotification(boolean value) {
        store.putBoolean("SHOWN_IMPACT_WATCHLIST_NOTIFICATION", value);
    }

    @Override
    public void setTradeActionsExpanded(boolean isExpanded) {
        store.putBoolean("TRADE_ACTIONS_EXPANDED", isExpanded);
    }

    @Override
    public boolean isTradeActionsExpanded() {
        return store.getBoolean("TRADE_ACTIONS_EXPANDED", true);
    }

    @Override
    public void setBottomMenuHintCounter(int hint) {
        store.putInt("BOTTOM_MENU_HINT_COUNTER", hint);
    }

    @Override
    public int getBottomMenuHintCounter() {
        return store.getInt("BOTTOM_MENU_HINT_COUNTER", 0);
    }

    @Override
    public void setBottomMenuEdited(boolean edit) {
        store.putBoolean("BOTTOM_MENU_EDITED", edit);
    }

    @Override
    public boolean isBottomMenuEdited() {
        return store.getBoolean("BOTTOM_MENU_EDITED", false);
    }

    @Override
    public void setBottomMenuHasTransactions(boolean has) {
        store.putBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", has);
    }

    @Override
    public boolean isBottomMenuHasTransactions() {
        return store.getBoolean("BOTTOM_MENU_HAS_TRANSACTIONS", false);
    }

    /**
     * Whether local quote pages were marked as changed; with {@code costly} the mark must also be expired.
     */
    @Override
    public boolean isQuotesDirty(boolean costly) {
        final long lastDirtyTs = store.getLong("quotes_dirty", -1L);
        // No mark, or a timestamp of zero or less, means clean for both kinds of caller.
        if (lastDirtyTs <= 0)
            return false;

        final boolean dirtyExpired = isDirtyExpired(lastDirtyTs);

        // Example: marked at elapsed time 100000 ms and read at 130000 ms, the mark is 30000 ms
        // old; a caller passing costly false gets true, one passing costly true gets false until
        // 160000 ms.
        return !costly || dirtyExpired;
    }

    /**
     * An empty or null key never counts as present, so removeKey does nothing for it.
     */
    public boolean hasKey(String key) {
        return StringUtils.isNotEmpty(key) && store.contains(key);
    }

    public void removeKey(String key) {
        if (hasKey(key)) {
            store.remove(key);
        }
    }

    /**
     * True for an empty list, so saving no pages clears the dirty mark.
     */
    public final boolean allPagesSynced(List pages) {
        for (LocalWatchlist page : (List<LocalWatchlist>) pages) {
            if (!page.isSyncedWithCloud()) {
                return false;
            }
        }
        return true;
    }

    /**
     * A dirty mark older than one minute, or from before a clock reset, counts as expired.
     */
    public final boolean isDirtyExpired(long lastDirtyTs) {
        // elapsedRealtime counts from boot. Example: marked at 5000 ms, then read at 2000 ms after
        // a restart, the difference is -3000 and counts as expired; so does any difference of
        // 60000 ms or more.
        long diffMs = SystemClock.elapsedRealtime() - lastDirtyTs;

        return diffMs < 0 || diffMs >= 60000L;
    }

    /**
     * Runs on the worker just before the new page text is stored, so the store still holds the
     * previous text. All pages synced clears the mark; with no mark yet, one is set only if the
     * text to write differs from the stored text; with a mark present it is refreshed to now, so
     * the one-minute expiry counts from the latest change.
     */
    public final void updateQuotesDirty(String oldQuotesStr, List pages) {
        if (allPagesSynced(pages)) {
            clearQuotesDirty();
        } else if (!isQuotesDirty(false)) {
            final String currentQuotesStr = store.getString("quotes");
            if (!StringUtils.equals(oldQuotesStr, currentQuotesStr)) {
                markQuotesDirty();
            }
        } else {
            markQuotesDirty();
        }
    }

    public void clearQuotesDirty() {
        store.remove("quotes_dirty");
    }

    public void markQuotesDirty() {
        // Uses elapsedRealtime, the clock isDirtyExpired compares against; the two must stay on
        // the same clock for the age to mean anything.
        store.putLong("quotes_dirty", SystemClock.elapsedRealtime());
    }

    @Override
    public void setAlertsSortType(String sortType) {
        store.putString("ALERTS_SORT_TYPE", sortType);
    }

    @Override
    public String getAlertsSortType() {
        return store.getStringOr("ALERTS_SORT_TYPE", null);
    }

    @Override
    public void setAlertsFilters(String filters) {
        store.putString("ALERTS_FILTERS", filters);
    }

    @Override
    public String getAlertsFilters() {
        return store.getStringOr("ALERTS_FILTERS", null);
    }

    @Override
    public void muteWebMessages() {
        // Wall-clock milliseconds, read back by getWebMessageMuteTime.
        store.putLong("WEB_MSG_MUTE_TIME", System.currentTimeMillis());
    }

    @Override
    public Long getWebMessageMuteTime() {
        // Null means never muted; any stored time is returned boxed.
        if (store.hasValue("WEB_MSG_MUTE_TIME")) {
            return new Long(store.readLong("WEB_MSG_MUTE_TIME"));
        }
        return null;
    }

    @Override
    public void setPrivacyModeSnackbarMuted(boolean skipPrivacyModeSnackbar) {
        store.putBoolean("PRIVACY_MODE_SNACKBAR_MUTED", skipPrivacyModeSnackbar);
    }

    @Override
    public boolean isPrivacyModeSnackbarMuted() {
        return store.getBoolean("PRIVACY_MODE_SNACKBAR_MUTED", false);
    }

    @Override
    public void setScannerMessageSeen(boolean value) {
        store.putBoolean("SCANNER_MSG_SEEN", value);
    }

    @Override
    public void setPinnedCdSections(LinkedHashSet cdPinnedIds) {
        cdSections.setPinnedIds(cdPinnedIds);
    }

    @Override
    public void clearPersistentMessages() {
        messageStore.clearAll();
    }

    @Override
    public boolean isNewUser() {
        // Defaults to true, so a user counts as new until clearNewUserState writes false; init
        // forces simplified order entry on each start while this stays true.
        return store.getBoolean("userstate", true);
    }

    @Override
    public void clearNewUserState() {
        store.putBoolean("userstate", false);
    }

    @Override
    public void setChartExchangeTimeZoneSetByUser(boolean isChartExchangeTimeZoneSettingSetByUser) {
        store.putBoolean("IS_CHART_EXCHANGE_TIME_ZONE_SETTING_SET_BY_USER", isChartExchangeTimeZoneSettingSetByUser);
    }

    @Override
    public boolean isChartExchangeTimeZoneSetByUser() {
        return store.getBoolean("IS_CHART_EXCHANGE_TIME_ZONE_SETTING_SET_BY_USER", false);
    }

    @Override
    public void setWasExistingUserBeforeChartBanner(boolean is) {
        store.putBoolean("WAS_EXISTING_USER_BEFORE_CHART_EXCHANGE_TIME_ZONE_BANNER_ADDED", is);
    }

    @Override
    public boolean wasExistingUserBeforeChartBanner() {
        // Defaults to true; initChartBannerUserState writes false only for a new user, so everyone
        // else counts as having existed before the banner.
        return store.getBoolean("WAS_EXISTING_USER_BEFORE_CHART_EXCHANGE_TIME_ZONE_BANNER_ADDED", true);
    }

    @Override
    public boolean isDoNotShowChartExchangeTimeZoneBanner() {
        return store.getBoolean("DO_NOT_SHOW_CHART_EXCHANGE_TIME_ZONE_BANNER_UNTIL_NEXT_LOGIN", false);
    }

    @Override
    public void setDoNotShowChartExchangeTimeZoneBanner(boolean doNot) {
        store.putBoolean("DO_NOT_SHOW_CHART_EXCHANGE_TIME_ZONE_BANNER_UNTIL_NEXT_LOGIN", doNot);
    }

    @Override
    public long getFirstTimeUserSeenChartBanner() {
        return store.getLong("FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS", -1L);
    }

    @Override
    public void setFirstTimeUserSeenChartBanner(long time) {
        store.putLong("FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS", time);
    }

    @Override
    public void clearFirstTimeUserSeenChartBanner() {
        store.remove("FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS");
    }

    @Override
    public boolean isChartExchangeTimeZoneBannerDismissedByUser() {
        return store.getBoolean("IS_CHART_EXCHANGE_TIME_ZONE_BANNER_DISMISSED_BY_USER", false);
    }

    @Override
    public void setChartExchangeTimeZoneBannerDismissedByUser(boolean value) {
        store.putBoolean("IS_CHART_EXCHANGE_TIME_ZONE_BANNER_DISMISSED_BY_USER", value);
    }

    @Override
    public LinkedHashSet getPinnedCdSections() {
        return cdSections.getPinnedIds();
    }

    @Override
    public void setHiddenCdSections(LinkedHashSet hiddenCdSectionIds) {
        cdSections.setHiddenIds(hiddenCdSectionIds);
    }

    @Override
    public LinkedHashSet getHiddenCdSections() {
        return cdSections.getHiddenIds();
    }

    @Override
    public Map getCdSectionStates() {
        return cdSections.getSectionStates();
    }

    /**
     * Unlike the pinned and hidden setters, this also schedules saveCdSections, so section states
     * reach storage without a separate save call.
     */
    @Override
    public void setCdSectionStates(Map sectionStates) {
        cdSections.setSectionStates(sectionStates);
        saveCdSections();
    }

    /**
     * An empty user name resets instead of creating storage. A second init with a name replaces
     * the instance after only logging, so the earlier object is no longer returned by the static
     * accessors.
     */
    public static void init(String userName, Context context) {
        if (StringUtils.isNotEmpty(userName)) {
            if (getInstance() != null) {
                CommonUtils2.logError("User persistent storage is already initialized!");
            }
            instance = new UserPersistentStorage(userName, context);
            CommonUtils2.logWithFlag("SharedPersistentStorage.init(): " + instance, true);
        } else {
            reset();
        }

        // Runs for both branches; with no instance it copies nothing and converts nothing.
        migrateSettings();

        // settings is the same object as the instance. The new-user branch forces
        // SIMPLIFIED_ORDER_ENTRY_MODE to true on each init until clearNewUserState marks the user
        // as known.
        PersistentSettings settings = getSettings();
        if (UserPersistentStorage.getInstance() != null) {
            if (UserPersistentStorage.getInstance().isNewUser()) {
                if (ConfigHolder.instance().verboseLogging()) {
                    CommonUtils2.logWithFlag("UserPersistentStorage.init: new user, forced \"Order Entry Simplified view to ON\"", true);
                }
                UserPersistentStorage.getInstance().setSimplifiedOrderEntryMode(true);
            } else if (ConfigHolder.instance().verboseLogging()) {
                CommonUtils2.logWithFlag(String.format("UserPersistentStorage.init: \"%s\"",
                        settings.isSimplifiedOrderEntryMode() ? "Order Entry Simplified view" : "Order Entry Complex View"), true);
            }
        }
        // Called for both branches, after the instance is settled and migrated.
        FeaturesHelper.onUserStorageInitialized();
    }

    /**
     * A null object removes the cache key rather than storing text.
     */
    @Override
    public void setAbFeaturesCache(JSONObject json) {
        if (json != null) {
            store.putString("AB_FEATURES_CACHE", json.toString());
        } else {
            store.remove("AB_FEATURES_CACHE");
        }
    }

    /**
     * Unparseable cached text is reported and treated as no cache, giving null.
     */
    @Override
    public JSONObject getAbFeaturesCache() {
        try {
            String s = store.getString("AB_FEATURES_CACHE");
            return StringUtils.isNotEmpty(s) ? new JSONObject(s) : null;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    public void setAllowAutoDelayed(boolean value) {
        store.putBoolean("allow_auto_delayed", value);
    }

    /**
     * Keys starting with PAPER_ are excluded by MIGRATION_FILTER, so these answers stay with the
     * paper login.
     */
    @Override
    public boolean isPaperAccountNoLongerPreviewAccepted() {
        return store.getBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", false);
    }

    @Override
    public void setPaperAccountNoLongerPreviewAccepted(boolean value) {
        store.putBoolean("PAPER_ACCOUNT_NO_LONGER_PREVIEW_ACCEPTED", value);
    }

    @Override
    public void setPaperUserLoggedInAsApplicant(boolean value) {
        store.putBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT", value);
    }

    /**
     * ibbot_userstate is a countdown that reads 1 when absent: the first check is true, after one
     * decrementIbbotUserState it reads 0 and the check is false; further decrements go negative
     * and it stays false.
     */
    @Override
    public boolean isIbbotFirstUse() {
        return store.getInt("ibbot_userstate", 1) > 0;
    }

    @Override
    public void decrementIbbotUserState() {
        store.putInt("ibbot_userstate", store.getInt("ibbot_userstate", 1) - 1);
    }

    @Override
    public boolean isMktDataPanelUnderlyingTabSelected() {
        return store.getBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", false);
    }

    @Override
    public boolean isCloudMigrateDone() {
        return store.getBoolean("ccp_cloud_migrate_done", false);
    }

    @Override
    public void setCloudMigrateDone(boolean value) {
        store.putBoolean("ccp_cloud_migrate_done", value);
    }

    @Override
    public boolean isScannersCloudMigrateDone() {
        return store.getFlag("ccp_scanners_cloud_migrate_done");
    }

    @Override
    public void setScannersCloudMigrateDone(boolean value) {
        store.putBoolean("ccp_scanners_cloud_migrate_done", value);
    }

    /**
     * Writes the page list locally and replaces the cached list (queued on the worker), then sends
     * changed and removed watchlists and scanners to the cloud. onSave may be null; if given, it
     * runs on the worker thread after the write.
     */
    public void saveQuotePages(List pages, boolean saveOnUpgrade, final Runnable onSave) {
        CommonUtils2.logDebug("  UserPersistentStorage.saveQuotePages(saveOnUpgrade=" + saveOnUpgrade + ")... items=" + pages);
        // Each page is copied into a new LocalWatchlist, so the caller's page objects are not the
        // ones written or cached.
        final DirtyTrackingList pagesCopy = new DirtyTrackingList();
        for (LocalWatchlist page : (List<LocalWatchlist>) pages) {
            pagesCopy.add(new LocalWatchlist(page));
        }
        CommonUtils2.logDebug("   pagesCopy=" + pagesCopy);
        // Pages in the cached list but absent from the new one are cloud removals; contains
        // compares with LocalWatchlist.equals. Watchlists marked local-only are left out of the
        // removal, while every removed scanner is included.
        final List watchlistToRemove = BaseUIUtil.filterList(quotePages, new RowFilter() {
            public boolean matches(LocalWatchlist page) {
                return page.getType() == QuotePageType.WATCHLIST && !pagesCopy.contains(page) && !page.isLocalOnly();
            }

            @Override
            public boolean accept(Object object) {
                return matches((LocalWatchlist) object);
            }
        });
        final List scannersToRemove = BaseUIUtil.filterList(quotePages, new RowFilter() {
            public boolean matches(LocalWatchlist page) {
                return page.getType() == QuotePageType.SCANNER && !pagesCopy.contains(page);
            }

            @Override
            public boolean accept(Object object) {
                return matches((LocalWatchlist) object);
            }
        });

        final List watchlistsToSave = new ArrayList();
        final List scannersToSave = new ArrayList();
        // Only pages both modified and cloud-stored are sent, split by type; markSaved is applied
        // to the copy that becomes the cached list, not to the caller's page.
        for (LocalWatchlist iter : (Iterable<LocalWatchlist>) pagesCopy) {
            if (iter.isModified() && iter.isCloudStored()) {
                iter.markSaved();
                QuotePageType type = iter.getType();
                if (type == QuotePageType.WATCHLIST) {
                    watchlistsToSave.add(iter);
                } else if (type == QuotePageType.SCANNER) {
                    scannersToSave.add(iter);
                }
            }
        }

        // The copy is marked clean before it becomes the cached list, so persistQuotePagesIfDirty
        // sees no pending structural change after this save.
        pagesCopy.clearDirty();
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String toWrite = LocalWatchlist.serialize(pagesCopy);
                CommonUtils2.logDebug("    saveQuotePages().run() toWrite=" + toWrite);
                // Must run before the putString below, because updateQuotesDirty compares the new
                // text with the text still stored.
                updateQuotesDirty(toWrite, pagesCopy);
                store.putString("quotes", toWrite);
                updateWatchlistChangeTimestamp();
                // The cached list is swapped only on the worker, after the write, so tasks queued
                // after this one, such as removeQuotePages, see the saved pages.
                quotePages = pagesCopy;
                if (onSave != null) {
                    onSave.run();
                }
            }
        });
        // The cloud calls go out only once the write and the swap are queued: the worker applies
        // a watchlist reply (a new page's id) too, so it comes after the swap, to the new cached
        // list. Sent first, a reply could be applied and saved, then lost under this copy.
        WatchlistToCcpStorageMgr.saveWatchList(watchlistsToSave, saveOnUpgrade);
        WatchlistToCcpStorageMgr.saveScanners(scannersToSave);
        WatchlistToCcpStorageMgr.removeWatchlists(watchlistToRemove, null);
        WatchlistToCcpStorageMgr.sendRemoveScannersMessage(scannersToRemove);
    }

    /**
     * An absent key yields all security types joined; a stored empty string is returned as it is
     * and means no type is selected, so the two cases differ.
     */
    @Override
    public String getSearchFilterString() {
        String s = store.getString("SEARCH_FILTER");
        if (s == null) {
            s = SecurityType.joinCodes(SecurityType.getAllTypes());
        }
        return s;
    }

    /**
     * Adding a type already selected or removing one not selected leaves the list as it was; the
     * whole list is written back either way.
     */
    @Override
    public void setSearchFilterSelected(SecurityType type, boolean isChecked) {
        if (isChecked && !searchFilters.contains(type)) {
            searchFilters.add(type);
        }
        if (!isChecked && searchFilters.contains(type)) {
            searchFilters.remove(type);
        }
        store.putString("SEARCH_FILTER", SecurityType.joinCodes(searchFilters));
    }

    @Override
    public boolean isSearchFilterSelected(SecurityType type) {
        return searchFilters.contains(type);
    }

    @Override
    public void setAllocationGroupsSecondaryExpandState(String state) {
        store.putString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE", StringUtils.notNull(state));
    }

    public void applyFyiIntro(List fyiNewsRecords) {
        fyiIntro.applyRecords(fyiNewsRecords);
    }

    /**
     * Records are captured on the calling thread; serialization and the write happen later on the
     * worker, so a read of FYI_INTRO_STORAGE_ID_2 right after this call may still see the older
     * text.
     */
    public void saveFyiIntro(List fyiNewsRecords) {
        fyiIntro.captureRecords(fyiNewsRecords);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String serialized = fyiIntro.serialize();
                CommonUtils2.logDebug("Saving saveFYIIntro: " + serialized);
                store.putString("FYI_INTRO_STORAGE_ID_2", serialized);
            }
        });
    }

    /**
     * cdSections is serialized when the worker runs, not at call time, so changes made before the
     * task runs are included.
     */
    @Override
    public void saveCdSections() {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String serialized = cdSections.serialize();
                store.putString("ORDERED_CD_SECTIONS", serialized);
            }
        });
    }

    @Override
    public void setAllocationGroupsExpandState(String jsonState) {
        store.putString("ALLOCATION_GROUPS_EXPAND_STATE", StringUtils.notNull(jsonState));
    }

    @Override
    public String getAllocationGroupsExpandState() {
        return store.getString("ALLOCATION_GROUPS_EXPAND_STATE");
    }

    @Override
    public String getAllocationGroupsSecondaryExpandState() {
        return store.getString("ALLOCATION_GROUPS_SECONDARY_EXPAND_STATE");
    }

    @Override
    public void setHasTriedOutSimplifiedWatchlist(boolean value) {
        store.putBoolean("HAS_TRIED_OUT_ATWS_SIMPLIFIED_WATCHLIST", value);
    }

    @Override
    public boolean hasTriedOutSimplifiedWatchlist() {
        return store.getBoolean("HAS_TRIED_OUT_ATWS_SIMPLIFIED_WATCHLIST", false);
    }

    @Override
    public void setSimplifiedWatchlistSelectedMetric(String metricKey) {
        store.putString("SIMPLIFIED_WATCHLIST_SELECTED_METRIC_2", metricKey);
    }

    @Override
    public String getSimplifiedWatchlistSelectedMetric() {
        return store.getString("SIMPLIFIED_WATCHLIST_SELECTED_METRIC_2");
    }

    @Override
    public void setSimplifiedWatchlistTableMode(boolean value) {
        store.putBoolean("SIMPLIFIED_WATCHLIST_TABLE_MODE", value);
    }

    @Override
    public boolean isSimplifiedWatchlistTableMode() {
        return store.getBoolean("SIMPLIFIED_WATCHLIST_TABLE_MODE", true);
    }

    /**
     * One CD4_SIBLINGS_SECTIONS_ key per list name.
     */
    @Override
    public void setSiblingsSections(String listName, String json) {
        store.putString("CD4_SIBLINGS_SECTIONS_" + listName, json);
    }

    public String getSiblingsSections(String listName) {
        return store.getString("CD4_SIBLINGS_SECTIONS_" + listName);
    }

    /**
     * Reads the pre-migration key form, CD4_WEB_SECTIONS followed directly by the list name with
     * no separator.
     */
    public final String getLegacyWebSections(String listName) {
        return store.getString("CD4_WEB_SECTIONS" + listName);
    }

    @Override
    public void setWebSections(String listName, String json) {
        store.putString("CD4_WEB_2_SECTIONS_" + listName, json);
    }

    public String getWebSections(String listName) {
        return store.getString("CD4_WEB_2_SECTIONS_" + listName);
    }

    @Override
    public boolean showExchangeCodes() {
        // Both must hold: the feature must allow exchange codes and the user must not have hidden
        // them; an absent HIDE_EXCHANGE_CODES counts as shown.
        return Control.instance().features().exchangeCodesAllowed() && !store.getBoolean("HIDE_EXCHANGE_CODES", false);
    }

    @Override
    public void setShowExchangeCodes(boolean show) {
        // stored inverted as the "hide" flag
        store.putBoolean("HIDE_EXCHANGE_CODES", !show);
    }


    @Override
    public boolean isMktDataPanelExpanded() {
        return store.getBoolean("CD4_MKT_DATA_PANEL_EXPANDED", false);
    }

    @Override
    public void setMktDataPanelExpanded(boolean value) {
        store.putBoolean("CD4_MKT_DATA_PANEL_EXPANDED", value);
    }

    @Override
    public void setMktDataPanelUnderlyingTabSelected(boolean value) {
        store.putBoolean("CD4_MKT_DATA_PANEL_UNDER_LYING_TAB_SELECTED", value);
    }

    @Override
    public void setBottomMenuId(String id) {
        store.putString("BOTTOM_MENU_ID", id);
    }

    @Override
    public String getBottomMenuId() {
        return store.getString("BOTTOM_MENU_ID");
    }

    @Override
    public void setLastTradeSortId(String sortKey) {
        store.putString("LAST_TRADE_SORT_ID", sortKey);
    }

    @Override
    public String getLastTradeSortId() {
        // Falls back to TradeSortMethod's default id while nothing is stored.
        return store.getStringOr("LAST_TRADE_SORT_ID", TradeSortMethod.Companion.getDefault().getId());
    }

    @Override
    public int getOptionExerciseExpiringInDays() {
        return store.getInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", 10);
    }

    @Override
    public void setOptionExerciseExpiringInDays(int days) {
        store.putInt("OPTION_EXERCISE_EXPIRING_IN_DAYS", days);
    }

    @Override
    public String getOptionExerciseSelectedFilterId() {
        // Falls back to OptionFilter's default filter id while nothing is stored.
        return store.getStringOr("OPTION_EXERCISE_SELECTED_FILTER_ID", OptionFilter.Companion.getDefaultFilter().getId());
    }

    @Override
    public void setOptionExerciseSelectedFilterId(String id) {
        store.putString("OPTION_EXERCISE_SELECTED_FILTER_ID", id);
    }

    @Override
    public boolean isImpactOrderEntryPricePanelExpanded() {
        return store.getBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", true);
    }

    @Override
    public void setImpactOrderEntryPricePanelExpanded(boolean expanded) {
        store.putBoolean("IMPACT_ORDER_ENTRY_PRICE_PANEL_EXPANDED", expanded);
    }

    /**
     * Returns the stored filter index once and removes it, or -1 when none is stored.
     */
    @Override
    public int takeOptionExerciseSelectedFilterIndex() {
        // Example: with 2 stored, the first call returns 2 and deletes the key, a second call
        // returns -1.
        boolean exists = store.contains("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
        if (exists) {
            int index = store.readInt("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            store.remove("OPTION_EXERCISE_SELECTED_FILTER_INDEX");
            return index;
        }
        return -1;
    }

    @Override
    public boolean isOptionsToolsOpened() {
        return store.getBoolean("OPTIONS_TOOLS_OPENED", false);
    }

    @Override
    public void setOptionsToolsOpened(boolean value) {
        store.putBoolean("OPTIONS_TOOLS_OPENED", value);
    }

    @Override
    public boolean isWatchlistRegionDefaultsImported() {
        return store.getBoolean("WATCHLIST_REGION_DEFAULTS_IMPORTED", false);
    }

    @Override
    public void setWatchlistRegionDefaultsImported(boolean value) {
        store.putBoolean("WATCHLIST_REGION_DEFAULTS_IMPORTED", value);
    }

    @Override
    public boolean hasFirstTimeUserSeenChartBanner() {
        // Tests presence, not the value: any stored time counts; clearFirstTimeUserSeenChartBanner
        // is what resets it.
        return store.contains("FIRST_TIME_USER_SEEN_CHART_EXCHANGE_TIME_ZONE_BANNER_UTC_MILLIS");
    }

    @Override
    public String getCounters() {
        return store.getString("COUNTERS");
    }

    @Override
    public void setCounters(String values) {
        store.putString("COUNTERS", values);
    }

    @Override
    public String getTradeLaunchpadWatchlist() {
        return store.getString("TRADE_LAUNCHPAD_WATCHLIST");
    }

    @Override
    public void setTradeLaunchpadWatchlist(String value) {
        store.putString("TRADE_LAUNCHPAD_WATCHLIST", value);
    }

    @Override
    public boolean isWatchlistReservedIdsImported() {
        return store.getBoolean("WATCHLIST_RESERVED_IDS_IMPORTED", false);
    }

    @Override
    public void setWatchlistReservedIdsImported(boolean value) {
        store.putBoolean("WATCHLIST_RESERVED_IDS_IMPORTED", value);
    }

    /**
     * Runs on the worker through removeQuotePages. Pages are matched by id, the remaining list is
     * written and swapped in as the cached list, and onSave runs directly, so it must not be null.
     * Unlike saveQuotePages, no cloud call and no quotes_dirty update happen here.
     */
    public final void removePagesAndSave(DirtyTrackingList currentPages, final List watchlistsToRemove, Runnable onSave) {
        currentPages.removeIf(page -> containsPage(watchlistsToRemove, (LocalWatchlist) page));

        store.putString("quotes", LocalWatchlist.serialize(currentPages));
        updateWatchlistChangeTimestamp();
        quotePages = currentPages;
        onSave.run();
    }

    /**
     * Example: a list holding pages with ids 3 and 7 contains a page with id 7 even when it is
     * another object; the ids are compared with equals, so each listed page needs a non-null id.
     */
    public static boolean containsPage(List list, final LocalWatchlist page) {
        return list.stream().anyMatch(other -> sameId(page, (LocalWatchlist) other));
    }

    public static boolean sameId(LocalWatchlist page, LocalWatchlist toRemove) {
        return toRemove.getId().equals(page.getId());
    }

    public void updateWatchlistChangeTimestamp() {
        store.putLong("WATCH_LIST_CHANGE_TIMESTAMP", System.currentTimeMillis());
    }

    /**
     * Each (name, flag) pair becomes name:flag and the parts are joined with commas, for example
     * Main:true,Options:false. reduce yields nothing for an empty stream, so then nothing is
     * written and the previous PORTFOLIO_PAGES text stays.
     */
    @Override
    public void savePortfolioPages(Stream stream) {
        stream
                .map(new Function<Pair, StringBuilder>() {
                    @Override
                    public StringBuilder apply(Pair objPair) {
                        return formatPortfolioPage(objPair);
                    }
                })
                .reduce(new BinaryOperator<StringBuilder>() {
                    @Override
                    public StringBuilder apply(StringBuilder builder1, StringBuilder builder2) {
                        return joinPortfolioPages(builder1, builder2);
                    }
                })
                .ifPresent(new Consumer<StringBuilder>() {
                    @Override
                    public void accept(StringBuilder str) {
                        storePortfolioPages(str);
                    }
                });
    }

    public static StringBuilder formatPortfolioPage(Pair objPair) {
        return new StringBuilder().append((String) objPair.first).append(":").append(objPair.second);
    }

    public static StringBuilder joinPortfolioPages(StringBuilder builder1, StringBuilder builder2) {
        return builder1.append(",").append(builder2);
    }

    public final void storePortfolioPages(StringBuilder portfolioPages) {
        store.putString("PORTFOLIO_PAGES", portfolioPages.toString());
    }

    /**
     * The inverse of savePortfolioPages; an absent or empty value gives an empty stream. The
     * stream is lazy, so items are parsed only as they are consumed.
     */
    @Override
    public Stream getPortfolioPages() {
        String str = store.getString("PORTFOLIO_PAGES");
        if (StringUtils.isEmpty(str)) {
            return Stream.empty();
        }
        return Arrays.stream(str.split(",")).map(
                new Function<String, Pair>() {
                    @Override
                    public Pair apply(String item) {
                        return parsePortfolioPage(item);
                    }
                });
    }

    /**
     * Expects name:flag; Boolean.valueOf turns anything but true, ignoring case, into false, so
     * Main:yes gives (Main, false). Names must not contain a colon or a comma, since both split
     * the text.
     */
    public static Pair parsePortfolioPage(String item) {
        String[] details = item.split(":");
        return new Pair(details[0], Boolean.valueOf(details[1]));//first element : second element
    }

    /**
     * Clears only the in-memory cache and list; the stored quotes text is untouched.
     */
    @Override
    public void clearQuotePages() {
        quotePageCache.clear();
        quotePages.clear();
    }

    /**
     * Builds the item once per key and returns the same object for later calls with that key;
     * ComboContract parses the contract id and exchange out of the key. An empty key gives null
     * and caches nothing.
     */
    @Override
    public QuotePersistentItem getQuotePersistentItem(String key) {
        if (StringUtils.isEmpty(key)) {
            return null;
        }
        QuotePersistentItem cached = (QuotePersistentItem) quotePageCache.get(key);
        if (cached == null) {
            int conId = ComboContract.parseConId(key);
            String exch = ComboContract.parseExchange(key);
            cached = new QuotePersistentItem(new ComboContract(conId, exch));
            quotePageCache.put(key, cached);
        }
        return cached;
    }

    @Override
    public String getLatestPersistentMessage() {
        return messageStore.getMessageKeys();
    }

    @Override
    public void savePersistentMessage(String messageText, String messageName, Long timestamp) {
        messageStore.putMessage(messageName, messageText, timestamp);
    }

    @Override
    public String getPersistentMessage(String messageName) {
        return messageStore.getMessage(messageName);
    }

    public static PersistentSettings getSettings() {
        return instance;
    }

    /**
     * Throws when there is no current user instead of returning null.
     */
    public static PersistentSettings requireSettings() {
        return UserPersistentStorage.requireInstance();
    }

    @Override
    public void removeQuotePages(final List list, final Runnable onSave) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                final DirtyTrackingList currentPages = new DirtyTrackingList();
                // The snapshot is taken on the worker thread, after any queued save. Matching by
                // id happens there too, so removal does not depend on object identity.
                for (Iterator it = quotePages.iterator(); it.hasNext(); ) {
                    currentPages.add(new LocalWatchlist((LocalWatchlist) it.next()));
                }
                removePagesAndSave(currentPages, list, onSave);
            }
        });
    }

    /**
     * Writes on the worker, after saves already queued; unlike saveQuotePages the given pages are
     * not copied, compared or sent to the cloud.
     */
    @Override
    public void overwriteQuotePages(final List pages, final Runnable onSave) {
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                writeQuotePages(pages, onSave);
            }
        });
    }

    /**
     * Wraps the pages in a new DirtyTrackingList for the cache; onSave runs directly and must not
     * be null.
     */
    public final void writeQuotePages(List pages, Runnable onSave) {
        store.putString("quotes", LocalWatchlist.serialize(pages));
        updateWatchlistChangeTimestamp();
        quotePages = new DirtyTrackingList(pages);
        onSave.run();
    }

    /**
     * An empty serialization does not overwrite the stored layouts.
     */
    @Override
    public void saveLayouts() {
        String layout = LayoutManager.getInstance().serializeLayouts();
        if (StringUtils.isNotEmpty(layout)) {
            store.putString("layouts", layout);
        }
    }

    @Override
    public void setBottomMenuIdLegacy(String menuId) {
        store.putString("bottom_menu_id", menuId);
    }

    @Override
    public String getBottomMenuIdLegacy() {
        return store.getString("bottom_menu_id");
    }

    @Override
    public boolean hasOptionPermission() {
        // Defaults to true, so options count as permitted until false is written.
        return store.getBoolean("has_option_permission", true);
    }

    @Override
    public void setHasOptionPermission(boolean optionAccess) {
        store.putBoolean("has_option_permission", optionAccess);
    }

    @Override
    public boolean isUserStorage() {
        return true;
    }

    /**
     * Saves when pages were added or removed (list dirty) or any page reports itself modified.
     * With nothing to save, the callback runs at once on the calling thread; a save runs it later
     * on the worker.
     */
    @Override
    public void persistQuotePagesIfDirty(final Runnable onPersist) {

        boolean hasDirty = false;
        if (!quotePages.isDirty()) {
            for (LocalWatchlist page : (Iterable<LocalWatchlist>) quotePages) {
                if (page.isModified()) {
                    hasDirty = true;
                    break;
                }
            }
        } else {
            hasDirty = true;
        }

        if (hasDirty) {
            persistQuotePages(quotePages, onPersist);
        } else {
            if (onPersist != null) {
                onPersist.run();
            }
        }
    }

    @Override
    public String getLastActiveFragmentExtra() {
        return store.getString("LAST_ACTIVE_FRAGMENT_EXTRA");
    }

    @Override
    public void setLastActiveFragmentExtra(String tag) {
        store.putString("LAST_ACTIVE_FRAGMENT_EXTRA", tag);
    }

    /**
     * cacheName is the store key itself; no stored value gives null rather than a default config.
     */
    @Override
    public ManageableItemConfig getManageableItemConfig(String cacheName) {
        String serialized = store.getString(cacheName);
        if (serialized == null) {
            return null;
        }
        return ManageableItemsBase.fromJson(serialized);
    }

    @Override
    public void setManageableItemConfig(String cacheName, ManageableItemConfig config) {
        store.putString(cacheName, ManageableItemsBase.toJson(config));
    }

    @Override
    public boolean isTradingPermissionOptionsTapped() {
        return store.getBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", false);
    }

    @Override
    public void setTradingPermissionOptionsTapped(boolean hasTapped) {
        store.putBoolean("TRADING_PERMISSION_OPTIONS_TAPPED", hasTapped);
    }

    /**
     * WATCHLIST_LIST_RESPONSE_JSON is excluded by MIGRATION_FILTER, so a live login fetches its
     * own list.
     */
    @Override
    public void setWatchlistListResponseJson(String value) {
        store.putString("WATCHLIST_LIST_RESPONSE_JSON", value);
    }

    @Override
    public String getWatchlistListResponseJson() {
        return store.getString("WATCHLIST_LIST_RESPONSE_JSON");
    }

    @Override
    public void setBottomHelpPopupShown(boolean value) {
        store.putBoolean("BOTTOM_HELP_POPUP_SHOWN", value);
    }

    @Override
    public boolean isBottomHelpPopupShown() {
        return store.getBoolean("BOTTOM_HELP_POPUP_SHOWN", false);
    }

    @Override
    public boolean isAllowAutoDelayed() {
        return store.getFlag("allow_auto_delayed");
    }

    @Override
    public void setPortfolioRibbonDropdownOpened(boolean expanded) {
        store.putBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", expanded);
    }

    @Override
    public boolean isPortfolioRibbonDropdownOpened() {
        return store.getBoolean("PORTFOLIO_RIBBON_DROPDOWN_OPENED", false);
    }

    @Override
    public boolean isUnlimitedTradesGroupByAccount() {
        return store.getBoolean("UNLIMITED_TRADES_GROUP_BY_ACCOUNT", false);
    }

    @Override
    public void setUnlimitedTradesGroupByAccount(boolean value) {
        store.putBoolean("UNLIMITED_TRADES_GROUP_BY_ACCOUNT", value);
    }

    @Override
    public boolean isUnlimitedTradesGroupById() {
        return store.getBoolean("UNLIMITED_TRADES_GROUP_BY_ID", true);
    }

    @Override
    public void setUnlimitedTradesGroupById(boolean value) {
        store.putBoolean("UNLIMITED_TRADES_GROUP_BY_ID", value);
    }

    @Override
    public boolean isPushNotificationsEnabled() {
        return store.getBoolean("push_notifications_enabled", true);
    }

    @Override
    public void setPushNotificationsEnabled(boolean b) {
        store.putBoolean("push_notifications_enabled", b);
    }

    /**
     * Returns the saved registration id, or null when it is missing or was saved by another app version.
     */
    @Override
    public String getGcmRegistrationId() {
        String gcm_reg_id;
        int oldV;
        // The id and its version are read under the store's lock so they form one consistent pair.
        synchronized (store) {
            gcm_reg_id = store.getStringOr("gcm_registration_id", "");

            if (StringUtils.isEmpty(gcm_reg_id)) {
                return null;
            }

            // A missing version reads as Integer.MIN_VALUE and so does not match the running
            // version code. Example: an id saved with version 120 while the app runs 121 returns
            // null, so a new registration is needed.
            oldV = store.getInt("gcm_registration_version", Integer.MIN_VALUE);
        }
        int newV = BaseUIUtil.getVersionCode();

        if (oldV != newV) {
            CommonUtils2.logWithFlag(String.format("UserPersistentStorage: ignoring saved GCM reg ID since App version changed [%s -> %s], is required new registration.", oldV, newV), true);
            return null;
        }

        return gcm_reg_id;
    }

    /**
     * ORDER_LAST_USED_ALLOCATION is excluded by MIGRATION_FILTER and stays with the login that
     * used it.
     */
    @Override
    public void setOrderLastUsedAllocation(String allocation) {
        store.putString("ORDER_LAST_USED_ALLOCATION", allocation);
    }

    @Override
    public String getOrderLastUsedAllocation() {
        return store.getString("ORDER_LAST_USED_ALLOCATION");
    }

    @Override
    public void setNewsDefaultLanguage(String language) {
        store.putString("NEWS2_DEFAULT_LANGUAGE", language);
    }

    @Override
    public String getNewsDefaultLanguage() {
        return store.getString("NEWS2_DEFAULT_LANGUAGE");
    }

    /**
     * USER_ACCESS_RIGHTS_DATA is excluded by MIGRATION_FILTER, so access rights are not copied
     * between logins.
     */
    @Override
    public void setUserAccessRightsData(String data) {
        store.putString("USER_ACCESS_RIGHTS_DATA", data);
    }

    @Override
    public String getUserAccessRightsData() {
        return store.getString("USER_ACCESS_RIGHTS_DATA");
    }

    @Override
    public void setContractClarificationTimeStamp(String timeStamp) {
        store.putString("CONTRACT_CLARIFICATION_TIME_STAMP", timeStamp);
    }

    @Override
    public String getContractClarificationTimeStamp() {
        return store.getString("CONTRACT_CLARIFICATION_TIME_STAMP");
    }

    @Override
    public void setShownMidpriceHelp(boolean value) {
        store.putBoolean("SHOWN_MIDPRICE_HELP", value);
    }

    @Override
    public boolean isShownMidpriceHelp() {
        return store.getBoolean("SHOWN_MIDPRICE_HELP", false);
    }

    @Override
    public void setOrdAnyMdSeen(boolean value) {
        store.putBoolean("ORDANYMD_SEEN", value);
    }

    @Override
    public boolean isOrdAnyMdSeen() {
        return store.getBoolean("ORDANYMD_SEEN", false);
    }

    @Override
    public void setShownTooltips(String tooltips) {
        store.putString("SHOWN_TOOLTIPS", tooltips);
    }

    @Override
    public String getShownTooltips() {
        // Never null: an absent value is turned into an empty string by StringUtils.notNull.
        return StringUtils.notNull(store.getString("SHOWN_TOOLTIPS"));
    }

    @Override
    public ReadBulletinsData getReadBulletins() {
        return bulletins;
    }

    /**
     * Writes the serialized form first, then swaps the in-memory object, so getReadBulletins
     * returns the data just stored.
     */
    @Override
    public void setReadBulletins(ReadBulletinsData data) {
        String lastReadBulletinID = data.serialize();
        store.putString("LAST_READ_BULLETIN_ID", lastReadBulletinID);
        bulletins = data;
    }

    @Override
    public WatchlistStore getWatchlistStore() {
        return watchlistStore;
    }

    /**
     * Empty ids are ignored. Each change writes the whole map as JSON.
     */
    @Override
    public void setFocusedOrderEntryByDefault(String conidex, boolean value) {
        if (StringUtils.isNotEmpty(conidex)) {
            focusedOrderEntry.put(conidex, value);
            saveFocusedOrderEntry();
        }
    }

    /**
     * An id with no entry, for an upgraded or new user, takes the A/B feature value and stores it,
     * so the choice stays fixed afterwards; for other users, and for empty ids, the answer is
     * false.
     */
    @Override
    public boolean isFocusedOrderEntryByDefault(String conidex) {
        if (StringUtils.isEmpty(conidex)) {
            return false;
        }
        Boolean value = (Boolean) focusedOrderEntry.get(conidex);
        if (value == null && BaseTwsPlatform.UpgradeState.isUpgradeOrNewUser()) {
            boolean focusedByDefault = FeaturesHelper.instance().focusedOrderEntryByDefault();
            value = focusedByDefault;
            setFocusedOrderEntryByDefault(conidex, focusedByDefault);
            CommonUtils2.logWithFlag(String.format("UserPersistentStorage: based on A/B feature %s->%s OE by default", conidex, focusedByDefault ? "'focused' " : "complex"), true);
        }
        return CommonUtils2.valueOrDefaultBoolean(value, false);
    }

    @Override
    public void saveChainSettings(String concId, Map settings) {
        // Updates chainSettings and writes through the preference store in one call.
        chainSettings.saveUnderlyingSettings(getPreferenceStore(), concId, settings);
    }

    @Override
    public Map getChainSettings(String concId) {
        return chainSettings.getUnderlyingSettings(concId);
    }

    /**
     * Only when the key was never written: both this store and ConfigStorage get true, so the two
     * agree on first run. A stored false is left alone.
     */
    public final void initAllowScreenshots() {
        if (!hasKey("ALLOW_SCREENSHOTS")) {
            setAllowScreenshots(true);
            ConfigStorage.instance.setAllowScreenshots(true);
        }
    }

    /**
     * Copies the legacy SHOW_ALL_ORDERS flag from ConfigStorage into both per-user order screen
     * flags, each only if not already set, so running it on every start never overrides a choice
     * made later.
     */
    public final void migrateShowAllOrders() {
        if (ConfigStorage.instance.contains("SHOW_ALL_ORDERS")) {
            if (!store.contains("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN")) {
                store.putBoolean("SHOW_FILLED_ORDERS_ON_ORDERS_SCREEN", ConfigStorage.instance.getFlag("SHOW_ALL_ORDERS"));
            }
            if (!store.contains("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN")) {
                store.putBoolean("SHOW_CANCELLED_ORDERS_ON_ORDERS_SCREEN", ConfigStorage.instance.getFlag("SHOW_ALL_ORDERS"));
            }
        }
    }

    /**
     * Only new users are marked as not existing before the banner; others keep the default true.
     */
    public final void initChartBannerUserState() {
        if (BaseTwsPlatform.UpgradeState.isNewUser()) {
            setWasExistingUserBeforeChartBanner(false);
        }
    }

    /**
     * An empty map writes nothing, so the stored JSON keeps its last value.
     */
    public final void saveFocusedOrderEntry() {
        if (!StringUtils.isEmptyMap(focusedOrderEntry)) {
            store.putString("OPEN_FOCUSED_ORDER_ENTRY_BY_DEFAULT", new Gson().toJson(focusedOrderEntry));
        }
    }

    // Accessors of the current user's store under the names the callers use.

    public static UserPersistentStorage instance() {
        return instance;
    }

    public static UserPersistentStorage current() {
        return instance;
    }

    public static UserPersistentStorage getCurrent() {
        return instance;
    }

    public static UserPersistentStorage currentSettings() {
        return instance;
    }

    public static UserPersistentStorage getCurrentSettings() {
        return instance;
    }

    public static UserPersistentStorage getPersistentSettings() {
        return instance;
    }

    public static UserPersistentStorage persistentSettings() {
        return instance;
    }

    public static UserPersistentStorage getPersistentStorage() {
        return instance;
    }

    /**
     * Empties this user's whole store; the in-memory holders loaded at construction keep their
     * values.
     */
    public static void clearSavedState() {
        if (instance != null) {
            instance.clearEntries();
        }
    }

    public static UserPersistentStorage settings() {
        return instance;
    }

    public static UserStorage getUserStorage() {
        return instance;
    }

    /** A user paying for market data gets every exchange's data. */
    @Override
    public boolean isAllDataAvailable() {
        return ConfigStorage.instance.isPaidForMd();
    }

    public static String getStorageName(String userName) {
        return storageName(userName);
    }

    @Override
    public void clearEntries() {
        store.clear();
    }

    /**
     * Layouts and focused order entry are written at once; the section write and any quote page
     * save are queued on the worker and finish after this returns.
     */
    @Override
    public void save() {
        saveLayouts();
        saveCdSections();
        saveFocusedOrderEntry();
        persistQuotePagesIfDirty(null);
    }

    // The quote list, log level, SMS dialog and account state belong to the shared store.

    @Override
    public QuotePersistentItem getCachedContract(String conid) {
        return getQuotePersistentItem(conid);
    }

    @Override
    public int getSecondFactorSmsDialog() {
        return SharedPersistentStorage.getInstance().getSecondFactorSmsDialog();
    }

    /**
     * Read from SharedPersistentStorage, not from this user's store.
     */
    @Override
    public List getQuotes() {
        return SharedPersistentStorage.getInstance().getQuotes();
    }

    @Override
    public boolean isNotLiveUser() {
        return SharedPersistentStorage.getInstance().isNotLiveUser();
    }

    @Override
    public void disableAccount() {
        SharedPersistentStorage.getInstance().disableAccount();
    }

    @Override
    public void saveLogLevel(int logLevel) {
        SharedPersistentStorage.getInstance().saveLogLevel(logLevel);
    }

    @Override
    public void saveQuotes(List quotes, Runnable onSaveComplete) {
        SharedPersistentStorage.getInstance().saveQuotes(quotes, onSaveComplete);
    }

    @Override
    public void runAfterQuotesLoaded(Runnable onQuotesLoaded) {
        SharedPersistentStorage.getInstance().runAfterQuotesLoaded(onQuotesLoaded);
    }

    /** Writes the given pages in place of the stored ones, then runs onSaveComplete. */
    @Override
    public void runWithProgress(List pages, Runnable onSaveComplete) {
        overwriteQuotePages(pages, onSaveComplete);
    }

    /** Removes the given pages, then runs onSaveComplete. */
    @Override
    public void runWithDefaults(List pages, Runnable onSaveComplete) {
        removeQuotePages(pages, onSaveComplete);
    }

    @Override
    public DirtyTrackingList getWatchlists() {
        return quotePages;
    }

    /**
     * Returns a fresh ArrayList, so changes to it do not touch the cached list; getWatchlists
     * returns the cached list itself.
     */
    @Override
    public List<LocalWatchlist> watchlists() {
        return new ArrayList<LocalWatchlist>(quotePages);
    }

    @Override
    public List<LocalWatchlist> quotePages() {
        return new ArrayList<LocalWatchlist>(quotePages);
    }

    /**
     * A new list holding only WATCHLIST pages, in cached order; scanners are left out.
     */
    @Override
    public List<LocalWatchlist> getLocalWatchlists() {
        List<LocalWatchlist> result = new ArrayList<>();
        for (Object page : quotePages) {
            if (((LocalWatchlist) page).getType() == QuotePageType.WATCHLIST) {
                result.add((LocalWatchlist) page);
            }
        }
        return result;
    }

    @Override
    public void setWatchlists(List pages, Runnable onSave) {
        saveQuotePages(pages, false, onSave);
    }

    @Override
    public void saveWatchlists(List pages, boolean saveOnUpgrade, Runnable onSave) {
        saveQuotePages(pages, saveOnUpgrade, onSave);
    }

    @Override
    public void storeWatchlists(DirtyTrackingList pages, Runnable onSave) {
        persistQuotePages(pages, onSave);
    }

    /**
     * Same as overwriteQuotePages: the pages are stored without copying or cloud calls.
     */
    @Override
    public void replaceQuotePages(List pages, Runnable onSave) {
        overwriteQuotePages(pages, onSave);
    }

    /**
     * Every index accessor here shares quote_page_index.
     */
    @Override
    public int getCurrentWatchlistIndex() {
        return getQuotePageIndex();
    }

    @Override
    public void setCurrentWatchlistIndex(int index) {
        setQuotePageIndex(index);
    }

    @Override
    public void storeCurrentWatchlistIndex(int index) {
        setQuotePageIndex(index);
    }

    @Override
    public int getSelectedIndex() {
        return getQuotePageIndex();
    }

    @Override
    public void setSelectedIndex(int index) {
        setQuotePageIndex(index);
    }

    @Override
    public QuotePersistentItem findRecord(String conid) {
        return getQuotePersistentItem(conid);
    }

    /**
     * Always returns a map: each JSON key maps to its value as text, since optString turns numbers
     * and booleans into strings. Absent text gives an empty map, and bad JSON is logged and also
     * gives an empty map.
     */
    @Override
    public Map getBrameVikSettings() {
        Map result = new HashMap();
        String json = store.getString("BRAMEVIK_SETTINGS");
        if (StringUtils.isNotEmpty(json)) {
            try {
                JSONObject object = new JSONObject(json);
                for (Iterator it = object.keys(); it.hasNext(); ) {
                    String key = (String) it.next();
                    result.put(key, object.optString(key));
                }
            } catch (JSONException e) {
                CommonUtils2.logError("UserPersistentStorage: bad BRAMEVIK_SETTINGS " + e);
            }
        }
        return result;
    }

    @Override
    public void setBrameVikSettings(Map settings) {
        // Values are written through JSONObject's map constructor; reading back returns them as
        // strings.
        store.putString("BRAMEVIK_SETTINGS", new JSONObject(settings).toString());
    }

    /** The task runs on the worker thread after the page writes queued before it. */
    @Override
    public void execute(Runnable task) {
        WorkerSubsystem.getInstance().post(task);
    }

    @Override
    public void afterLoaded(Runnable task) {
        execute(task);
    }

    @Override
    public void whenReady(Runnable task) {
        execute(task);
    }

    /**
     * Records a change time and marks the cached list clean without writing the pages.
     */
    @Override
    public void notifyWatchlistsChanged() {
        updateWatchlistChangeTimestamp();
        quotePages.clearDirty();
    }

    @Override
    public void setPendingUpdate(boolean pending) {
        store.putBoolean("WATCHLISTS_PENDING_UPDATE", pending);
    }

    /**
     * Tied to BOTTOM_MENU_HAS_TRANSACTIONS, like shouldOpenInRoot and isOpenInRootContainer.
     */
    @Override
    public boolean openTransactionHistoryInRoot() {
        return isBottomMenuHasTransactions();
    }

    @Override
    public boolean shouldOpenInRoot() {
        return isBottomMenuHasTransactions();
    }

    @Override
    public void writeObject(String key, ManageableItemConfig config) {
        setManageableItemConfig(key, config);
    }

    @Override
    public ManageableItemConfig readObject(String key) {
        return getManageableItemConfig(key);
    }

    /** The close-all-positions data this store holds, empty when none. */
    @Override
    public String getStoredValue() {
        return store.getString("close_all_positions_data", "");
    }

    @Override
    public void setEnabled(boolean enabled) {
        store.putBoolean("ENABLED", enabled);
    }

    /**
     * Per-type enabling is the search filter selection, so it shares SEARCH_FILTER and the
     * in-memory list.
     */
    @Override
    public boolean isEnabled(SecurityType type) {
        return isSearchFilterSelected(type);
    }

    @Override
    public void setEnabled(SecurityType type, boolean enabled) {
        setSearchFilterSelected(type, enabled);
    }

    /** False once the settings must be read again (after a privacy mode change). */
    @Override
    public boolean isLoaded() {
        return store.getBoolean("LOADED", true);
    }

    @Override
    public void setLoaded(boolean loaded) {
        store.putBoolean("LOADED", loaded);
    }

    /** A timeout above zero makes the value expire that many milliseconds from now. */
    @Override
    public void saveValue(String key, String value, long timeoutMillis) {
        // The expiry is stored beside the value so getMessageSelection can check it on read.
        store.putString("SAVED_VALUE_" + key, value);
        store.putLong("SAVED_VALUE_EXPIRY_" + key, timeoutMillis > 0 ? System.currentTimeMillis() + timeoutMillis : 0L);
    }

    /** The saved value, or null when none was saved or it expired. */
    @Override
    public String getMessageSelection(String msgId) {
        // Example: saved with timeout 5000 at time 1000, the expiry is 6000; a read at 7000
        // deletes both keys and returns null. An expiry of 0, from a zero or negative timeout,
        // never expires.
        long expiry = store.getLong("SAVED_VALUE_EXPIRY_" + msgId, 0L);
        if (expiry > 0 && System.currentTimeMillis() > expiry) {
            store.remove("SAVED_VALUE_" + msgId);
            store.remove("SAVED_VALUE_EXPIRY_" + msgId);
            return null;
        }
        return store.getString("SAVED_VALUE_" + msgId);
    }

    @Override
    public void saveMessageSelection(String msgId, String key, Long timeoutMillis) {
        // A null timeout is saved as 0, which never expires.
        saveValue(msgId, key, timeoutMillis != null ? timeoutMillis : 0L);
    }

    @Override
    public void setAccepted(boolean accepted) {
        store.putBoolean("PERSISTENT_AGREEMENT_ACCEPTED", accepted);
    }

    @Override
    public boolean isAccepted() {
        return store.getBoolean("PERSISTENT_AGREEMENT_ACCEPTED", false);
    }

    @Override
    public boolean isReservedIdImported() {
        return isWatchlistReservedIdsImported();
    }

    @Override
    public void setReservedIdImported(boolean value) {
        setWatchlistReservedIdsImported(value);
    }

    @Override
    public boolean isRegionDefaultsImported() {
        return isWatchlistRegionDefaultsImported();
    }

    @Override
    public void setRegionDefaultsImported(boolean value) {
        setWatchlistRegionDefaultsImported(value);
    }

    @Override
    public void setRegionDefaultsChanged(boolean value) {
        store.putBoolean("WATCHLIST_REGION_DEFAULTS_CHANGED", value);
    }

    @Override
    public boolean isCcpCloudMigrateDone() {
        return isCloudMigrateDone();
    }

    @Override
    public boolean isScannersMigrated() {
        return isScannersCloudMigrateDone();
    }

    @Override
    public void setScannersMigrated(boolean value) {
        setScannersCloudMigrateDone(value);
    }

    @Override
    public boolean isNewUserState() {
        return isNewUser();
    }

    @Override
    public void clearNewUser() {
        clearNewUserState();
    }

    @Override
    public String getLastAccountId() {
        return store.getString("LAST_ACCOUNT_ID");
    }

    @Override
    public void setLastAccountId(String accountId) {
        store.putString("LAST_ACCOUNT_ID", accountId);
    }

    /** Alerts are mailed to the user's e-mail address. */
    @Override
    public String getAlertEmail() {
        return getEmail();
    }

    /**
     * Both exchange display questions use showExchangeCodes, so they follow the same feature gate
     * and HIDE_EXCHANGE_CODES flag.
     */
    @Override
    public boolean isLastExchangeEnabled() {
        return showExchangeCodes();
    }

    @Override
    public boolean isShowConsolidatedExchange() {
        return showExchangeCodes();
    }

    /**
     * Stored inverted through setShowExchangeCodes.
     */
    @Override
    public void setShowConsolidatedExchange(boolean show) {
        setShowExchangeCodes(show);
    }

    @Override
    public String getSymbolFilter() {
        return store.getString("ALERT_SYMBOL_FILTER");
    }

    @Override
    public boolean showSnapshotFields() {
        return isExtendedLayout();
    }

    /** The extended layout of the quote details, granted with the user's features. */
    @Override
    public boolean isExtendedLayout() {
        return Control.getInstance().getAuthStore().isExtendedLayout();
    }

    /**
     * Timestamps share CONTRACT_CLARIFICATION_TIME_STAMP with the contract clarification
     * accessors.
     */
    @Override
    public String readTimestamps() {
        return getContractClarificationTimeStamp();
    }

    @Override
    public void saveTimestamps(String timestamps) {
        setContractClarificationTimeStamp(timestamps);
    }

    @Override
    public boolean pushNotificationsEnabled() {
        return isPushNotificationsEnabled();
    }

    /**
     * Null when no registration id is saved or the app version changed since, as
     * getGcmRegistrationId decides.
     */
    @Override
    public String pushRegistrationId() {
        return getGcmRegistrationId();
    }

    @Override
    public boolean isPushEnabled() {
        return isPushNotificationsEnabled();
    }

    @Override
    public void setPushEnabled(boolean enabled) {
        setPushNotificationsEnabled(enabled);
    }

    @Override
    public Map getSectionStates() {
        return getCdSectionStates();
    }

    /**
     * Expanded sections and partition sections are kept under separate keys, in the comma format
     * of readIds.
     */
    @Override
    public LinkedHashSet getExpandedSections() {
        return readIds("CD_EXPANDED_SECTIONS");
    }

    @Override
    public void setExpandedSections(LinkedHashSet sections) {
        writeIds("CD_EXPANDED_SECTIONS", sections);
    }

    @Override
    public LinkedHashSet getExpandedPartitionSections() {
        return readIds("CD_EXPANDED_PARTITION_SECTIONS");
    }

    @Override
    public void setExpandedPartitionSections(LinkedHashSet sections) {
        writeIds("CD_EXPANDED_PARTITION_SECTIONS", sections);
    }

    /**
     * Reads a comma list into an ordered set: a,b,a gives [a, b]; absent or empty text gives an
     * empty set, never null.
     */
    public final LinkedHashSet readIds(String key) {
        LinkedHashSet result = new LinkedHashSet();
        String stored = store.getString(key);
        if (StringUtils.isNotEmpty(stored)) {
            result.addAll(Arrays.asList(stored.split(",")));
        }
        return result;
    }

    /**
     * Joins in the set's order with commas; null ids store null in place of text. Ids must not
     * contain commas, or readIds would split them.
     */
    public final void writeIds(String key, Collection ids) {
        store.putString(key, ids == null ? null : String.join(",", (Collection<String>) ids));
    }

    /**
     * These time accessors share the keys of the CQE login message and pending task methods,
     * reading -1 when unset.
     */
    @Override
    public long getLastPendingTasksTime() {
        return getLastShownToastPendingTasks();
    }

    @Override
    public void setLastPendingTasksTime(long time) {
        setLastShownToastPendingTasks(time);
    }

    @Override
    public long getPendingTasksRequestTime() {
        return getLastSuccessCqePortalPendingTasks();
    }

    @Override
    public void setPendingPortalTasksLastSuccessTime(long time) {
        setLastSuccessCqePortalPendingTasks(time);
    }

    @Override
    public long getLastLoginMessageTime() {
        return getLastShownCqeLoginMessages();
    }

    @Override
    public void setLastLoginMessagesShownTime(long time) {
        setLastShownCqeLoginMessages(time);
    }

    /**
     * Same key as setLastLoginMessagesShownTime.
     */
    @Override
    public void setCqeMessagesShownTime(long time) {
        setLastShownCqeLoginMessages(time);
    }

    /** The login the stored permission flag was received for. */
    @Override
    public String getStoredLogin() {
        return store.getString("PERMISSION_INFO_LOGIN");
    }

    @Override
    public void setStoredLogin(String login) {
        store.putString("PERMISSION_INFO_LOGIN", login);
    }

    /**
     * A null flag counts as permission granted.
     */
    @Override
    public void setPermissionFlag(Boolean flag) {
        setHasOptionPermission(flag == null || flag);
    }

    @Override
    public boolean isClientModeEnabled() {
        return store.getBoolean("CLIENT_MODE_ENABLED", false);
    }

    /**
     * Resolved by class name as in getLastActiveActivity, so a name that no longer resolves gives
     * null.
     */
    @Override
    public Class getLastActivityClass() {
        return getLastActiveActivity();
    }

    @Override
    public void setLastRootActivity(Class activityClass) {
        setLastActiveActivity(activityClass);
    }

    @Override
    public Class getLastFragmentClass() {
        return getLastActiveFragment();
    }

    @Override
    public Class getLastRootFragment() {
        return getLastActiveFragment();
    }

    @Override
    public String getLastFragmentKey() {
        return getLastActiveFragmentExtra();
    }

    @Override
    public void setFragmentExtraData(String data) {
        setLastActiveFragmentExtra(data);
    }

    @Override
    public void setLastActiveFragmentSubtitle(String subtitle) {
        store.putString("LAST_ACTIVE_FRAGMENT_SUBTITLE", subtitle);
    }

    @Override
    public void setLastPopupTime(long time) {
        store.putLong("LAST_POPUP_TIME", time);
    }

    @Override
    public boolean isMarketDataExpanded() {
        return isMktDataPanelExpanded();
    }

    @Override
    public void setMarketDataExpanded(boolean expanded) {
        setMktDataPanelExpanded(expanded);
    }

    @Override
    public boolean isUnderlyingTabSelected() {
        return isMktDataPanelUnderlyingTabSelected();
    }

    @Override
    public void setUnderlyingTabSelected(boolean selected) {
        setMktDataPanelUnderlyingTabSelected(selected);
    }

    /**
     * CHART_EXCHANGE_TIME_ZONE_BANNER_SEEN is read back by isTipShown.
     */
    @Override
    public void setExchangeTimeZoneApplied(boolean applied) {
        store.putBoolean("CHART_EXCHANGE_TIME_ZONE_APPLIED", applied);
    }

    @Override
    public void setTimeZoneBannerSeen(boolean seen) {
        store.putBoolean("CHART_EXCHANGE_TIME_ZONE_BANNER_SEEN", seen);
    }

    /**
     * Presence-based, like hasFirstTimeUserSeenChartBanner.
     */
    @Override
    public boolean isTimeZoneBannerTimeSet() {
        return hasFirstTimeUserSeenChartBanner();
    }

    @Override
    public void setTimeZoneBannerTime(long time) {
        setFirstTimeUserSeenChartBanner(time);
    }

    @Override
    public void setChartTimeZoneSetByUser(boolean value) {
        setChartExchangeTimeZoneSetByUser(value);
    }

    /**
     * Three names for CHART_TIME_ZONE_TYPE_ID, which initChartTimeZone fills at construction when
     * the exchange time zone is allowed.
     */
    @Override
    public String getChartTimeZone() {
        return getChartTimeZoneTypeId();
    }

    @Override
    public void setChartTimeZone(String id) {
        setChartTimeZoneTypeId(id);
    }

    @Override
    public String getTimeZoneId() {
        return getChartTimeZoneTypeId();
    }

    @Override
    public String getOptionFilterCode() {
        return getOptionExerciseSelectedFilterId();
    }

    /**
     * 10 days when unset.
     */
    @Override
    public int getExpiryDays() {
        return getOptionExerciseExpiringInDays();
    }

    @Override
    public int getSelectedDaysCount() {
        return getOptionExerciseExpiringInDays();
    }

    @Override
    public void setHomepageShown(boolean shown) {
        setShownHomePage(shown);
    }

    /** True once the home page was shown, so later starts open the last screen instead. */
    @Override
    public boolean isHomepageFirst() {
        return isShownHomePage();
    }

    @Override
    public boolean isTableView() {
        return isSimplifiedWatchlistTableMode();
    }

    /** Choosing a style also retires the "new" badge of the style picker. */
    @Override
    public void setTableView(boolean tableView) {
        setSimplifiedWatchlistTableMode(tableView);
        store.putBoolean("WATCHLIST_STYLE_NEW_BADGE_SEEN", true);
    }

    @Override
    public boolean isNewBadgeSeen() {
        return store.getBoolean("WATCHLIST_STYLE_NEW_BADGE_SEEN", false);
    }

    @Override
    public String companySearchSecTypes() {
        return getSearchFilterString();
    }

    @Override
    public boolean isDetailsExpanded() {
        return store.getBoolean("TRADE_DETAILS_EXPANDED", true);
    }

    @Override
    public void setDetailsExpanded(boolean expanded) {
        store.putBoolean("TRADE_DETAILS_EXPANDED", expanded);
    }

    @Override
    public void setFlag(String key, boolean value) {
        store.putBoolean(key, value);
    }

    @Override
    public boolean hasFlag(String key) {
        return store.getFlag(key);
    }

    @Override
    public void clearFlag(String key) {
        removeKey(key);
    }

    /** The notification row shows until the user dismisses it. */
    @Override
    public boolean isWatchlistNotificationDismissed() {
        return !isShownImpactWatchlistNotification();
    }

    @Override
    public void setWatchlistNotificationDismissed(boolean dismissed) {
        setShownImpactWatchlistNotification(!dismissed);
    }

    @Override
    public void setNewsLanguage(String language) {
        setNewsDefaultLanguage(language);
    }

    /**
     * The sent flags share RECURRING_INVESTMENT and RECURRING_TRANSACTIONS with the plain
     * accessors.
     */
    @Override
    public boolean isRecurringInvestmentSent() {
        return isRecurringInvestment();
    }

    @Override
    public void setRecurringInvestmentSent(boolean sent) {
        setRecurringInvestment(sent);
    }

    @Override
    public boolean isRecurringTransactionsSent() {
        return isRecurringTransactions();
    }

    @Override
    public void setRecurringTransactionsSent(boolean sent) {
        setRecurringTransactions(sent);
    }

    /** Whether the user allows screenshots ("Allow screenshots"); the screens are secure when not. */
    @Override
    public boolean getPrivacyFlag() {
        return isAllowScreenshots();
    }

    @Override
    public String getContractDetails4TabsOrder() {
        return store.getString("CD4_TABS_ORDER");
    }

    @Override
    public void setContractDetails4TabsOrder(String order) {
        store.putString("CD4_TABS_ORDER", order);
    }

    @Override
    public String getCountersJson() {
        // none stored yet (a new user): no counters, as CounterMgr reads it
        String counters = getCounters();
        return StringUtils.isNotEmpty(counters) ? counters : "{}";
    }

    /**
     * Returns the stored value without the {} fallback of getCountersJson.
     */
    @Override
    public String countersJson() {
        return getCounters();
    }

    /**
     * Delegates to saveFyiIntro, so the write is queued on the worker.
     */
    @Override
    public void saveIntros(SortedIntroList intros) {
        saveFyiIntro(intros);
    }

    @Override
    public void loadIntros(SortedIntroList intros) {
        // Applies stored records to the given list; nothing is written.
        applyFyiIntro(intros);
    }

    /** The scanner options saved for a scanner type, empty when none. */
    @Override
    public String getStoredString(String key) {
        return store.getString("SCANNER_OPTIONS_" + key, "");
    }

    @Override
    public void putScannerOptions(String scannerType, String options) {
        store.putString("SCANNER_OPTIONS_" + scannerType, options);
    }

    @Override
    public boolean isPricePanelExpanded() {
        return isImpactOrderEntryPricePanelExpanded();
    }

    @Override
    public void setPricePanelExpanded(boolean expanded) {
        setImpactOrderEntryPricePanelExpanded(expanded);
    }

    @Override
    public boolean isDropDownListOpened() {
        return isPortfolioRibbonDropdownOpened();
    }

    @Override
    public void setDropDownListOpened(boolean opened) {
        setPortfolioRibbonDropdownOpened(opened);
    }

    /**
     * Alert sorting shares ALERTS_SORT_TYPE.
     */
    @Override
    public String getSortKey() {
        return getAlertsSortType();
    }

    @Override
    public void setSortKey(String key) {
        setAlertsSortType(key);
    }

    /**
     * Empty or absent filters give null, not an empty list; setFilterKeys with null stores null,
     * so the two round-trip.
     */
    @Override
    public List<String> getFilterKeys() {
        String filters = getAlertsFilters();
        return StringUtils.isEmpty(filters) ? null : Arrays.asList(filters.split(","));
    }

    @Override
    public void setFilterKeys(List<String> keys) {
        setAlertsFilters(keys == null ? null : String.join(",", keys));
    }

    @Override
    public String getBottomNavigationMenu() {
        return getBottomMenuId();
    }

    @Override
    public void setBottomNavigationMenu(String menu) {
        setBottomMenuId(menu);
    }

    @Override
    public void setTransactionHistoryInBottomNav(boolean included) {
        setBottomMenuHasTransactions(included);
    }

    @Override
    public boolean isBottomNavOrderChanged() {
        return isBottomMenuEdited();
    }

    @Override
    public int getBottomNavHintCount() {
        return getBottomMenuHintCounter();
    }

    @Override
    public void setBottomNavHintCount(int count) {
        setBottomMenuHintCounter(count);
    }

    /**
     * The same object getWatchlistStore returns.
     */
    @Override
    public WatchlistStore manageWatchlistStorage() {
        return watchlistStore;
    }

    @Override
    public String getSelectedPage() {
        return getTradeLaunchpadWatchlist();
    }

    @Override
    public void setSelectedPage(String pageName) {
        setTradeLaunchpadWatchlist(pageName);
    }

    @Override
    public Map getChainSettingsByUnderlying(String underlying) {
        return getChainSettings(underlying);
    }

    @Override
    public String storedWatchlists() {
        return getWatchlistListResponseJson();
    }

    @Override
    public void storeWatchlists(String json) {
        setWatchlistListResponseJson(json);
    }

    @Override
    public void bottomNavigationEditorSeen(boolean seen) {
        store.putBoolean("BOTTOM_NAV_EDITOR_SEEN", seen);
    }

    /**
     * Pages and menu id share BOTTOM_MENU_ID.
     */
    @Override
    public String bottomNavigationPages() {
        return getBottomMenuId();
    }

    @Override
    public void saveBottomNavigationPages(String pages) {
        setBottomMenuId(pages);
    }

    /** The menu of the previous app version, kept under the legacy key until it was migrated. */
    @Override
    public String getPreviousBottomNavigationMenu() {
        return getBottomMenuIdLegacy();
    }

    @Override
    public void setPreviousBottomNavigationMenu(String menu) {
        setBottomMenuIdLegacy(menu);
    }

    @Override
    public boolean transactionsInNavBar() {
        return isBottomMenuHasTransactions();
    }

    @Override
    public void saveTransactionsInNavBar(boolean included) {
        setBottomMenuHasTransactions(included);
    }

    @Override
    public boolean isBottomNavHintShown() {
        return isBottomHelpPopupShown();
    }

    @Override
    public void setBottomNavHintShown(boolean shown) {
        setBottomHelpPopupShown(shown);
    }

    /**
     * Saved sections use the CD4_WEB_2_SECTIONS_ key that migrateWebSections fills from legacy
     * data.
     */
    @Override
    public String getSavedSections(String tabId) {
        return getWebSections(tabId);
    }

    @Override
    public void setSections(String tabId, String sections) {
        setWebSections(tabId, sections);
    }

    /** Every section of the tab, shown or not, in the order last saved. */
    @Override
    public String getDefaultSections(String tabId) {
        return getSiblingsSections(tabId);
    }

    @Override
    public void setAllSections(String tabId, String sections) {
        setSiblingsSections(tabId, sections);
    }

    /**
     * An empty string when none is saved, through getStoredString.
     */
    @Override
    public String getScannerOptions(String scannerType) {
        return getStoredString(scannerType);
    }

    @Override
    public String scannerFilters(String scannerType) {
        return getScannerFilters(scannerType);
    }

    @Override
    public String getTradeSortMethodId() {
        return getLastTradeSortId();
    }

    @Override
    public void setTradeSortMethodId(String id) {
        setLastTradeSortId(id);
    }

    @Override
    public boolean isEditorGroupExpanded(String groupId) {
        return isDefaultEditorGroupExpanded(groupId);
    }

    @Override
    public void setEditorGroupExpanded(String groupId, boolean expanded) {
        setDefaultEditorGroupExpanded(groupId, expanded);
    }

    /**
     * Same answer as isOrderManagementEnabled and transactionsInNavBar.
     */
    @Override
    public boolean isOpenInRootContainer() {
        return isBottomMenuHasTransactions();
    }

    /** The order management screen is the transaction history opened from the bottom menu. */
    @Override
    public boolean isOrderManagementEnabled() {
        return isBottomMenuHasTransactions();
    }

    @Override
    public boolean isPrivacyModeSnackbarDismissed() {
        return isPrivacyModeSnackbarMuted();
    }

    @Override
    public void setPrivacyModeSnackbarDismissed(boolean dismissed) {
        setPrivacyModeSnackbarMuted(dismissed);
    }

    /**
     * Defaults to absolute P&L while RELATIVE_PNL_MODE is unset.
     */
    @Override
    public boolean isRelativePnl() {
        return store.getBoolean("RELATIVE_PNL_MODE", false);
    }

    @Override
    public void setPnlMode(boolean relative) {
        store.putBoolean("RELATIVE_PNL_MODE", relative);
    }

    /**
     * Reads SIMPLIFIED_ORDER_ENTRY_MODE, which init forces to true for new users.
     */
    @Override
    public boolean isSimpleMode() {
        return isSimplifiedOrderEntryMode();
    }

    @Override
    public boolean isSimplifiedWatchlistOptedOut() {
        return store.getBoolean("SIMPLIFIED_WATCHLIST_OPTED_OUT", false);
    }

    /**
     * Opening the simplified watchlist once sets the flag that ends the preview in
     * previewSimplifiedWatchList.
     */
    @Override
    public void setSimplifiedWatchlistOpened(boolean opened) {
        setHasTriedOutSimplifiedWatchlist(opened);
    }

    /** The preview of the simplified watchlist is offered until the user opened it once. */
    @Override
    public boolean previewSimplifiedWatchList() {
        return !hasTriedOutSimplifiedWatchlist();
    }

    // The chart time zone tip: allowed until dismissed, shown once, counted from its first showing.

    @Override
    public boolean isTipAllowed() {
        // The tip is allowed only while the user has not set the chart time zone themselves.
        return !isChartExchangeTimeZoneSetByUser();
    }

    @Override
    public boolean isTipDismissed() {
        return isChartExchangeTimeZoneBannerDismissedByUser();
    }

    @Override
    public boolean isTipSuppressed() {
        return isDoNotShowChartExchangeTimeZoneBanner();
    }

    @Override
    public boolean isTipShown() {
        return store.getBoolean("CHART_EXCHANGE_TIME_ZONE_BANNER_SEEN", false);
    }

    @Override
    public boolean isTipTimerStarted() {
        return hasFirstTimeUserSeenChartBanner();
    }

    /**
     * -1 when the timer never started.
     */
    @Override
    public long tipTimerStart() {
        return getFirstTimeUserSeenChartBanner();
    }

    @Override
    public void saveCountersJson(String json) {
        setCounters(json);
    }

    @Override
    public int selectedExpInDays() {
        return getOptionExerciseExpiringInDays();
    }

    @Override
    public void selectedExpInDays(int days) {
        setOptionExerciseExpiringInDays(days);
    }

    @Override
    public String selectedOptionFilterID() {
        return getOptionExerciseSelectedFilterId();
    }

    @Override
    public void selectedOptionFilterID(String id) {
        setOptionExerciseSelectedFilterId(id);
    }

    /**
     * The selected watchlist id is stored under TRADE_LAUNCHPAD_WATCHLIST.
     */
    @Override
    public String selectedWatchlistId() {
        return getTradeLaunchpadWatchlist();
    }

    @Override
    public void storeSelectedWatchlistId(String id) {
        setTradeLaunchpadWatchlist(id);
    }

    /**
     * Goes through setFocusedOrderEntryByDefault, so empty ids are ignored and the whole map is
     * saved.
     */
    @Override
    public void setFocusedTicketEnabled(String conidex, boolean enabled) {
        setFocusedOrderEntryByDefault(conidex, enabled);
    }

    /**
     * Both default to true; migrateShowAllOrders may have seeded them from the legacy flag.
     */
    @Override
    public boolean showCancelledOrders() {
        return isShowCancelledOrders();
    }

    @Override
    public boolean showFilledOrders() {
        return isShowFilledOrders();
    }

    /** The id of the metric the simplified watchlist shows; null before one is chosen. */
    @Override
    public Integer watchlistMetricTypeId() {
        // The stored text is the decimal form written by watchlistMetricTypeId(int), which
        // Integer.valueOf parses back.
        String id = getSimplifiedWatchlistSelectedMetric();
        return StringUtils.isNotEmpty(id) ? Integer.valueOf(id) : null;
    }

    @Override
    public void watchlistMetricTypeId(int id) {
        setSimplifiedWatchlistSelectedMetric(Integer.toString(id));
    }
}
