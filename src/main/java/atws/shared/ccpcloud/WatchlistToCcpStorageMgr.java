/*
 * Keeps the user's stored quote pages (watchlists and scanners) in step with CCP cloud storage.
 * Requests go out through Control. Each reply is parsed into LocalWatchlist pages, merged into
 * UserPersistentStorage and reported to a WatchlistListener; watchlist replies are processed on
 * the worker subsystem, and some listeners repost to the UI thread. Session state lives in static
 * fields: one-shot sync gates for watchlists and scanners, the initial-setup and initial-list
 * flags, and the ids of followed pages, all cleared by resetState. A session sync starts with
 * getWatchlistFromCcpCloud and updateScannersInCcpCloud, and CcpListsSync joins their two outcomes
 * into one result.
 */
package atws.shared.ccpcloud;

import atws.shared.activity.quotes.QuotePageType;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.WorkerSubsystem;
import atws.shared.persistent.ConfigStorage;
import atws.shared.persistent.LocalWatchlist;
import atws.shared.persistent.PersistentSettings;
import atws.shared.persistent.PersistentStoreBase;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.ui.table.RowFilter;
import atws.shared.util.BaseUIUtil;

import ccpcloud.CcpCloudCallbacks;
import ccpcloud.ScannerStorageAction;
import ccpcloud.WatchlistMessages;
import atws.shared.persistent.LocalWatchlist;
import ccpcloud.WatchlistStorageMessage;

import commands.BaseCommand;
import commands.CommandCallback;

import app.contracts.ComboContract;

import control.AppType;
import control.Control;
import control.LinksCache;

import app.nav.AppFacade;

import app.fix.AlertMessage;
import fix.FieldContainer;
import app.fix.FixMessage;
import fix.MessageItem;
import fix.MessageParser;

import links.LinkAvailabilityListener;
import links.LinkInfo;
import links.LinkType;

import app.quote.QuotePersistentItem;

import app.quotes2.QuotePage;
import app.quotes2.QuotePageModel;
import app.quotes2.QuotesPageTracker;

import resources.AndroidResources;

import app.resources.ColorRes;
import app.resources.StringIds;

import atws.contract.info.ScannerContent;
import scanner.ScannerParser;

import session.ActiveSession;

import app.logging.StringUtils;

import app.xml.tags.AlertFieldIds;

import telemetry2.WatchlistCountTelemetryEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import ssoserver.RestWebAppSsoParamsMgr;

import utils.CommonUtils2;
import utils.DirtyTrackingList;
import utils.PrefixedLogger2;
import utils.StringCallback;

public abstract class WatchlistToCcpStorageMgr {

    public static boolean nonGlobalTraderFlag;
    /**
     * Read once at class load from resources. It bounds the names that uniqueCopyName builds and
     * is checked by the static block below.
     */
    public static final int maxNameSymbols = AndroidResources.getInteger(ColorRes.maxWatchlistNameLength);
    /**
     * Set by getWatchlistFromCcpCloud for a new user whose cloud migration is not done. While it
     * is set, createLocalWatchlistMessage builds an init-setup request. GetWatchlistCallback reads
     * and clears it when the list reply arrives.
     */
    public static final AtomicBoolean initialSetupFlag = new AtomicBoolean();
    /**
     * One-shot gate. getWatchlistFromCcpCloud sends a list request only while this is false, and
     * sets it in the same atomic step. So a session sends at most one list request until
     * resetState.
     */
    public static final AtomicBoolean ccpWatchlistSynced = new AtomicBoolean();
    /**
     * Takes the result of each updateScannersInCcpCloud send. A send that returned no request id
     * leaves it false, so scanner sync can be tried again.
     */
    public static final AtomicBoolean scannersSynced = new AtomicBoolean();
    /**
     * Ids of cloud pages recorded as followed this session. trackSubscribedWatchlist adds them,
     * removeWatchlists drops them, resetState clears them, and WatchlistCopyQueue reads them to
     * skip pages. Being copy-on-write, iteration works on a snapshot while other threads change
     * the list.
     */
    public static final List<String> watchlistIds = new CopyOnWriteArrayList<>();
    // first id given to the region default watchlists
    public static int baseIndex = 10;
    /**
     * Used where there is no one to tell: getListener returns it when no quote page model offers a
     * listener, and some requests send their reply here.
     */
    public static final WatchlistListener defaultListener = new EmptyWatchlistListener();
    /**
     * Completion for storage saves that need no follow-up, such as a rename.
     */
    public static final Runnable noOpRunnable = new Runnable() {
        @Override
        public void run() {

        }
    };
    /**
     * Gates only the extra debug lines in the sync paths; other debug lines are logged regardless.
     */
    public static boolean debugLogging = true;
    public static final PrefixedLogger2 log = new PrefixedLogger2("WatchlistToCcpStorageMgr");
    /**
     * Compares pages by cloud id alone. processCcpWlResponse tries it before plain equality when
     * looking for a reply page's local page.
     */
    public static final Comparator<LocalWatchlist> orderComparator = (first, second) -> compareWatchlistIds(first, second);
    /**
     * Set when the first watchlist list is known locally: on the upgrade path, or after an action
     * whose initialListAction() is true. Read through isInitialListLoaded.
     */
    public static final AtomicBoolean initialListLoaded = new AtomicBoolean();

    static {
        // Fails class loading when the configured limit times five is over 200. For example, a
        // limit of 40 passes and 41 throws.
        if (maxNameSymbols * 5 > 200) {
            throw new RuntimeException("Maximum watchlist name symbol count is too high, it must not exceed length limit of unicode escaped form.");
        }
    }

    /**
     * Passes no scanner server name and no autostart parameters, which fits plain watchlist pages.
     */
    public static void savePageWithDefaults(QuotePageType pageType, String id, String name, boolean importReportingCodes, StringCallback cb, boolean sendToServer, boolean selectTab) {
        savePageIntoPersistence(pageType, id, name, importReportingCodes, cb, sendToServer, null, null, selectTab);
    }

    /**
     * Save of new watchlist
     */
    public static void saveWatchlist(String watchlistName, StringCallback callback, boolean selectTab) {
        // A new watchlist has no id yet and is marked for sending, so its pending state is kept.
        savePageWithDefaults(QuotePageType.WATCHLIST, null, watchlistName, false, callback, true, selectTab);
    }


    /**
     * @param sendToServer - if false, the pending state of the new page is reset.
     */
    public static void savePageIntoPersistence(QuotePageType pageType, String id,
                                               String name, boolean importReportingCodes, StringCallback cb,
                                               boolean sendToServer, String scannerServerName,
                                               Object autostartParams, boolean selectTab) {
        PersistentSettings pers = UserPersistentStorage.getSettings();

        // Without user storage nothing is stored, and cb (if given) gets a plain error text rather
        // than a localized one.
        if (pers == null) {
            log.err(".savePageIntoPersistence: user storage isn't initialized");
            if (cb != null) cb.onError("User storage isn't initialized");
            return;
        }

        DirtyTrackingList<LocalWatchlist> watchlist = pers.getWatchlists();
        QuotePage newPage;
        // Watchlist pages are built directly. Any other type goes through createScanner, which
        // needs autostartParams to be a String or null because of the cast.
        if (pageType == QuotePageType.WATCHLIST) {
            newPage = new QuotePage(name, false, false, id, null, importReportingCodes, ActiveSession.context);
        } else {
            newPage = QuotePage.createScanner(id,
                    name,
                    importReportingCodes,
                    scannerServerName,
                    (String) autostartParams,
                    ActiveSession.context
            );
        }
        LocalWatchlist watchlistWrapper = new LocalWatchlist(newPage);
        // Duplicates are found through LocalWatchlist equality with the page just built from id
        // and name.
        int index = watchlist.indexOf(watchlistWrapper);
        if (index > -1) {
            LocalWatchlist existingPage = watchlist.get(index); // already stored watchlist
            // An existing empty page with the same identity is removed by name and replaced. A
            // non-empty one stops the save, and cb gets the localized duplicate-watchlist error.
            if (existingPage.isEmpty()) {
                log.warning(String.format(".saveWatchlistIntoPersistence: replaced local empty watchlist by [id=%s, name=%s]", id, name));
                removeLocalPage(null, existingPage.getName());
            } else {
                log.err(".saveWatchlistIntoPersistence: Attempt to add duplicated watchlist " + newPage);
                if (cb != null) {
                    cb.onError(AndroidResources.getString(StringIds.duplicateWatchlist));
                }
                return;
            }
        }

        if (!sendToServer) {
            newPage.resetPending();
        }

        // New pages always go to the front of the stored list.
        watchlist.add(0, new LocalWatchlist(newPage));

        // The selection changes only after the storage has applied the new list. With selectTab,
        // the selected index goes up by one, so it follows the tab that was selected before the
        // insert at index 0. Otherwise the new page at index 0 is selected.
        pers.setWatchlists(watchlist, new Runnable() {
            @Override
            public void run() {
                if (selectTab) {
                    pers.setSelectedIndex(pers.getSelectedIndex() + 1);
                } else {
                    pers.setSelectedIndex(0);
                }
                // On success cb receives null, not the page or its name.
                if (cb != null) cb.onResult(null);
            }
        });
    }

    /**
     * remove watchlist from storage.
     *
     * @return removed page.
     */
    public static LocalWatchlist removeLocalPage(String pageID, String name) {
        // The probe page gets both pageID and name; which of them decides the match follows
        // LocalWatchlist equality.
        return doActionInLocalStorage(PageAction.REMOVE, pageID, name);
    }

    public static boolean isReservedIdImported() {
        PersistentSettings pers = UserPersistentStorage.getSettings();
        if (pers != null) {
            boolean imported = pers.isReservedIdImported();
            log.debug(".isReservedIdWatchlistsImported watchlistReservedIdImported=" + imported);
            return imported;
        } else {
            log.err(".isReservedIdWatchlistsImported Can't get user persistence");
            return false;
        }
    }

    /**
     * Clears both import flags, so region defaults and reserved-id pages count as not yet
     * imported. Does nothing without user storage.
     */
    public static void clearRegionFlags() {
        PersistentSettings pers = UserPersistentStorage.getSettings();
        if (pers != null) {
            pers.setRegionDefaultsChanged(false);
            pers.setReservedIdImported(false);
        }
    }

    /**
     * The page is looked up by id only, and name becomes its new name.
     */
    public static LocalWatchlist renameLocalPage(String pageID, String name) {
        return doActionInLocalStorage(PageAction.RENAME, pageID, name);
    }

    /**
     * Perform given action with watchlist using its pageId or given name.
     *
     * @return affected watchlist
     */
    public static LocalWatchlist doActionInLocalStorage(PageAction action, String watchlistId, String name) {
        // Returns null without user storage, for a page that is not found, and for an action other
        // than REMOVE or RENAME.
        PersistentSettings pers = UserPersistentStorage.getSettings();
        if (pers == null) {
            WatchlistToCcpStorageMgr.log.err(".doActionInLocalStorage: user storage isn't initialized");
            return null;
        }
        DirtyTrackingList<LocalWatchlist> watchlist = pers.getWatchlists();
        final QuotePage removePage;

        // For RENAME the probe has a null name, because the name argument holds the new name.
        // REMOVE puts the given name on the probe as well as the id.
        if (action == PageAction.RENAME) {
            removePage = new QuotePage(null, false, false, watchlistId, null, false, ActiveSession.context);
        } else {
            removePage = new QuotePage(name, false, false, watchlistId, null, false, ActiveSession.context);
        }
        int index = watchlist.indexOf(new LocalWatchlist(removePage));
        if (index >= 0) {
            LocalWatchlist result;
            if (action == PageAction.REMOVE) {
                result = watchlist.remove(index);
            } else if (action == PageAction.RENAME) {
                result = watchlist.get(index);
                result.setName(name);
            } else {
                WatchlistToCcpStorageMgr.log.err(".doActionInLocalStorage: unknown action=" + action);
                return null;
            }
            // After a removal, the last remaining page is selected once the storage has applied
            // the list; with no pages left the selection is not touched. A rename needs no
            // follow-up.
            pers.setWatchlists(watchlist, action != PageAction.REMOVE ? noOpRunnable : new Runnable() {
                @Override
                public void run() {
                    int size = pers.getWatchlists().size();
                    if (size > 0) {
                        pers.setSelectedIndex(size - 1);
                    }
                }
            });
            // This is the removed page, or the renamed page with its new name already set.
            return result;
        } else {
            WatchlistToCcpStorageMgr.log.warning(String.format(".doActionInLocalStorage: watchlist with ID=%s wasn't found in storage", watchlistId));
            return null;
        }
    }


    public static void removeScannerById(final String id, final StringCallback callback) {
        // The local page is removed only after the server replies. Its name is read first, so the
        // callback can report it after the page is gone.
        getControl().sendMessage(WatchlistMessages.createRemoveScanner(id, null), new CommandCallback() {
            @Override
            public void onReceive(JSONObject jo, AlertMessage msg) {
                String name = null;
                // findWatchlistsByName matches a stored page by id when it has one, so the scanner
                // id finds its page here.
                List<LocalWatchlist> pages = findWatchlistsByName(id);
                if (!CommonUtils2.isCollectionEmpty(pages)) {
                    name = pages.get(0).getName();
                }

                removeLocalPage(id, null);
                if (callback != null) {
                    callback.onResult(name);
                }
            }

            @Override
            public void onFail(String error) {

            }
        });
    }

    public static String uniqueCopyName(List<LocalWatchlist> storedWatchlists, String perfectName, Integer template) {
        // Looks through stored names of the form "(N) perfectName" for the highest N, starting
        // from template, and puts N+1 in front of the copy. Example: with "Tech" and "(2) Tech"
        // stored and template 0, the result is "(3) Tech". A stored "() Tech" counts as 0.
        int nextNumber = template;

        // \Q and \E quote the name, so characters such as "(" or "." in it match literally.
        Pattern numericData = Pattern.compile("\\(([0-9]*)\\) \\Q" + perfectName + "\\E");

        for (LocalWatchlist page : storedWatchlists) {
            Matcher m = numericData.matcher(page.getName());
            // find() is not anchored, so a name that only contains "(N) perfectName" somewhere
            // also counts.
            if (m.find()) {
                String sid = m.group(1);
                int copyNumber = sid.isEmpty() ? 0 : Integer.parseInt(sid);
                if (nextNumber < copyNumber) {
                    nextNumber = copyNumber;
                }
            }
        }

        String prefix = "(" + (nextNumber + 1) + ") ";

        // When prefix plus name is over the limit, the name is cut so that it and the ellipsis
        // take the limit minus the prefix length, and the method calls itself again. Example:
        // limit 10, name "Technology", prefix "(1) ": the name becomes "Techn…", and the second
        // pass gives "(1) Techn…", exactly 10 characters. The second pass starts from the number
        // already found and looks again for copies of the shortened name.
        if (perfectName.length() + prefix.length() > maxNameSymbols) {
            if (prefix.length() > maxNameSymbols) {
                log.err(".generateUniqueNameForPageCopy: can not generate correct length page name. (Huge number)");
            }
            return uniqueCopyName(storedWatchlists, perfectName.substring(0, maxNameSymbols - (prefix.length() + 1)) + "…",
                    nextNumber);
        }
        return prefix + perfectName;
    }

    /**
     * callback receives the name of the created copy
     */
    public static void addWatchlistCopy(QuotePage pageToCopy, final StringCallback callback) {
        // The page limit counts every stored page, watchlists and scanners alike.
        if (canAddWatchlist()) {
            final LocalWatchlist newWatchlist = LocalWatchlist.copyOf(pageToCopy);
            String newName = newWatchlist.getName();

            final PersistentSettings pers = UserPersistentStorage.getSettings();
            if (pers == null) {
                log.err(".addWatchlistCopy: user storage isn't initialized");
                if (callback != null) {
                    callback.onError("User storage isn't initialized");
                }
                return;
            }
            final DirtyTrackingList<LocalWatchlist> watchlist = pers.getWatchlists();

            // The copy keeps the source's name made unique. For example, "Tech" becomes "(1) Tech"
            // when no numbered copy exists.
            newWatchlist.setName(uniqueCopyName(watchlist, newName, 0));

            // new version of the page always should be selected
            watchlist.add(0, newWatchlist);

            // The callback runs after the list is stored and index 0 is selected, and it receives
            // the final unique name.
            pers.setWatchlists(watchlist, new Runnable() {
                @Override
                public void run() {
                    pers.setSelectedIndex(0);
                    if (callback != null) {
                        callback.onResult(newWatchlist.getName());
                    }
                }
            });
        } else {
            callback.onError(AndroidResources.formatString(StringIds.maxPagesReached, Integer.toString(QuotesPageTracker.maxPages)));
        }
    }

    public static boolean isInitialListLoaded() {
        return initialListLoaded.get();
    }

    public static void setInitialListLoaded(boolean val) {
        initialListLoaded.set(val);
    }

    /**
     * Receives the page lists from the loaders below. loadWatchlistByName answers with an empty
     * list on every failure instead of reporting an error.
     */
    public interface ListCallback {
        void onListReceived(List<LocalWatchlist> pagesList);
    }

    /**
     * Returns list of predefined watchlists for the tag of the current region
     *
     * @param cb callback to return list
     */
    public static void getPredefinedWatchlists(final ListCallback cb) {
        // Synchronous: the list comes from ActiveSession for the region's predefined-watchlists
        // tag, and cb runs before this method returns.
        String tag = getControl().getPredefinedWatchlistsTag();
        log.debug("applyRegionDefaultsInt() predefined=" + tag);
        final List<LocalWatchlist> predefinedWatchlists = ActiveSession.getPredefinedWatchlists(tag);
        log.debug(" predefinedWatchlists=" + predefinedWatchlists);
        cb.onListReceived(predefinedWatchlists);
    }

    public static void loadWatchlistByName(final String watchlistName, final ListCallback callback) {
        // First asks for web-app SSO parameters, then for the named top default watchlist through
        // TopDefaultWatchlistRequest. A request error, a reply without contracts and a JSON error
        // all answer callback with an empty Vector.
        RestWebAppSsoParamsMgr.requestParams(AppFacade.getPlatformAccess().getContext(), RestWebAppSsoParamsMgr.SSOTypeForWebApps.REUTERS2,
                new TopDefaultWatchlistRequest(watchlistName, new StringCallback() {
                    @Override
                    public void onError(String err) {
                        callback.onListReceived(new Vector<>());
                    }

                    @Override
                    public void onResult(Object resultObj) {
                        String reply = (String) resultObj;
                        parseContracts(reply);
                    }

                    public void parseContracts(String reply) {
                        try {
                            Vector<LocalWatchlist> lists = new Vector<>();
                            boolean hasSome;
                            JSONObject jsonObject = new JSONObject(reply);
                            // The reply's "no_settings" boolean (false when missing) is later
                            // copied onto the page with setNoSettings.
                            hasSome = jsonObject.optBoolean("no_settings", false);
                            JSONArray contracts = jsonObject.optJSONArray("contracts");
                            if (contracts == null || contracts.length() == 0) {
                                callback.onListReceived(new Vector<>());
                            } else {
                                // All contracts go into one page named with the localized default
                                // watchlist name. Entries that are not objects or have no "conid"
                                // are skipped, so a reply with only such entries still gives one
                                // empty predefined page.
                                QuotePage p = new QuotePage(AndroidResources.getString(StringIds.defaultWatchlistName), false, false, ActiveSession.context);
                                for (int i = 0; i < contracts.length(); i++) {
                                    JSONObject jo = contracts.optJSONObject(i);
                                    if (jo != null && jo.has("conid")) {
                                        p.addRow(new QuotePersistentItem(new ComboContract(jo.getString("conid"))));
                                    }
                                }
                                final LocalWatchlist watchlist = new LocalWatchlist(p);
                                watchlist.setPredefined(true);
                                watchlist.setNoSettings(hasSome);
                                lists.add(watchlist);
                                callback.onListReceived(lists);
                            }
                        } catch (JSONException ex) {
                            callback.onListReceived(new Vector<>());
                        }
                    }
                }));
    }


    public static void removeWatchlists(List<LocalWatchlist> watchlists, final StringCallback callback) {
        // Nothing is sent when cloud watchlists are not allowed or the list is empty; the callback
        // then gets a plain error text.
        if (!isWatchlistStorageAllowed()) {
            if (callback != null) {
                callback.onError("CCP watchlist storage is not allowed");
            }
            return;
        }
        if (CommonUtils2.isCollectionEmpty(watchlists)) {
            if (callback != null) {
                callback.onError("No page was passed to remove");
            }
            return;
        }

        // On success the callback receives the raw reply message.
        getControl().sendWatchlistMessage(WatchlistStorageMessage.createRemove(watchlists), new CcpCloudCallbacks.ResponseCallback() {
            @Override
            public void onError(String err) {
                if (callback != null) {
                    callback.onError(err);
                }
            }

            @Override
            public void onData(JSONObject jo, AlertMessage msg) {
                if (callback != null) {
                    callback.onResult(msg);
                }
            }
        });
        // Ids leave the followed set right after sending, without waiting for the reply. Local
        // pages are not touched here; removeLocalWatchlist removes its page before calling this.
        for (LocalWatchlist w : watchlists) {
            watchlistIds.remove(w.getId());
        }
        log.debug(".removeLocalWatchList: from local storage " + watchlists);
    }

    /**
     * Compares the id strings after StringUtils.notNull. orderComparator uses it to match pages by
     * id.
     */
    public static int compareWatchlistIds(LocalWatchlist w, LocalWatchlist w2) {
        return StringUtils.notNull(w.getId()).compareTo(StringUtils.notNull(w2.getId()));
    }

    /**
     * Receives the outcomes of watchlist and scanner storage requests. Calls may come from the
     * worker subsystem or from reply callbacks, so listeners that touch the UI repost, as
     * createWatchlistSyncTask does.
     */
    public interface WatchlistListener {

        void onScannersUpdate(ScannerStorageAction action, List<LocalWatchlist> list);

        /**
         * Does nothing by default, so a scanner no-change reply is ignored unless a listener
         * overrides this.
         */
        default void onNoScannerChanges(ScannerStorageAction action) {
        }

        void onScannersError(ScannerStorageAction action, String errorString);

        void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list);

        void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString);

        /**
         * By default a no-change reply is reported as an error with a null message. Listeners that
         * only override onWatchlistError therefore treat the two cases the same.
         */
        default void onWatchlistNoChange(WatchlistStorageMessage.WatchlistStorageAction action) {
            onWatchlistError(action, null);
        }

        /**
         * getWatchlistFromCcpCloud calls this right after sending the list request, before any
         * reply arrives.
         */
        void onSyncDone();

        void onTabSelected(LibraryTab tab);
    }

    /**
     * Every listener method here has an empty body. onWatchlistNoChange keeps the interface
     * default, so on this class and its subclasses it forwards to onWatchlistError unless
     * overridden.
     */
    public static class EmptyWatchlistListener implements WatchlistListener {

        @Override
        public void onScannersUpdate(ScannerStorageAction action, List<LocalWatchlist> list) {

        }

        @Override
        public void onScannersError(ScannerStorageAction action, String errorString) {

        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list) {

        }

        @Override
        public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString) {

        }

        @Override
        public void onSyncDone() {

        }

        @Override
        public void onTabSelected(LibraryTab tab) {

        }
    }

    public static boolean getWatchlistFromCcpCloud(final WatchlistListener listener) {
        // Sends the session's one watchlist list request and reports to listener. onSyncDone comes
        // right after the send, and the reply later arrives through GetWatchlistCallback. When the
        // session is not connected, storage is not allowed or the sync was already done, the
        // listener gets onWatchlistNoChange instead. Returns true only when Control gave back a
        // non-empty message id.
        PersistentSettings storage = UserPersistentStorage.getSettings();
        boolean isCcpListsEnabled = isWatchlistStorageAllowed();
        boolean isListsSynced = ccpWatchlistSynced.get();
        log.debug(".getWatchlistFromCcpCloud()" +
                " ccpWatchListsAllowed=" + isCcpListsEnabled +
                " ccpWatchlistStorageSynced=" + isListsSynced +
                "; storage=" + storage);
        if (storage != null) {
            boolean ccpCloudMigrateDone = storage.isCcpCloudMigrateDone();
            boolean trueIsNewUserState = storage.isNewUserState();
            // Initial setup needs all three conditions: cloud watchlists allowed, migration not
            // done, and a new user. For example, a new user without cloud permission is not an
            // initial setup.
            boolean isInitialSetup = isCcpListsEnabled && !ccpCloudMigrateDone && trueIsNewUserState;

            if (debugLogging) {
                log.debug(".getWatchlistFromCcpCloud isNewUserState=" + trueIsNewUserState + "; ccpCloudMigrateDone=" + ccpCloudMigrateDone + ";  markInitialSetup: " + isInitialSetup);
            }
            setInitialSetupFlag(isInitialSetup);

            // The new-user state is used up here, so later calls compute initial setup as false.
            storage.clearNewUserState();
        }
        boolean sessionValid = getControl().isConnected();
        String msgId = null;
        // getAndSet(true) claims the gate atomically, so callers on different threads send at most
        // one request between them.
        if (sessionValid && isCcpListsEnabled && !ccpWatchlistSynced.getAndSet(true)) {

            if (debugLogging) {
                log.debug(".getWatchlistFromCcpCloud ccpWatchlistStorage not Synced");
            }

            WatchlistStorageMessage message = createLocalWatchlistMessage();

            // A null message means there is no user storage. The listener gets an update with a
            // null list and false is returned.
            if (message == null) { // can not perform operation
                listener.onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST, null);
                return false;
            }

            msgId = getControl().sendWatchlistMessage(message, new WatchlistToCcpStorageMgr$GetWatchlistCallback(
                    message,
                    listener
            ));
            if (listener != null) {
                listener.onSyncDone();
            }
        } else if (listener != null) {
            listener.onWatchlistNoChange(WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST);
        }

        return !StringUtils.isEmpty(msgId);
    }

    public static WatchlistListener createWatchlistSyncTask(final WatchlistListener toInvoke) {
        // Wraps toInvoke so that updates and errors reach it on the UI thread, while a no-change
        // reply is forwarded on the calling thread. Before each forward, an action whose
        // initialListAction() is true marks the initial list as loaded.
        log.debug("createWatchlistSyncTask()");
        return new EmptyWatchlistListener() {
            @Override
            public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list) {
                getLogger().debug(String.format("onWatchlistUpdate: action=%s, data:%s", action, list));
                BaseUIUtil.postOnUiThread(() -> notifyUpdate(action, toInvoke, list));
            }

            @Override
            public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString) {
                CommonUtils2.logError("IWatchlistFromCcpListener.onError: action=" + action + ", error: " + errorString);
                BaseUIUtil.postOnUiThread(() -> notifyError(action, toInvoke, errorString));
            }

            @Override
            public void onWatchlistNoChange(WatchlistStorageMessage.WatchlistStorageAction action) {
                onAction(action);
                // Called directly rather than posted, unlike the update and error paths.
                toInvoke.onWatchlistNoChange(action);
            }

            public final void notifyError(WatchlistStorageMessage.WatchlistStorageAction action, WatchlistListener toInvoke, String errorString) {
                onAction(action);
                toInvoke.onWatchlistError(action, errorString);
            }

            public final void notifyUpdate(WatchlistStorageMessage.WatchlistStorageAction action, WatchlistListener toInvoke, List<LocalWatchlist> list) {
                onAction(action);
                toInvoke.onWatchlistUpdate(action, list);
            }

            public void onAction(WatchlistStorageMessage.WatchlistStorageAction action) {
                if (action != null && action.initialListAction()) {
                    setInitialListLoaded(true);
                }
            }
        };
    }

    public static WatchlistListener getListener() {
        // Uses the storage manager of the current quote page model when there is one, otherwise
        // the no-op defaultListener, so the result is never null.
        final QuotePageModel model = AppFacade.getSubscriptionHost().getState();
        final WatchlistListener watchlistListener = model != null ? model.getStorageManager() : null;
        return watchlistListener != null ? watchlistListener : defaultListener;
    }


    /**
     * Copies pages to the cloud one at a time. Each step takes the next page and fetches its
     * snapshot with the queue as listener. The reply, whether update or error, schedules the next
     * step on the worker subsystem, and onDone runs once the list is used up. Pages with no id, or
     * whose id is already followed, are skipped without a request.
     */
    public static class WatchlistCopyQueue extends EmptyWatchlistListener {
        public LocalWatchlist pendingWatchlist;
        public final List<LocalWatchlist> pendingList = new ArrayList<>();
        public final Runnable onDone;

        public WatchlistCopyQueue(final List<LocalWatchlist> sourceWatchlists, final Runnable onDone) {
            pendingList.addAll(sourceWatchlists);
            this.onDone = onDone;

            // The first step is posted rather than run inline, so construction returns before any
            // request goes out.
            scheduleOnUiThread();
        }

        public static void continueCopy(WatchlistCopyQueue queue) {
            queue.copyNextWatchlist();
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list) {
            scheduleOnUiThread();
        }

        /**
         * An error also moves on to the next page; the failed page is not tried again.
         */
        @Override
        public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString) {
            restartQueue();
        }

        public final void restartQueue() {
            scheduleOnUiThread();
        }

        public final void scheduleOnUiThread() {
            WorkerSubsystem.getInstance().post(new Runnable() {
                @Override
                public void run() {
                    WatchlistCopyQueue.continueCopy(WatchlistCopyQueue.this);
                }
            });
        }

        public final void copyNextWatchlist() {
            if (CommonUtils2.isCollectionEmpty(pendingList)) {
                onDone.run();
                return;
            }
            // Pages are taken from the front, so they are copied in source order.
            final LocalWatchlist copyWatchlist = pendingList.remove(0);
            String wlId = copyWatchlist.getId();

            // skip watchlists without id or already subscribed
            if (!StringUtils.isEmpty(wlId) && !getWatchlistIds().contains(wlId)) {
                pendingWatchlist = copyWatchlist;
                fetchWatchlistSnapshot(copyWatchlist, this);
            } else {
                // A skipped page leads straight to the next step on the same call stack, without
                // posting.
                copyNextWatchlist();
            }
        }
    }

    /**
     * Brings the stored pages up to date from the cloud (a snapshot of each page that has a cloud
     * id), then runs onDone once every request has answered. Without cloud storage, or with no
     * such page, onDone runs at once.
     */
    public static void updateWatchlists(List<LocalWatchlist> pages, final Runnable onDone) {
        // Only pages with a non-empty id are fetched; the rest do not count.
        List<LocalWatchlist> cloudPages = new ArrayList<>();
        for (LocalWatchlist page : pages) {
            if (StringUtils.isNotEmpty(page.getId())) {
                cloudPages.add(page);
            }
        }
        if (!isWatchlistStorageAllowed() || cloudPages.isEmpty()) {
            onDone.run();
            return;
        }
        // Counts down once per answer, whether update or error; a no-change reply reaches
        // onWatchlistError through the interface default. onDone runs on the answer that brings
        // the count to zero, on whatever thread delivers it. Example: three cloud pages mean
        // onDone after the third answer.
        final java.util.concurrent.atomic.AtomicInteger pending = new java.util.concurrent.atomic.AtomicInteger(cloudPages.size());
        WatchlistListener listener = new EmptyWatchlistListener() {
            @Override
            public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list) {
                answered();
            }

            @Override
            public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString) {
                answered();
            }

            private void answered() {
                if (pending.decrementAndGet() == 0) {
                    onDone.run();
                }
            }
        };
        for (LocalWatchlist page : cloudPages) {
            fetchWatchlistSnapshot(page, listener);
        }
    }

    public static void fetchWatchlistSnapshot(LocalWatchlist message,
                                              final WatchlistListener listener) {
        // An error carries the snapshot message's action. Data goes through
        // handleWatchlistSnapshot, so it is merged into storage by sendUpdate on the worker
        // subsystem.
        final WatchlistStorageMessage snapshotMsg = WatchlistStorageMessage.createSnapshot(message);
        CcpCloudCallbacks.ResponseCallback callb = new CcpCloudCallbacks.ResponseCallback() {
            @Override
            public void onError(String err) {
                getLogger().err(".getWatchlistSnapshot failed:" + err);
                listener.onWatchlistError(snapshotMsg.getAction(), err);
            }

            @Override
            public void onData(JSONObject jo, AlertMessage msg) {
                handleWatchlistSnapshot(listener, msg);
            }
        };
        getControl().sendSnapshotRequest(snapshotMsg, callb);
    }

    /**
     * Reads the stored page from the cloud and follows its changes: each reply reaches the
     * listener as a snapshot does, errors as onWatchlistError. Returns the request id, with which
     * Control cancels the subscription (null when not connected).
     */
    public static String fetchAndSubscribe(LocalWatchlist watchlist, final WatchlistListener listener) {
        final WatchlistStorageMessage subscribeMsg = WatchlistStorageMessage.createGetAndSubscribe(watchlist);
        return getControl().sendSubscription(subscribeMsg, new CcpCloudCallbacks.ResponseCallback() {
            @Override
            public void onError(String err) {
                getLogger().err(".fetchAndSubscribe failed:" + err);
                listener.onWatchlistError(subscribeMsg.getAction(), err);
            }

            @Override
            public void onData(JSONObject jo, AlertMessage msg) {
                handleWatchlistSnapshot(listener, msg);
            }
        });
    }

    /**
     * Returns an empty list without user storage; otherwise the stored pages whose type equals
     * pageType.
     */
    public static List<LocalWatchlist> getLocalWatchlists(QuotePageType pageType) {
        PersistentStoreBase pers = UserPersistentStorage.getSettings();
        if (pers == null) {
            return new ArrayList<>();
        } else {
            return BaseUIUtil.filterList(pers.getWatchlists(),
                    given -> matchesType(pageType, (LocalWatchlist) given));
        }
    }

    public static boolean matchesType(QuotePageType pageType, LocalWatchlist item) {
        return item.getType() == pageType;
    }

    public static WatchlistStorageMessage createLocalWatchlistMessage() {
        // Chooses the first watchlist request. It is an init-setup request for a fresh setup, and
        // save-on-upgrade when there are watchlists but no page has a cloud id or hash. Otherwise
        // it is a list request with the non-empty local watchlists. Returns null only when there
        // is no user storage.
        UserPersistentStorage pers = UserPersistentStorage.getInstance();
        if (pers == null) {
            return null;
        }

        boolean isInitialSetup = initialSetupFlag.get();
        log.debug("createLocalWatchlist() initialSetup=" + isInitialSetup);
        if (isInitialSetup) {
            log.debug("fresh setup: client starts from scratch");
            // No local pages are sent in the init-setup case.
            return WatchlistStorageMessage.createInitSetup();
        }

        if (debugLogging) {
            log.debug("non fresh run.");
        }
        List<LocalWatchlist> watchlists = getLocalWatchlists(QuotePageType.WATCHLIST);

        // ignore & remove local watchlists that are empty
        List<LocalWatchlist> emptyWatchLists = new ArrayList<>();
        for (LocalWatchlist w : watchlists) {
            if (w.isEmpty()) {
                emptyWatchLists.add(w);
            }
        }

        if (!CommonUtils2.isCollectionEmpty(emptyWatchLists)) {
            watchlists.removeAll(emptyWatchLists);
        }

        // When the storage carries the PAPER_PROD_MIGRATION_APPLIED flag, the ids and hashes of
        // the pages about to be sent are cleared. The flag is then cleared, so this happens only
        // once.
        if (pers.hasFlag("PAPER_PROD_MIGRATION_APPLIED")) {
            log.info("createLocalWatchlist: migrated watchlists, reset CCP Cloud attributes", true);
            for (LocalWatchlist w : watchlists) {
                w.setId("");
                w.setHash("");
            }
            pers.clearFlag("PAPER_PROD_MIGRATION_APPLIED");
        }

        boolean hasCppCloudAttribute = hasCcpAttribute(QuotePageType.WATCHLIST);

        if (debugLogging) {
            log.debug("hasCppCloudAttribute=" + hasCppCloudAttribute);
        }

        // check if we have watchlists without CCPCloudAttribute
        if (!hasCppCloudAttribute && !CommonUtils2.isCollectionEmpty(watchlists)) {
            if (debugLogging) {
                log.debug("have watchlists but without CppCloudAttribute - upgrade case = saveWatchlistOnUpgrade");
            }
            // The upgrade path also marks region defaults as imported and the initial list as
            // loaded before the request is sent.
            setRegionDefaultsImported(true);
            setInitialListLoaded(true);

            return WatchlistStorageMessage.createSaveOnUpgrade(watchlists);
        } else { // else - we have own watchlist - just listWatchlist normally
            if (debugLogging) {
                log.debug("no watchlists or have CppCloudAttribute - just normal listWatchlist");
            }
            return WatchlistStorageMessage.createListWatchlist(watchlists);
        }

    }

    public static void setRegionDefaultsImported(boolean defaultsImported) {
        PersistentSettings persSettings = UserPersistentStorage.getSettings();
        if (persSettings != null) {
            persSettings.setRegionDefaultsImported(defaultsImported);
        }
    }

    /**
     * A no-change notification that does nothing for a null listener. With the interface default
     * this becomes onWatchlistError(action, null).
     */
    public static void notifyListener(WatchlistListener listener, WatchlistStorageMessage.WatchlistStorageAction action) {
        if (listener != null) {
            listener.onWatchlistNoChange(action);
        }
    }

    public enum PageAction {REMOVE, RENAME}

    public enum LibraryTab {USER, SYSTEM}

    public static boolean isScannerStorageAllowed() {
        // Both permission checks read Control's auth store on every call, so they follow
        // permission changes during the session.
        return getControl().getAuthStore().allowsCcpScanners();
    }

    public static boolean isWatchlistStorageAllowed() {
        return getControl().getAuthStore().allowsCcpWatchlists();
    }

    public static PrefixedLogger2 getLogger() {
        return log;
    }

    public static Control getControl() {
        return Control.getInstance();
    }

    public static Control getControlApp() {
        return getControl();
    }

    public static WatchlistListener getCurrentListener() {
        return getListener();
    }

    public static void setInitialSetupFlag(boolean initialSetup) {
        initialSetupFlag.set(initialSetup);
    }

    public static AtomicBoolean getInitialSetupFlag() {
        return initialSetupFlag;
    }

    public static void addWatchlistToCcp(String serverName,
                                         final boolean importReportingToWatcHList,
                                         String accountId,
                                         String autostartParams,
                                         final StringCallback cb) {
        // First step of adding a scanner: saves a new scanner page built from these arguments.
        // When the reply carries an id, it continues with addScannerFromLibrary for that id and
        // the server name from the reply. A reply without an id fails with its ERROR field.
        List<LocalWatchlist> lists = new ArrayList<>();
        lists.add(new LocalWatchlist(QuotePage.createScanner(null, serverName, importReportingToWatcHList, accountId, autostartParams, ActiveSession.context)));
        getControl().sendMessage(WatchlistMessages.createSaveScanners(lists), new CommandCallback() {
            @Override
            public void onReceive(JSONObject jo, AlertMessage msg) {
                String scannerId = msg.getField(AlertFieldIds.ID.id());
                String servName = msg.getField(AlertFieldIds.NAME.id());
                if (StringUtils.isNotEmpty(scannerId)) {
                    addScannerFromLibrary(scannerId, servName, importReportingToWatcHList, cb);
                } else {
                    // The text from the ERROR field is passed on as it is; the field may be
                    // absent.
                    onFail(msg.getField(AlertFieldIds.ERROR.id()));
                }
            }

            @Override
            public void onFail(String err) {
                if (cb != null) {
                    cb.onError(err);
                }
            }
        });
    }

    public static boolean isRegionDefaultsImported() {
        PersistentSettings pers = UserPersistentStorage.getSettings();
        if (pers != null) {
            boolean isImported = pers.isRegionDefaultsImported();
            log.debug(".isRegionDefaultWatchlistsImported: watchlistRegionDefaultsImported=" + isImported);
            return isImported;
        } else {
            log.err(".isRegionDefaultWatchlistsImported: Can't get user persistence");
            return false;
        }
    }

    public static void subscribeScanner(final String autoSearch, boolean importReportingCodes, final StringCallback callback) {
        // autoSearch is both the run request's argument and the scanner id given to the result.
        getControl().sendMessage(WatchlistMessages.createRunScanner(autoSearch),
                new WatchlistToCcpStorageMgr$RunScannerCallback(autoSearch, callback, importReportingCodes));
    }

    public static void savePageFromCcp(QuotePageType pageType, String id, String name, boolean importReportingCodes, StringCallback cb, boolean sendToServer, String scannerServerName, Object autostartParams, boolean callbackOnSelectedTab) {
        // Same as savePageIntoPersistence. ScannerAddResponse calls it with sendToServer false, so
        // the stored page's pending state is reset.
        savePageIntoPersistence(pageType, id, name, importReportingCodes, cb, sendToServer, scannerServerName, autostartParams, callbackOnSelectedTab);
    }

    public static void processCcpScannersResponse(AlertMessage msgProxy, final WatchlistListener listener,
                                                  final boolean sendPageUpdateIfNotValid) {
        // Merges a scanner reply into storage. Matched pages are removed if the reply marks them
        // deleted, otherwise updated. Unknown pages are added only for a SAVE action and are
        // logged otherwise. When anything changed, every stored page has its pending state reset,
        // the list is saved and the listener gets onScannersUpdate with the parsed scanners. When
        // nothing changed, it gets onNoScannerChanges.
        final ScannerStorageAction act = ScannerStorageAction.findActionById(msgProxy.getField(AlertFieldIds.ACTION.id()));
        final List<LocalWatchlist> scanners = parseWatchlistResponse(QuotePageType.SCANNER, msgProxy);
        log.verbose(".processCcpScannersResponse:" + act + ":" + scanners);
        UserPersistentStorage pers = UserPersistentStorage.getInstance();
        List<LocalWatchlist> localList = pers.getWatchlists();
        List<LocalWatchlist> pendingRemove = new ArrayList<>();
        boolean update = false;
        for (LocalWatchlist item : scanners) {
            int index = localList.indexOf(item);
            if (index >= 0) {
                LocalWatchlist localPage = localList.get(index);
                if (WatchlistStorageMessage.isDeleted(item)) {
                    pendingRemove.add(localPage);
                } else if (!localPage.update(item, sendPageUpdateIfNotValid, null)) {
                    // A page whose update reports no change does not count toward saving.
                    continue;
                }
            } else {
                if (act != ScannerStorageAction.SAVE) {
                    log.err(String.format(".processCcpScannersResponse: failed to find %s with name='%s', id='%s'", item.getType(), item.getName(), item.getId()));
                    continue;
                }
                if (!sendPageUpdateIfNotValid) {
                    // reset hash for remote page if it is going to be sent.
                    item.setHash("");
                }
                // Added remote pages go to the end of the stored list.
                localList.add(item);
            }
            update = true;
        }

        if (!CommonUtils2.isCollectionEmpty(pendingRemove)) {
            localList.removeAll(pendingRemove);
            log.info(".processCcpWlResponse: removed watchlist:" + pendingRemove, true);
        }

        if (update) {
            for (final LocalWatchlist page : localList) {
                page.resetPending();
            }
            // Passes false as the second save argument, where the upgrade path of
            // processCcpWlResponse passes true. The listener is told only after the save
            // completes.
            pers.saveWatchlists(localList, false, new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onScannersUpdate(act, scanners);
                    }
                }
            });
        } else if (listener != null) {
            listener.onNoScannerChanges(act);
        }
    }

    public static List<LocalWatchlist> findWatchlistsByName(final String name) {
        // A page with an id matches only when its id equals the argument; a page without an id
        // matches by name. So "12" finds the page with id 12, while "Tech" finds only a page named
        // Tech that has no id.
        return BaseUIUtil.filterList(ActiveSession.getPersistentStore().getWatchlists(),
                new RowFilter() {
                    public boolean matchesName(LocalWatchlist row) {
                        String wlId = row.getId();
                        if (StringUtils.isNotEmpty(wlId)) {
                            return StringUtils.equals(wlId, name);
                        }
                        return StringUtils.equals(row.getName(), name);
                    }

                    @Override
                    public boolean accept(Object row) {
                        return matchesName((LocalWatchlist) row);
                    }
                });
    }

    public static int indexOfWatchlistById(String id) {
        // Gives -1 when no stored page has that id or there is no persistent store.
        return indexOfWatchlist((Predicate<LocalWatchlist>) page -> hasId(id, page));
    }

    public static int indexOfWatchlist(Predicate predicate) {
        PersistentStoreBase storage = ActiveSession.getPersistentStore();
        if (storage != null) {
            int index = 0;
            for (LocalWatchlist page : (List<LocalWatchlist>) storage.getWatchlists()) {
                if (predicate.test(page)) {
                    return index;
                }
                index++;
            }
        }
        return -1;
    }

    public static boolean hasId(String id, LocalWatchlist page) {
        return StringUtils.equals(page.getId(), id);
    }

    public static void resetState() {
        // Session reset: clears the sync gates, the setup and list flags and the followed ids.
        // After it, the next getWatchlistFromCcpCloud and updateScannersInCcpCloud send again.
        initialSetupFlag.set(false);
        initialListLoaded.set(false);
        ccpWatchlistSynced.set(false);
        scannersSynced.set(false);
        watchlistIds.clear();
    }

    /**
     * onApplied runs after new pages are in the storage list; onEmpty runs when there was nothing
     * to apply.
     */
    public interface WatchlistSyncCallback {
        void onEmpty();

        void onApplied();
    }

    public static void handleWatchlistSnapshot(WatchlistListener listener, final AlertMessage msgProxy) {
        sendUpdate(listener, msgProxy);
    }

    public static void sendUpdate(final WatchlistListener listener, final AlertMessage msgProxy) {
        // All processing is posted to the worker subsystem, and the listener is called from there.
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                String actionId = msgProxy.getField(AlertFieldIds.ACTION.id());
                WatchlistStorageMessage.WatchlistStorageAction action = WatchlistStorageMessage.parseAction(actionId);
                // An action that cannot be parsed is reported as an error with a null action.
                if (action == null) {
                    getLogger().err(".sendUpdate: unknown action =" + actionId);
                    listener.onWatchlistError(null, "unknown action =" + actionId);
                    return;
                }
                // Unsubscribe replies are dropped without calling the listener.
                if (action == WatchlistStorageMessage.WatchlistStorageAction.UNSUBSCRIBE) {
                    return;
                }
                try {
                    List<LocalWatchlist> list = parseWatchlists(QuotePageType.WATCHLIST, msgProxy);
                    // An empty or missing page list is reported as an error carrying the reply's
                    // ERROR field.
                    if (CommonUtils2.isCollectionEmpty(list)) {
                        listener.onWatchlistError(action, msgProxy.getField(AlertFieldIds.ERROR.id()));
                    } else {
                        // Replies handled here never count as initial setup.
                        processWatchlistResponse(action, list, listener, false);
                    }
                } catch (Exception ex) {
                    getLogger().logException(".sendUpdate", ex);
                    listener.onWatchlistError(action, ex.getMessage());
                }
            }
        });
    }

    public static void processWatchlistResponse(WatchlistStorageMessage.WatchlistStorageAction wlAction,
                                                List<LocalWatchlist> respItems,
                                                WatchlistListener listener,
                                                boolean wasInitialSetup) {
        processCcpWlResponse(wlAction, respItems, listener, wasInitialSetup);
    }

    public static void processCcpWlResponse(final WatchlistStorageMessage.WatchlistStorageAction wlAction,
                                            List<LocalWatchlist> respItems,
                                            final WatchlistListener listener,
                                            boolean wasInitialSetup) {
        // Applies a watchlist reply in one of three ways. INIT_SETUP replaces the local watchlists
        // with reserved-id pages or region defaults. Before cloud migration, the local list is
        // saved unchanged as the upgrade result. Otherwise each reply page is merged into its
        // local page. Every path ends with flushPending.
        log.debug(".processCcpWlResponse: wasInitialSetup=" + wasInitialSetup + "; wlAction=" + wlAction + "; respItems=" + respItems);

        final UserPersistentStorage pers = UserPersistentStorage.getInstance();
        final DirtyTrackingList<LocalWatchlist> localWlList = pers.getWatchlists();
        PersistentSettings settings = UserPersistentStorage.getSettings();
        // Missing settings count as migrated, which also keeps the upgrade branch below from using
        // null settings.
        boolean ccpCloudMigrateDone = settings == null || settings.isCcpCloudMigrateDone();

        log.debug(".processCcpWlResponse: ccpCloudMigrateDone=" + ccpCloudMigrateDone + "; localWlList=" + localWlList);

        final List<LocalWatchlist> updatedWlList = new ArrayList<>();
        final List<LocalWatchlist> pendingRemove = new ArrayList<>();

        // process WLAction
        if (wlAction == WatchlistStorageMessage.WatchlistStorageAction.INIT_SETUP) {
            if (debugLogging) {
                log.debug(".processCcpWlResponse: process INIT_SETUP message");
            }
            // onApplied saves the whole local list and reports it as the update; onEmpty reports
            // no change.
            processCcpWlResponseInit(respItems, localWlList, new WatchlistSyncCallback() {
                @Override
                public void onApplied() {
                    updatedWlList.addAll(localWlList);

                    WatchlistToCcpStorageMgr.applyWatchlistUpdate(
                            listener,
                            wlAction,
                            pers,
                            localWlList,
                            updatedWlList,
                            pendingRemove,
                            true,
                            false);
                }

                @Override
                public void onEmpty() {
                    WatchlistToCcpStorageMgr.notifyListenerAction(listener, wlAction);
                }
            });
            flushPending();
            return;
        }

        // process all actions except INIT_SETUP
        if (debugLogging) {
            log.debug(".processCcpWlResponse: process other message: " + wlAction.name() + ";  ccpCloudMigrateDone=" + ccpCloudMigrateDone);
        }
        if (!ccpCloudMigrateDone) { // Upgrade scenario
            log.debug(".processCcpWlResponse: upgrading to CCP watchlists");
            // The reply's pages are not merged here; the current local list is saved and reported
            // as it is.
            updatedWlList.addAll(localWlList);

            setRegionDefaultsImported(true);
            setInitialListLoaded(true);
            // the subscribed page came: it is migrated, and its later replies are merged page by page
            settings.setCloudMigrateDone(wlAction == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE);

            // clearPending true keeps the pages' pending states; resetEtfSubs true is passed on to
            // the save.
            applyWatchlistChanges(
                    listener,
                    wlAction,
                    pers,
                    localWlList,
                    updatedWlList,
                    pendingRemove,
                    true,
                    true);

            flushPending();

            return;
        }

        for (LocalWatchlist respItem : respItems) {
            // Looks for the local page by id first through orderComparator, then by plain
            // equality.
            int index = localWlList.indexOf(respItem, orderComparator);
            if (index < 0) {
                index = localWlList.indexOf(respItem);
            }
            if (index >= 0) {
                LocalWatchlist watchlist = localWlList.get(index);
                boolean updated;
                if (WatchlistStorageMessage.isDeleted(respItem)) {
                    pendingRemove.add(watchlist);
                    updated = true;
                } else if (watchlist.update(respItem, wlAction.saveHashValue(), null)) {
                    updatedWlList.add(watchlist);
                    updated = true;
                } else {
                    updated = false;
                }
                // Tracking runs for every matched page, changed or not.
                trackSubscribedWatchlist(watchlist, respItem, wlAction);

                // Each changed page saves the whole list and notifies the listener with all pages
                // updated so far. So one reply with three updated pages gives three saves and
                // three onWatchlistUpdate calls, with payloads of one, two and three pages.
                // Deleted pages count as changed but are not in the payload.
                if (updated) {
                    applyWatchlistChanges(
                            listener,
                            wlAction,
                            pers,
                            localWlList,
                            updatedWlList,
                            pendingRemove,
                            false,
                            false);
                } else {
                    // An unchanged page gives its own no-change notification.
                    WatchlistToCcpStorageMgr.notifyListener(listener, wlAction);
                }
            } else {
                log.err(String.format(".processCcpWlResponse: failed to find watchlist with name='%s', id='%s'", respItem.getName(), respItem.getId()));
            }
        }
        flushPending();
    }

    public static void applyWatchlistUpdate(WatchlistListener listener,
                                            WatchlistStorageMessage.WatchlistStorageAction wlAction,
                                            UserPersistentStorage pers,
                                            final List<LocalWatchlist> localWlList,
                                            final List<LocalWatchlist> updatedWlList,
                                            final List<LocalWatchlist> pendingRemove,
                                            boolean resetPending,
                                            boolean keepETFSubscription) {
        applyWatchlistChanges(listener, wlAction, pers, localWlList, updatedWlList, pendingRemove, resetPending, keepETFSubscription);
    }

    public static void notifyListenerAction(WatchlistListener listener, WatchlistStorageMessage.WatchlistStorageAction action) {
        notifyListener(listener, action);
    }

    public static void trackSubscribedWatchlist(LocalWatchlist watchlist, LocalWatchlist respItem, final WatchlistStorageMessage.WatchlistStorageAction wlAction) {
        // Records a reply page's id as followed when it is not yet recorded and either the action
        // is GET_AND_SUBSCRIBE, or it is LIST_WATCHLIST and the local hash equals the reply's
        // ignoring case. && binds before ||, so the hash check applies only to LIST_WATCHLIST.
        // Empty ids are never recorded.
        String updatedId = respItem.getId();
        if (!StringUtils.isEmpty(updatedId)) {
            if (!watchlistIds.contains(updatedId) && (wlAction == WatchlistStorageMessage.WatchlistStorageAction.GET_AND_SUBSCRIBE ||
                    wlAction == WatchlistStorageMessage.WatchlistStorageAction.LIST_WATCHLIST && CommonUtils2.equalsIgnoreCase(watchlist.getHash(), respItem.getHash()))) {
                watchlistIds.add(updatedId);
            }
        }
    }

    public static void applyWatchlistChanges(final WatchlistListener listener,
                                             final WatchlistStorageMessage.WatchlistStorageAction wlAction,
                                             final UserPersistentStorage pers,
                                             final List<LocalWatchlist> localList,
                                             final List<LocalWatchlist> payload,
                                             final List<LocalWatchlist> pendingRemove,
                                             boolean clearPending,
                                             boolean resetEtfSubs) {
        // Removals are applied to localList before it is saved.
        if (!CommonUtils2.isCollectionEmpty(pendingRemove)) {
            localList.removeAll(pendingRemove);
            log.info(".changed: removed watchlist:" + pendingRemove, true);
        }

        // When clearPending is false, every page in localList has its pending state reset before
        // the save.
        if (!clearPending) {
            for (LocalWatchlist l : localList) {
                l.resetPending();
            }
        }
        // Observers are notified, and the listener gets payload as the update, only after the
        // storage has saved.
        pers.saveWatchlists(localList, resetEtfSubs, new Runnable() {
            @Override
            public void run() {
                pers.notifyWatchlistsChanged();
                if (listener != null) {
                    listener.onWatchlistUpdate(wlAction, payload);
                }
            }
        });
    }

    /**
     * Applies the watchlists with reserved ids from the payload, or the region defaults if there are none.
     */
    public static void processCcpWlResponseInit(final List<LocalWatchlist> payload,
                                                final List<LocalWatchlist> localWlList,
                                                final WatchlistSyncCallback callback) {

        log.debug(".processCcpWlResponseInit - processCcpWlResponseInit");

        List<LocalWatchlist> reservedIdPages = new ArrayList<>();
        // A reserved id is a numeric id from 1 to 99, as isReservedIdString checks.
        for (LocalWatchlist page : payload) {
            log.debug(" page=" + page);
            if (isReservedIdString(page.getId())) {
                reservedIdPages.add(page);
            }
        }
        log.debug(".processCcpWlResponseInit reservedIdPages=" + reservedIdPages);
        PersistentSettings pSettings = UserPersistentStorage.getSettings();
        if (reservedIdPages.isEmpty()) {
            // The null listener makes applyRegionDefaultsToStorage record that region defaults
            // changed, instead of selecting a tab.
            applyRegionDefaults(localWlList, null, true, callback);
        } else {
            // Every local watchlist-type page is replaced by the reserved-id pages at the front of
            // the list; scanners stay.
            localWlList.removeAll(getLocalWatchlists(QuotePageType.WATCHLIST));
            localWlList.addAll(0, reservedIdPages);
            log.debug(".processCcpWlResponseInit added watchlists with reserved IDs from CCP cloud " + reservedIdPages);

            setRegionDefaultsImported(true);
            if (pSettings != null) {
                pSettings.setReservedIdImported(true);
            }
            callback.onApplied();
        }
    }

    public static void applyRegionDefaults(final List<LocalWatchlist> localWatchlists,
                                           final WatchlistListener listener,
                                           final boolean selectTab,
                                           final WatchlistSyncCallback callback) {

        // getPredefinedWatchlists answers synchronously, so the storage change and the callback
        // happen before this method returns.
        final ListCallback cb = predefinedWatchlists -> applyRegionDefaultsToStorage(localWatchlists, listener, selectTab, callback, predefinedWatchlists);

        // Records that a non-global trader got region defaults;
        // syncWatchlists(WatchlistSyncCallback) uses this flag up once.
        if (AppType.impactNonGlobalTrader()) {
            nonGlobalTraderFlag = true;
        }

        getPredefinedWatchlists(cb);
    }

    public static void loadRegionDefaultWatchlists(final ListCallback listCallback) {
        // The value of the first WATCHLIST link names the watchlist to load. A link error, or no
        // link at all, loads with a null name.
        LinksCache.getInstance().requestLinks(LinkType.WATCHLIST, new LinkAvailabilityListener() {

            @Override
            public void onError(String errMsg) {
                WatchlistToCcpStorageMgr.requestWatchlistByName(null, listCallback);
            }

            @Override
            public void onLinksLoaded(Map linksMap) {
                List linkInfos = (List) linksMap.get(LinkType.WATCHLIST.getKey());
                LinkInfo linkInfo;
                String watchlistId;
                if (CommonUtils2.isNotEmpty(linkInfos) && (linkInfo = (LinkInfo) linkInfos.get(0)) != null) {
                    watchlistId = linkInfo.getValue();
                } else {
                    watchlistId = null;
                }

                WatchlistToCcpStorageMgr.requestWatchlistByName(watchlistId, listCallback);
            }
        });
    }

    public static boolean isReservedIdString(String id) {
        // An id is reserved when it parses as an int from 1 to 99. For example, "7" and "99" are
        // reserved, but "0", "100", "abc", empty and null are not. Region default ids numbered
        // from baseIndex ("10", "11", …) fall inside this range.
        boolean reserved = false;
        if (StringUtils.isNotEmpty(id)) {
            try {
                int value = Integer.parseInt(id);
                if (value >= 1 && value <= 99) {
                    reserved = true;
                }
            } catch (NumberFormatException nfe) {
            }
        }
        return reserved;
    }

    public static void sendWatchListMessage(final WatchlistStorageMessage msgToSend, final WatchlistListener listener) {
        log.debug(".sendWatchListMessage() message=" + msgToSend);
        // Every reply is merged through sendUpdate on the worker subsystem. A failed send is
        // reported with the sent message's action.
        getControl().sendWatchlistMessage(msgToSend, new CcpCloudCallbacks.ResponseCallback() {
            @Override
            public void onError(String err) {
                getLogger().err(".saveWatchList failed:" + err);
                listener.onWatchlistError(msgToSend.getAction(), err);
            }

            @Override
            public void onData(JSONObject jo, AlertMessage msg) {
                handleWatchlistSnapshot(listener, msg);
            }
        });
    }

    /**
     * Reads the cloud copy of the stored page with that id (or name) into the storage, following
     * its later changes when subscribe is set. cb hears on the UI thread of the applied page (its
     * id) or of the error; a page that is not stored is an error.
     */
    public static void syncWatchlist(final String id, final StringCallback cb, boolean subscribe) {
        List<LocalWatchlist> pages = findWatchlistsByName(id);
        if (CommonUtils2.isCollectionEmpty(pages)) {
            cb.onError("No watchlist " + id);
            return;
        }
        LocalWatchlist page = pages.get(0);
        sendWatchListMessage(subscribe ? WatchlistStorageMessage.createGetAndSubscribe(page) : WatchlistStorageMessage.createForWatchlist(page),
                new EmptyWatchlistListener() {
                    @Override
                    public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list) {
                        BaseUIUtil.postOnUiThread(() -> cb.onResult(id));
                    }

                    @Override
                    public void onWatchlistNoChange(WatchlistStorageMessage.WatchlistStorageAction action) {
                        BaseUIUtil.postOnUiThread(() -> cb.onResult(id));
                    }

                    @Override
                    public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString) {
                        BaseUIUtil.postOnUiThread(() -> cb.onError(errorString));
                    }
                });
    }

    public static void sendWatchlistUpdate(final LocalWatchlist watchlist, final WatchlistListener listener) {
        sendWatchListMessage(WatchlistStorageMessage.createSave(Collections.singletonList(watchlist)), listener);
    }

    public static void sendWatchlistRequest(LocalWatchlist watchlist) {
        // Pages without a cloud id are not requested. The reply is still merged into storage
        // through sendUpdate; only the listener is the no-op default.
        if (watchlist != null && !StringUtils.isEmpty(watchlist.getId())) {
            sendWatchListMessage(WatchlistStorageMessage.createForWatchlist(watchlist), defaultListener);
        }
    }

    public static String getAndSubscribeForWatchlist(LocalWatchlist watchlist, final WatchlistListener listener) {
        // Scanner pages use a get-scanner request and the scanner reply path with
        // sendPageUpdateOnIdMatch true. Other pages subscribe and go through sendUpdate. On error,
        // the action is read back from the request to choose the listener method. Returns
        // Control's subscription id.
        final boolean isScanner = watchlist.getType() == QuotePageType.SCANNER;
        final FixMessage requestMessage;
        if (isScanner) {
            requestMessage = WatchlistMessages.createGetScanner(watchlist.getId(), watchlist.getHash());
        } else {
            requestMessage = WatchlistStorageMessage.createGetAndSubscribe(watchlist);
        }
        CcpCloudCallbacks.ResponseCallback callb = new CcpCloudCallbacks.ResponseCallback() {
            @Override
            public void onData(JSONObject jo, AlertMessage msg) {
                if (isScanner) {
                    WatchlistToCcpStorageMgr.processScannersReply(msg, listener, true);
                } else {
                    WatchlistToCcpStorageMgr.handleWatchlistSnapshot(listener, msg);
                }
            }

            @Override
            public void onError(String err) {
                getLogger().err(".getAndSubscribeForWatchlist failed:" + err);
                String actionId = AlertFieldIds.ACTION.getValue(requestMessage);
                if (isScanner) {
                    listener.onScannersError(ScannerStorageAction.findActionById(actionId), err);
                } else {
                    listener.onWatchlistError(WatchlistStorageMessage.parseAction(actionId), err);
                }
            }
        };
        return getControl().sendSubscription(requestMessage, callb);
    }

    public static void addScannerFromLibrary(String autoSearch,
                                             String serverName,
                                             boolean importReportingCodes,
                                             final StringCallback callback) {
        // Refused with the max-pages text when the page limit is reached. Otherwise the steps are:
        // get-scanner, then ScannerAddCallback sends list-scanners for that id and hash, then
        // ScannerAddResponse stores the page locally.
        if (canAddWatchlist()) {
            getControl().sendMessage(WatchlistMessages.createGetScanner(autoSearch, null),
                    new WatchlistToCcpStorageMgr$ScannerAddCallback(autoSearch, serverName, importReportingCodes, callback));
        } else {
            callback.onError(AndroidResources.formatString(StringIds.maxPagesReached, Integer.toString(QuotesPageTracker.maxPages)));
        }
    }

    public static void saveWatchList(List<LocalWatchlist> watchlists, boolean isSaveOnUpgrade) {
        if (CommonUtils2.isCollectionEmpty(watchlists)) {
            log.warning(".saveWatchList: nothing to to send to IServer");
            return;
        }
        log.debug(".saveWatchList() saveOnUpgrade=" + isSaveOnUpgrade + "; watchlist=" + watchlists);
        // Reports to the current listener. Without permission, that listener gets a SAVE error
        // with a null message and nothing is sent.
        WatchlistListener actualListener = getListener();
        if (!isWatchlistStorageAllowed()) {
            actualListener.onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction.SAVE, null);
        } else {
            WatchlistStorageMessage msg;
            if (isSaveOnUpgrade) {
                msg = WatchlistStorageMessage.createSaveOnUpgrade(watchlists);
            } else {
                msg = WatchlistStorageMessage.createSave(watchlists);
            }
            sendWatchListMessage(msg, actualListener);
        }
    }

    public static void saveNewWatchlist(
            final String id,
            final String name,
            final boolean importReportingCodes,
            Runnable onDone) {
        // Stores the page locally with its pending state reset and no tab selection, then copies
        // it through the queue. The queue skips it when the id is empty or already followed, and
        // onDone runs either way once the queue is done.
        savePageWithDefaults(QuotePageType.WATCHLIST, id, name, importReportingCodes,
                null, false, false);
        final List<LocalWatchlist> watchlists = Collections.singletonList(new LocalWatchlist(new QuotePage(name,
                false, false, id, null, importReportingCodes, ActiveSession.context)));
        saveWatchlistsIfNeeded(watchlists, onDone);
    }

    /**
     * Copies the given watchlists through CCP cloud when the watchlist storage is allowed.
     */
    public static void saveWatchlistsIfNeeded(List watchlists, final Runnable onDone) {
        // The raw list must hold LocalWatchlist items. onDone runs at once when CCP watchlists
        // aren't allowed or the list is empty.
        final Control c = Control.getInstance();
        boolean syncNeeded = c.getAuthStore().allowsCcpWatchlists() && !CommonUtils2.isCollectionEmpty(watchlists);
        if (syncNeeded) {
            new WatchlistCopyQueue(watchlists, onDone);
        } else {
            onDone.run();
        }
    }

    public static void requestWatchlistByName(final String watchlistName, final ListCallback callback) {
        loadWatchlistByName(watchlistName, callback);
    }

    public static void removeLocalWatchlist(final String wId, final StringCallback cb) {
        List<LocalWatchlist> pages = findWatchlistsByName(wId);
        // The name is read before removal, so cb can report it. The cloud removal is sent only
        // when a local page was removed and has no callback; cb gets the name without waiting for
        // it.
        final String name = !CommonUtils2.isCollectionEmpty(pages) ? pages.get(0).getName() : null;
        final LocalWatchlist removedPage = removeLocalPage(wId, null);

        if (removedPage != null) {
            removeWatchlists(Collections.singletonList(removedPage), null);
        }
        if (cb != null) {
            cb.onResult(name);
        }
    }

    /**
     * extract data from response message and convert to local watchlists
     *
     * @param msg -- response message
     * @return list of LocalWatchlist
     */
    public static List<LocalWatchlist> parseWatchlists(final QuotePageType pageType, AlertMessage msg) {
        return parseWatchlistResponse(pageType, msg);
    }

    public static List<LocalWatchlist> parseWatchlistResponse(QuotePageType pageType, AlertMessage msg) {
        String data = msg.getRawData();
        int idField = AlertFieldIds.ID.id();
        // Items are split on the ID field when the reply has one, otherwise on NAME. In both cases
        // the ID field is then read from each item.
        List items = MessageParser.parseItems(msg.getFieldSet().contains(idField) ? idField : AlertFieldIds.NAME.id(), data);
        List<LocalWatchlist> pages = new ArrayList<>();
        MessageParser.parseValues(new int[]{AlertFieldIds.NAME.id()}, data, false);
        Iterator iterator = items.iterator();
        while (iterator.hasNext()) {
            FieldContainer item = (MessageItem) iterator.next();
            String id = item.getString(idField);
            String hash = item.getString(AlertFieldIds.HASH.id());
            String name = item.getString(AlertFieldIds.NAME.id());
            // The raw timestamp goes through WatchlistStorageMessage.toTimestamp before it is put
            // on the page.
            long timestamp = item.getLong(AlertFieldIds.TIMESTAMP.id());
            String pageData = item.getString(AlertFieldIds.DATA.id());
            QuotePage page = new QuotePage(pageType, name, false, false, id, hash, WatchlistStorageMessage.toTimestamp(timestamp), ActiveSession.context);
            if (StringUtils.isNotEmpty(pageData)) {
                // Scanner data is kept as text. Watchlist data is JSON whose "I" array holds one
                // row per item.
                if (pageType == QuotePageType.SCANNER) {
                    page.setScannerParams(pageData);
                } else {
                    try {
                        JSONArray rows = new JSONObject(pageData).optJSONArray("I");
                        for (int i = 0; rows != null && i < rows.length(); i++) {
                            page.addRow(QuotePersistentItem.fromJson(rows.getJSONObject(i)));
                        }
                    } catch (JSONException ex) {
                        // A malformed row set is logged, and the page is kept with the rows read
                        // before the error.
                        log.logException(".parseWatchlistResponse", ex);
                    }
                }
            }
            pages.add(new LocalWatchlist(page));
        }
        return pages;
    }

    public static boolean hasCcpAttribute(QuotePageType type) {
        // True when any stored page of the type has a non-empty hash or id.
        // createLocalWatchlistMessage and updateScannersInCcpCloud take false as the sign to send
        // an upgrade request.
        for (LocalWatchlist item : getLocalWatchlists(type)) {
            String hash = item.getHash();
            String id = item.getId();
            if (StringUtils.isNotEmpty(hash) || StringUtils.isNotEmpty(id)) {
                return true;
            }
        }
        return false;
    }

    public static List<String> getWatchlistIds() {
        return watchlistIds;
    }

    public static void applyNewOnesOnUpdate(WatchlistSyncCallback syncCallback, List<LocalWatchlist> loadedWatchlists) {

        // Works on a copy of the stored list. Watchlist-type pages are replaced by the loaded ones
        // at the front, and these get ids from baseIndex. Every page is marked modified and the
        // copy is saved, after which SaveCompletion reports onApplied. An empty load only calls
        // onEmpty.
        if (!loadedWatchlists.isEmpty()) {
            final UserPersistentStorage storage = UserPersistentStorage.getInstance();

            final List<LocalWatchlist> fullList = new ArrayList<>(storage.getWatchlists());

            fullList.removeAll(getLocalWatchlists(QuotePageType.WATCHLIST));
            fullList.addAll(0, loadedWatchlists);
            for (int i = 0; i < loadedWatchlists.size(); i++) {
                LocalWatchlist predef = loadedWatchlists.get(i);
                predef.setId(String.valueOf(baseIndex + i));
            }

            for (LocalWatchlist wl : fullList) {
                wl.getPage().setModified(true);
            }
            storage.setWatchlists(fullList, new WatchlistToCcpStorageMgr$SaveCompletion(storage, syncCallback));
        } else {
            syncCallback.onEmpty();
        }

    }

    public static void applyRegionDefaultsToStorage(List<LocalWatchlist> localWatchlists, WatchlistListener listener,
                                                    boolean selectTab, WatchlistSyncCallback callback, List<LocalWatchlist> predefinedWatchlists) {
        // Changes the passed list in place: local watchlist-type pages are swapped for the
        // predefined ones at the front. With three predefined pages and baseIndex 10, they get the
        // ids "10", "11" and "12".
        localWatchlists.removeAll(getLocalWatchlists(QuotePageType.WATCHLIST));
        localWatchlists.addAll(0, predefinedWatchlists);
        for (int i = 0; i < predefinedWatchlists.size(); i++) {
            LocalWatchlist predef = predefinedWatchlists.get(i);
            predef.setId(String.valueOf(baseIndex + i));
        }

        log.debug(String.format("applyRegionDefaults:added RegionDefaults watchlists %s", predefinedWatchlists));

        setRegionDefaultsImported(true);

        // With no listener, the change is recorded in the region-defaults-changed setting. With a
        // listener, it is asked to show the system tab only when selectTab is set.
        if (listener == null) {
            PersistentSettings persSettings = UserPersistentStorage.getSettings();
            if (persSettings != null) {
                persSettings.setRegionDefaultsChanged(true);
            }
        } else if (selectTab) {
            listener.onTabSelected(LibraryTab.SYSTEM);
        }

        // This method always ends with onApplied and never calls onEmpty.
        callback.onApplied();
    }

    public static boolean canAddWatchlist() {
        // Counts stored pages of every type, and missing storage counts as zero. For example, when
        // the count equals QuotesPageTracker.maxPages, adding is refused.
        PersistentStoreBase pers = UserPersistentStorage.getSettings();
        DirtyTrackingList<LocalWatchlist> currentSettings = pers != null ? pers.getWatchlists() : null;
        int count = CommonUtils2.isCollectionEmpty(currentSettings) ? 0 : currentSettings.size();

        return count < QuotesPageTracker.maxPages;
    }

    public static void sendRemoveScannersMessage(List toRemove) {
        // Sent only with scanner permission and a non-empty list; the reply is only logged.
        if (isScannerStorageAllowed() && !CommonUtils2.isCollectionEmpty(toRemove)) {
            getControl().sendMessage(WatchlistMessages.createRemoveScanners(toRemove), new BaseCommand() {
                @Override
                public void onFail(String error) {
                    getLogger().err(".sendRemoveScannersMsg FAIL: " + error);
                }

                @Override
                public void onMessage(AlertMessage alertMsgProxy) {
                    getLogger().err(".sendRemoveScannersMsg OK: " + alertMsgProxy);
                }
            });
        }
    }

    /**
     * Sends the scanners to CCP cloud: the stored network scanners on first migration, otherwise the local scanner list.
     */
    public static boolean updateScannersInCcpCloud(final WatchlistListener listener) {
        Control control = getControl();

        // Runs at most once per session while connected and allowed. scannersSynced takes the send
        // result, so a send that got no id can be tried again.
        if (control.isConnected() && control.getAuthStore().allowsCcpScanners() && !scannersSynced.get()) {

            boolean hasEvident = hasCcpAttribute(QuotePageType.SCANNER);

            boolean ccpMigrateDone = false;
            final PersistentSettings settings = UserPersistentStorage.getSettings();
            if (settings != null && settings.isScannersMigrated()) {
                ccpMigrateDone = true;
            }

            log.info(String.format("updateScannersInCcpCloud: %s, Scanners migration flag=%s",
                    hasEvident ? "Some scanner already is as Watchlist" : "No any scanners as Watchlist",
                    ccpMigrateDone ? "DONE" : "Not Performed"), true);

            final FixMessage requestMessage;
            // The upgrade path needs three things: no scanner page has a cloud id or hash, the
            // scanners were not migrated, and the config holds scanner text. Each parsed scanner
            // is wrapped in DirectDebitAccount for the upgrade message.
            if (!hasEvident && !ccpMigrateDone &&
                    !StringUtils.isEmpty(ConfigStorage.instance.getScanners())) { // NW scanners to CCP Cloud
                List netScanners = ScannerParser.parse(ConfigStorage.instance.getScanners());
                List<DirectDebitAccount> wrappedScanners = new ArrayList<>();
                for (ScannerContent scanner : (List<ScannerContent>) netScanners) {
                    wrappedScanners.add(new DirectDebitAccount(scanner));
                }
                requestMessage = WatchlistMessages.createUpgradeScanners(wrappedScanners);
            } else { // CCPcloud Scanners to CCPcloud
                requestMessage = WatchlistMessages.createListScanners(
                        getLocalWatchlists(QuotePageType.SCANNER)
                );
            }

            // The action is read back from the built request, so the reply and error handlers know
            // which kind of request was sent.
            final ScannerStorageAction action = ScannerStorageAction.findActionById(requestMessage.getFieldValue(AlertFieldIds.ACTION.id()));
            final boolean migratedFlag = ccpMigrateDone;

            boolean messageSent = StringUtils.isNotEmpty(control.sendMessage(requestMessage, new BaseCommand() {
                @Override
                public void onMessage(AlertMessage alertMsgProxy) {
                    // A reply to a SAVE action is reported as no change. Other replies are merged
                    // through processScannersReply with sendPageUpdateOnIdMatch false.
                    if (action != ScannerStorageAction.SAVE) {
                        processScannersReply(alertMsgProxy, listener, false);
                    } else {
                        listener.onNoScannerChanges(action);
                    }

                    // The migrated mark is set after any reply, whatever it contains, when it was
                    // not set before.
                    if (!migratedFlag && settings != null) {
                        settings.setScannersMigrated(true);
                    }
                }

                @Override
                public void onFail(String error) {
                    getLogger().err(".sendScannersInCcpCloudListOrUpgrade error = " + error);
                    listener.onScannersError(action, error);
                }
            }));
            // When nothing was sent, this method does not call the listener at all.
            scannersSynced.set(messageSent);
            return messageSent;
        }

        return false;
    }

    public static void saveScanners(final List watchlists) {
        if (CommonUtils2.isCollectionEmpty(watchlists)) {
            log.warning(".saveScanners: nothing to to send to IServer");
            return;
        }

        log.debug(".saveScanners scanners: " + watchlists);

        // Without permission it returns silently; no listener is told.
        if (!isScannerStorageAllowed()) {
            return;
        }

        WatchlistMessages pMsg = WatchlistMessages.createSaveScanners(watchlists);

        getControl().sendMessage(pMsg, new BaseCommand() {

            @Override
            public void onFail(String error) {
                getLogger().debug(".saveScanners failed: " + error);
            }

            @Override
            public void onMessage(AlertMessage alertMsgProxy) {
                // The reply is merged with sendPageUpdateOnIdMatch true and reported to the
                // listener that is current when the reply arrives.
                processScannersReply(alertMsgProxy, getCurrentListener(), true);
            }
        });
    }

    public static void processScannersReply(AlertMessage respMsgProxy,
                                            WatchlistListener listener,
                                            boolean sendPageUpdateOnIdMatch) {
        processCcpScannersResponse(respMsgProxy, listener, sendPageUpdateOnIdMatch);
    }

    public static void flushPending() {
        // Sends the watchlist count telemetry; every path of processCcpWlResponse ends here.
        WatchlistCountTelemetryEvent.sendWatchlistTelemetry();
    }

    /**
     * Loads Region-Default Watchlists once after they were applied for a non global trader and saves them.
     */
    public static void syncWatchlists(final WatchlistSyncCallback callback) {
        // The flag is cleared before loading, so one setting of nonGlobalTraderFlag leads to at
        // most one load.
        if (!nonGlobalTraderFlag) {
            callback.onEmpty();
            return;
        }
        nonGlobalTraderFlag = false;
        loadRegionDefaultWatchlists(loadedWatchlists -> applyNewOnesOnUpdate(callback, loadedWatchlists));
    }

    /**
     * Starts a watchlist sync and a scanner sync that report to the listener.
     *
     * @return the number of sync requests sent
     */
    public static int syncWatchlists(CcpListsSync listener) {
        // Flags are reset first, so only answers from this round decide the result. If the scanner
        // side sends nothing, it never reports, so its flag stays unset; only a forced finish such
        // as scheduleRetry then ends the round.
        listener.resetFlags();
        int sent = 0;
        if (getWatchlistFromCcpCloud(listener)) {
            sent++;
        }
        if (updateScannersInCcpCloud(listener)) {
            sent++;
        }
        return sent;
    }

    public static boolean isPending(int requestsSent) {
        return requestsSent > 0;
    }

    public static boolean isSyncInProgress(CcpListsSync listener) {
        return listener.syncInProgress.get();
    }

    public static boolean canEditWatchlists() {
        return isWatchlistStorageAllowed();
    }

    public static boolean canEditScanners() {
        return isScannerStorageAllowed();
    }

    public static void saveWatchlists(List watchlists, Runnable onDone) {
        saveWatchlistsIfNeeded(watchlists, onDone);
    }

    /**
     * Stops following the stored page's changes; a page without id was never followed. The reply
     * needs no handling.
     */
    public static void unsubscribeWatchlist(LocalWatchlist watchlist) {
        if (watchlist != null && StringUtils.isNotEmpty(watchlist.getId())) {
            sendWatchListMessage(WatchlistStorageMessage.createUnsubscribe(watchlist), defaultListener);
        }
    }

    /**
     * The watchlist listener of a screen that shows the stored pages.
     */
    public interface IWatchlistFromCcpListener extends WatchlistListener {
    }

    /**
     * The sync listener of a screen: reports one watchlist sync and one scanner sync together.
     */
    public abstract static class IWatchlistSyncListener extends CcpListsSync {
    }

    /**
     * Collects one watchlist outcome and one scanner outcome and calls onSyncResult once both are
     * known. Each listener callback posts a flag change to the UI thread. A flag stays null until
     * its outcome arrives, and becomes true only for an update. syncInProgress stops a second
     * onSyncResult until resetFlags.
     */
    public abstract static class CcpListsSync extends EmptyWatchlistListener {

        /**
         * Null until this round's watchlist outcome arrives.
         */
        public AtomicBoolean watchlistsSynced;
        public AtomicBoolean scannersSynced;
        public AtomicBoolean syncInProgress = new AtomicBoolean();

        @Override
        public void onScannersUpdate(ScannerStorageAction action, List<LocalWatchlist> list) {
            getLogger().verbose(".CcpListsSync.onScannersUpdate: " + action);
            // Only a real scanner update counts as success; no change and errors both give false.
            updateFlags(null, Boolean.TRUE);
        }

        @Override
        public void onNoScannerChanges(ScannerStorageAction action) {
            getLogger().verbose(".CcpListsSync.noChangesFound: " + action);
            updateFlags(null, Boolean.FALSE);
        }

        @Override
        public void onScannersError(ScannerStorageAction action, String errorString) {
            getLogger().verbose(".CcpListsSync.noChangesFound: " + action);
            updateFlags(null, Boolean.FALSE);
        }

        @Override
        public void onWatchlistUpdate(WatchlistStorageMessage.WatchlistStorageAction action, List<LocalWatchlist> list) {
            getLogger().verbose(".CcpListsSync.onWatchlistUpdate: " + action);
            updateFlags(Boolean.TRUE, null);
        }

        @Override
        public void onWatchlistError(WatchlistStorageMessage.WatchlistStorageAction action, String errorString) {
            getLogger().verbose(".CcpListsSync.onError: " + action);
            updateFlags(Boolean.FALSE, null);
        }

        @Override
        public void onWatchlistNoChange(WatchlistStorageMessage.WatchlistStorageAction action) {
            getLogger().verbose(".CcpListsSync.noChangesFound: " + action);
            // No change gives false here, the same as an error.
            updateFlags(Boolean.FALSE, null);
        }

        public final void updateFlags(Boolean watchLists, Boolean scanners) {
            // Posting moves the flag change and tryFinish onto the UI thread.
            BaseUIUtil.postOnUiThread(
                    () -> applyFlags(watchLists, scanners)
            );
        }

        public final void tryFinish(boolean forceCheck) {
            // Example: after a watchlist update the flags are (true, null) and nothing happens. A
            // scanner error then makes them (true, false), and onSyncResult(true, false) runs
            // once.
            if (syncInProgress.get()) {
                return;
            }
            // forceCheck reports even while a flag is still null; the unset flag goes to
            // onSyncResult through CommonUtils2.isTrue.
            if (forceCheck || watchlistsSynced != null && scannersSynced != null) {
                markInProgress();
                onSyncResult(CommonUtils2.isTrue(watchlistsSynced), CommonUtils2.isTrue(scannersSynced));
            }
        }

        public final void applyFlags(Boolean watchLists, Boolean scanners) {
            if (watchLists != null) {
                // A new AtomicBoolean replaces the field rather than the old one being set,
                // because the field may still be null.
                this.watchlistsSynced = new AtomicBoolean(watchLists.booleanValue());
            }
            if (scanners != null) {
                this.scannersSynced = new AtomicBoolean(scanners.booleanValue());
            }
            tryFinish(false);
        }

        public final void resetFlags() {
            // Starts a new round. It must run before the requests are sent, as
            // syncWatchlists(CcpListsSync) does, because a reset after an answer arrived would
            // throw that answer away.
            this.watchlistsSynced = null;
            this.scannersSynced = null;
            syncInProgress.set(false);
        }

        public final void markInProgress() {
            syncInProgress.set(true);
        }

        public final void retryFinish() {
            tryFinish(true);
        }

        /**
         * Called at most once per round, with false for an outcome that failed, had no change or,
         * under a forced finish, never arrived.
         */
        public abstract void onSyncResult(boolean watchlistsResult, boolean scannersResult);

        public void postReset() {
            // Posting puts the reset in the same UI-thread queue as the flag changes.
            BaseUIUtil.postOnUiThread(() -> resetFlags());
        }

        public void postMarkInProgress() {
            BaseUIUtil.postOnUiThread(() -> markInProgress());
        }

        public void scheduleRetry() {
            // Forces a result 5000 ms later with whatever outcomes have arrived by then; nothing
            // happens if a result was already reported.
            BaseTwsPlatform.postDelayed(() -> retryFinish(), 5000L);
        }
    }
}
