/*
 * Keeps the app-wide persisted state in one key-value store: the quotes list, message and dialog
 * flags, SSL statuses, misc URLs, known users, layouts, the web-app file index, intro records and
 * four token stores. It also keeps files under the app's private files folder, such as cached
 * images and videos, web-app files and images prepared for sharing. The constructor reads every
 * part from the store in a fixed order and then empties the social-shared folder. Each part is
 * written back as one serialized string under its own key through saveStorage or saveValue, and
 * several saves are posted to the worker thread instead of running on the caller. A single
 * process-wide reference is kept in a static field set by setInstance and cleared by destroy, and
 * watchlist calls are forwarded to the logged-in user's store.
 */
package atws.shared.persistent;

import app.intro.IntroStorage;
import app.nav.AppFacade;
import app.nav.ConnectionHost;
import app.logging.StringUtils;
import app.contracts.ComboContract;
import app.tst.access.StTokenAccessor;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import atws.shared.app.BaseClient;
import atws.shared.app.BaseTwsPlatform;
import atws.shared.app.MiscUrlsProcessor;
import atws.shared.app.WorkerSubsystem;
import atws.shared.ui.table.LayoutManager;

import com.connection.auth2.LoadedTokenData;

import storage.AvailabilityRecord;
import storage.Persistable;
import storage.TextDeserializable;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import utils.Base64Codec;
import utils.CommonUtils2;
import utils.DirtyTrackingList;
import utils.LogThreadManager;
import utils.UrlSchemeChecks;

public class SharedPersistentStorage extends CloseAllPositionsStorage implements PersistentStorage {

    /**
     * Key of the intro records in the key-value store, shared by saveNewIntro and initNewIntro so
     * both use the same entry.
     */
    public static final String NEW_INTRO_STORAGE_ID = "NEW_INTRO_STORAGE_ID";

    /**
     * Null until setInstance runs and again after destroy, so static callers such as
     * getLogUploadSetting check for null before using it.
     */
    public static SharedPersistentStorage instance;

    public final Context context;
    /**
     * The one key-value store that every part of this class is read from and written to, opened in
     * the constructor before any part is loaded.
     */
    public final PersistentKeyValueStore storage2;

    public final FeatureIntroManager featureIntro = FeatureIntroManager.getInstance();

    /**
     * Its dirty flag decides whether runAfterQuotesLoaded saves before running its action;
     * loadQuotes refills this same list object in place.
     */
    public DirtyTrackingList quotes = new DirtyTrackingList();

    /**
     * Maps an app conid string to its QuotePersistentItem; getCachedContract fills it on demand
     * and clearCachedContracts empties it.
     */
    public final Map layoutCache = new HashMap();

    /**
     * String map stored under "messages"; putMessage and addDialog write to it and save the whole
     * map each time.
     */
    public final AvailabilityRecord messages = new AvailabilityRecord() {
        @Override
        public Format getFormat() {
            return STRING_MAP_FORMAT;
        }
    };

    /**
     * Keys act as flags with empty values: addDialogKey adds one and saves, and hasDialog tests
     * for it.
     */
    public final AvailabilityRecord dialogs = new AvailabilityRecord() {
        @Override
        public Format getFormat() {
            return STRING_MAP_FORMAT;
        }
    };

    public final AvailabilityRecord preCheckedDialogs = new AvailabilityRecord() {
        @Override
        public Format getFormat() {
            return STRING_MAP_FORMAT;
        }
    };

    public final DataAvailabilityList dataAvailability = new DataAvailabilityList();

    public final ConmanSslStatusStorage conmanSsl = new ConmanSslStatusStorage();

    public final MiscUrlStorage miscUrls = new MiscUrlStorage();

    public final KnownUsersStorage knownUsers = new KnownUsersStorage();

    public final IntroStorage newIntro = new IntroStorage();

    /**
     * Maps each saved web-app file name to the URL it came from, and is rewritten under
     * "web_app_files" after every saveWebAppFile.
     */
    public final AvailabilityRecord webAppFiles = new AvailabilityRecord() {
        @Override
        public Format getFormat() {
            return STRING_MAP_FORMAT;
        }
    };

    /**
     * Each token store gets a save action that serializes that same store under its own key; the
     * action can name the field it is being built for because it only runs later, from
     * notifySaved, after the field has been assigned.
     */
    public final TokenStorage tstStorage = new TokenStorage("TST: ",
            new Runnable() {
                @Override
                public void run() {
                    saveStorage(tstStorage, "tst");
                }
            });

    public final TokenStorage stStorage = new TokenStorage(StTokenAccessor.logTag,
            new Runnable() {
                @Override
                public void run() {
                    saveStorage(stStorage, "st_storage");
                }
            });

    public final TokenStorage pstStorage = new TokenStorage("PST: ",
            new Runnable() {
                @Override
                public void run() {
                    saveStorage(pstStorage, "pst_storage");
                }
            });

    public final TokenStorage sstStorage = new TokenStorage("SST: ",
            new Runnable() {
                @Override
                public void run() {
                    saveStorage(sstStorage, "sst_storage");
                }
            });

    /**
     * Order matters: ConfigStorage must be set up before initTradeSettings and initPstStorage read
     * it, and storage2 must exist before any init step reads from it. initUpgradeState runs after
     * initMessages and initDialogs, so the key it adds goes into the records that were already
     * loaded and is saved with them.
     */
    public SharedPersistentStorage(final Context ctx) {
        context = ctx;
        ConfigStorage.initInstance(context);
        storage2 = new PersistentKeyValueStore("atws.app.persistance.storage", context);
        loadQuotes();
        initMessages();
        initDialogs();
        initUpgradeState();
        initPreCheckedDialogs();
        initDataAvailability();
        initConmanSsl();
        initLayouts();
        initMiscUrls();
        initKnownUsers();
        initWebAppFiles();
        initTstStorage();
        initStStorage();
        initPstStorage();
        initSstStorage();
        initTradeSettings();
        initNewIntro();
        // Removes the images written for sharing in earlier runs and leaves an empty folder.
        cleanupSocialSharedStorage();
        loaded = true;
    }

    /** Set once the constructor read every part of the store. */
    public boolean loaded;

    @Override
    public boolean isLoaded() {
        return loaded;
    }

    public static SharedPersistentStorage getInstance() {
        return instance;
    }

    public static void setInstance(final SharedPersistentStorage newStorage) {
        CommonUtils2.logWithFlag("SharedPersistentStorage.instance(): " + newStorage, true);
        instance = newStorage;
    }

    //for logging
    public static String getLogUploadSetting() {
        // Takes the "log_upload" URL from the live instance's misc URLs, or from the static
        // MiscUrlStorage lookup when no instance is set, and falls back to the default when either
        // returns null.
        String rc = null;
        SharedPersistentStorage sps = getInstance();
        if (sps == null) {
            rc = MiscUrlStorage.getLogUploadUrl();
        } else {
            rc = sps.miscUrls.getUrl("log_upload");
        }
        if (rc == null) {
            rc = getDefaultLogUploadSetting();
        }

        return rc;
    }

    public static String getDefaultLogUploadSetting() {
        // Non-public networks get the upload alias. A public network, or a ConfigStorage that is
        // not set up yet, gets UPLOAD_URL.
        ConfigStorage config = ConfigStorage.instance;
        if (config != null && !config.isPublicNetwork()) {
            return LogThreadManager.uploadUrlAlias;
        }
        return LogThreadManager.UPLOAD_URL;
    }

    @Override
    public void runAfterQuotesLoaded(final Runnable action) {
        // A list with no unsaved changes runs the action at once on the caller's thread. Otherwise
        // saveQuotes posts the save, and the action runs on the worker thread after the write. A
        // null action is allowed in both cases.
        if (!quotes.isDirty()) {
            if (action != null) {
                action.run();
            }
        } else {
            saveQuotes(quotes, action);
        }
    }

    @Override
    public void saveMessages() {
        saveStorage(messages, "messages");
    }

    @Override
    public List getQuotes() {
        return quotes;
    }

    private void loadQuotes() {
        // keep the same instance to support binding
        quotes.clear();
        // After filling, clearDirty makes sure freshly loaded content does not count as an unsaved
        // change. An empty store leaves the list empty and is only logged.
        String quotesData = storage2.getString("quotes"); //quotes
        if (!StringUtils.isEmpty(quotesData)) {
            List list = ConditionFactory.deserializeQuotes(quotesData);
            quotes.addAll(list);
            quotes.clearDirty();
        } else {
            CommonUtils2.logWithFlag("'" + "quotes" + "' storage is empty", true);
        }
    }

    public final void initMessages() {
        loadStorage(messages, "messages");
    }

    public byte[] loadCachedImage(final String fileName) throws IOException {
        // getStorageDir creates the subfolder if it is missing. A file that does not exist makes
        // readFileBytes throw an IOException, because FileInputStream throws
        // FileNotFoundException.
        File storageDir = getStorageDir(context, "cached_image_storage");
        File storedFile = new File(storageDir, fileName);
        return readFileBytes(storedFile);
    }

    public void saveCachedImage(final String fileName, final byte[] fileData) throws IOException {
        File storageDir = getStorageDir(context, "cached_image_storage");
        File newFile = new File(storageDir, fileName);
        writeFileBytes(fileData, newFile);
    }

    public static File getStorageDir(final Context context, final String subFolder) throws IOException {
        return getOrCreateStorageDir(context, subFolder, true);
    }

    /**
     * With willCreate false, the returned File may point to a folder that does not exist. If
     * mkdirs fails, the IOException message names the parent files folder, not the subfolder.
     */
    public static File getOrCreateStorageDir(final Context context, final String subFolder, final boolean willCreate) throws IOException {
        File applicationStorageDir = context.getFilesDir();
        File storageDir = new File(applicationStorageDir, subFolder);
        if (!storageDir.exists() && willCreate) {
            //storage dir doesn't exist -> create it
            if (!storageDir.mkdirs()) {
                //directory can't be created
                throw new IOException("unable to create storage dir: " + applicationStorageDir.getCanonicalPath());
            }
        }
        return storageDir;
    }

    /**
     * Copies the file in 128-byte blocks until read returns -1, and both streams are closed by
     * try-with-resources. An empty file gives a zero-length array.
     */
    public static byte[] readFileBytes(final File fileToRead) throws IOException {
        try (final FileInputStream inputStream = new FileInputStream(fileToRead); final ByteArrayOutputStream buffer = new ByteArrayOutputStream();) {
            byte[] block = new byte[128];
            int read;
            while ((read = inputStream.read(block)) != -1) {
                buffer.write(block, 0, read);
            }
            return buffer.toByteArray();
        }
    }

    public String readWebAppFile(final String fileName) throws IOException {
        return loadWebAppFile(fileName);
    }

    public String loadWebAppFile(final String fileName) throws IOException {
        File storageDir = getStorageDir(context, "atws.app.web_app_storage");
        File storedFile = new File(storageDir, fileName);
        byte[] result = readFileBytes(storedFile);
        // Decodes with the platform default charset, the same one saveWebAppText uses when it
        // encodes with getBytes.
        return new String(result);
    }

    public void clearAllStorage() {
        // Empties and saves the three dialog and message records, then disconnects the trading
        // connection if there is one. Any exception is logged, and the steps after the failing one
        // are skipped.
        try {
            messages.clear();
            dialogs.clear();
            preCheckedDialogs.clear();
            saveMessages();
            saveDialogs();
            savePreCheckedDialogs();
            ConnectionHost th = AppFacade.getTradingIntents();
            if (th != null) {
                th.disconnect();
            }
        } catch (Exception e) {
            LogThreadManager.describeThrowable(e);
        }
    }

    public final void initDialogs() {
        loadStorage(dialogs, "dialogs");
    }

    public void saveConmanSsl() {
        saveStorage(conmanSsl, "conman_ssl");
    }

    public final void initConmanSsl() {
        loadStorage(conmanSsl, "conman_ssl");
    }

    @Override
    public void saveLayouts() {
        String serialized = LayoutManager.getInstance().serializeLayouts();
        // An empty serialization is not written, so layouts saved earlier stay in the store.
        if (StringUtils.isNotEmpty(serialized)) {
            storage2.putString("layouts", serialized); //layouts
        }
    }

    public void initLayouts() {
        // Clearing first makes the stored layouts replace the current ones instead of being added
        // to them.
        LayoutManager.getInstance().clearLayouts();
        String serialized = storage2.getString("layouts"); //layouts
        if (!StringUtils.isEmpty(serialized)) {
            LayoutManager.loadLayouts(serialized);
        } else {
            CommonUtils2.logWithFlag("'" + "layouts" + "' storage is empty", true);
        }
    }

    public void saveCachedVideo(final String fileName, final byte[] fileData) throws IOException {
        File storageDir = getStorageDir(context, "cached_video_storage");
        File newFile = new File(storageDir, fileName);
        writeFileBytes(fileData, newFile);
    }

    public boolean deleteCachedVideo(final String fileName) throws IOException {
        // Returns false when the file is absent or cannot be deleted. The folder is still created
        // by getStorageDir even though this only deletes.
        File storageDir = getStorageDir(context, "cached_video_storage");
        File fileToDelete = new File(storageDir, fileName);
        return fileToDelete.delete();
    }

    public boolean deleteCachedImage(final String fileName) throws IOException {
        File storageDir = getStorageDir(context, "cached_image_storage");
        File fileToDelete = new File(storageDir, fileName);
        return fileToDelete.delete();
    }

    public void saveWebAppText(final String fileName, final String url, final String data) {
        saveWebAppFile(fileName, url, data.getBytes());
    }

    public void saveWebAppFile(final String fileName, final String url, final byte[] fileData) {
        // The file is written first and only then recorded in webAppFiles, so a failed write
        // leaves the index unchanged. All of this runs on the caller's thread, and an IOException
        // is logged, not thrown.
        try {
            File storageDir = getStorageDir(context, "atws.app.web_app_storage");
            File fileToWrite = new File(storageDir, fileName);
            writeFileBytes(fileData, fileToWrite);
            webAppFiles.put(fileName, url);
            final String serialisedFiles = webAppFiles.serialize();
            storage2.putString("web_app_files", serialisedFiles);
        } catch (IOException e) {
            CommonUtils2.logErrorWithCause("Error saving file: name=" + fileName + ": " + e, e);
        }
    }

    public void resetConmanSsl() {
        conmanSsl.clear();
        saveConmanSsl();
    }

    public static void writeFileBytes(final byte[] fileData, final File fileToWrite) throws IOException {
        // FileOutputStream replaces any existing content of the file, and the finally block closes
        // the stream even when the write fails.
        FileOutputStream fos = new FileOutputStream(fileToWrite);
        try {
            fos.write(fileData);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    public Uri saveSocialSharedImage(final String base64String) {
        try {
            // Accepts a data URL or bare Base64 text. For example, "data:image/jpeg;base64,AAAA"
            // splits into the header "data:image/jpeg;base64" and the data "AAAA", and the text
            // between "/" and ";" gives ".jpeg". Text without a comma is all data and keeps
            // ".png". A header without ";" makes substring throw, and like any other failure this
            // returns null.
            String[] parts = base64String.split(",", 2);
            String extension = ".png";
            String encodedData;
            if (parts.length == 2) {
                encodedData = parts[1];
                String header = parts[0];
                // extension is taken from the header between '/' and ';'
                extension = "." + header.substring(header.indexOf("/") + 1, parts[0].indexOf(";"));
            } else {
                encodedData = parts[0];
            }
            byte[] imageData = Base64Codec.decode(encodedData.getBytes());
            File storageDir = getStorageDir(context, "atws.app.social_shared");
            // The current time in milliseconds names the file. The returned content URI comes from
            // the FileProvider authority "atws.fileprovider".
            String fileName = System.currentTimeMillis() + extension;
            File imageFile = new File(storageDir, fileName);
            writeFileBytes(imageData, imageFile);
            return FileProvider.getUriForFile(context, "atws.fileprovider", imageFile);
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("SharedPersistentStorage.saveDataIntoSocialSharedStorage can't save file", e);
            return null;
        }
    }

    public void saveNewIntro(final List introItems) {
        // Records are captured on the caller's thread, while serializing and writing happen later
        // on the worker thread.
        newIntro.captureRecords(introItems);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                final String serialised = newIntro.serialize();
                CommonUtils2.logDebug("Saving saveNewIntro: " + serialised);
                storage2.putString(NEW_INTRO_STORAGE_ID, serialised);
            }
        });
    }

    @Override
    public void saveFeatureIntro() {
        saveStorage(featureIntro, "feature_intro");
    }

    public final void initNewIntro() {
        final String serialised = storage2.getString(NEW_INTRO_STORAGE_ID);
        CommonUtils2.logDebug("UserPersistentStorage.initNewIntro() content=" + serialised);
        // An empty or missing entry leaves newIntro as it is.
        if (!StringUtils.isEmpty(serialised)) {
            newIntro.deserialize(serialised);
        }
    }

    public void initFeatureIntro() {
        loadStorage(featureIntro, "feature_intro");
    }

    public void addKnownUser(final KnownUsersStorage.KnownUserGroup newUserGroup) {
        // The in-memory list changes right away, and the write to the store is posted to the
        // worker thread.
        knownUsers.addKnownUser(newUserGroup);
        WorkerSubsystem.getInstance().post(new Runnable() {

            @Override
            public void run() {
                saveStorage(knownUsers, "known_users"); //known_users
            }
        });

    }

    public void clearKnownUsers() {
        // saveKnownUsers writes an empty string, not a serialization of knownUsers, so the next
        // load logs the entry as empty and reads no users.
        knownUsers.getItems().clear();
        WorkerSubsystem.getInstance().post(() -> saveKnownUsers());
    }

    public boolean isNewKnownUser(final KnownUsersStorage.KnownUserGroup userGroup) {
        // True when no stored group matches the given one.
        return knownUsers.findMatchingGroup(userGroup) == null;
    }

    public final void initKnownUsers() {
        loadStorage(knownUsers, "known_users"); //known_users
    }

    public void savePreCheckedDialogs() {
        saveStorage(preCheckedDialogs, "pre_checked_dialogs");
    }

    public final void initPreCheckedDialogs() {
        loadStorage(preCheckedDialogs, "pre_checked_dialogs");
    }

    @Override
    public void saveMiscUrls(final Map miscUrlKeyToUrl) {
        // URLs are updated in memory right away, and the store write is posted to the worker
        // thread.
        miscUrls.updateUrls(miscUrlKeyToUrl);
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                saveStorage(miscUrls, "miscUrls"); //miscUrls
            }
        });
    }

    public final void initMiscUrls() {
        loadStorage(miscUrls, "miscUrls"); //miscUrls
    }

    @Override
    public void clearCachedContracts() {
        layoutCache.clear();
    }

    @Override
    public app.quote.QuotePersistentItem getCachedContract(final String appConid) {
        // An empty id gives null. Otherwise the item is built from the parsed conid and exchange
        // and cached, so repeated calls return the same object until clearCachedContracts.
        if (StringUtils.isEmpty(appConid)) {
            return null;
        }
        app.quote.QuotePersistentItem item = (app.quote.QuotePersistentItem) layoutCache.get(appConid);
        if (item == null) {
            int conid = ComboContract.parseConId(appConid);
            String exchange = ComboContract.parseExchange(appConid);
            item = new app.quote.QuotePersistentItem(new ComboContract(conid, exchange));
            layoutCache.put(appConid, item);
        }
        return item;
    }

    public static void destroy() {
        // Only drops the static reference; nothing is saved here.
        CommonUtils2.logWithFlag("SharedPersistentStorage.destroy(): " + instance, true);
        instance = null;
    }

    @Override
    public void saveQuotes(final List quotes2, final Runnable runAfterSaved) {
        // Each entry is copied on the caller's thread, so edits the caller makes afterwards do not
        // reach the save. On the worker thread the copy replaces the quotes field and is written
        // only if its serialization is non-empty, then the callback runs.
        DirtyTrackingList newQuotes = new DirtyTrackingList();
        for (ConditionFactory ci : (List<ConditionFactory>) quotes2) {
            newQuotes.add(new ConditionFactory(ci));
        }
        newQuotes.clearDirty();
        WorkerSubsystem.getInstance().post(new Runnable() {
            @Override
            public void run() {
                quotes = newQuotes;
                String serializedQuotes = ConditionFactory.serializeQuotes(quotes);
                if (StringUtils.isNotEmpty(serializedQuotes)) {
                    storage2.putString("quotes", serializedQuotes); //quotes
                }
                if (runAfterSaved != null) {
                    runAfterSaved.run();
                }
            }
        });
    }

    public final void initSstStorage() {
        loadStorage(sstStorage, "sst_storage");
    }

    public final void initStStorage() {
        loadStorage(stStorage, "st_storage");
    }

    public final void initTstStorage() {
        loadStorage(tstStorage, "tst");
    }

    public final void initPstStorage() {
        // The PST token is loaded and logged first, so hasValidToken below sees the stored token.
        loadStorage(pstStorage, "pst_storage");
        pstStorage.notifyLoaded();

        // migrate from old storage, if needed
        try {
            // Migration from the old "raw_data" file: it is read only when no valid PST token
            // exists and an RO username is set, and storeToken then saves the result. The file is
            // deleted only on a later start, once a valid token is present. Any throwable,
            // including a missing ConfigStorage, is logged and loading continues.
            File legacyPstFile = new File(context.getFilesDir().getAbsolutePath() + "/raw_data");

            if (legacyPstFile.exists() && !pstStorage.hasValidToken()) {
                byte[] rawData = readFileBytes(legacyPstFile);
                String roUsername = ConfigStorage.instance.getRoUname();
                if (rawData != null && rawData.length > 0 && StringUtils.isNotEmpty(roUsername)) {
                    LoadedTokenData pstToken = BaseClient.getInstance().getTokenFactory().createPersistentToken(rawData, roUsername, "");
                    pstStorage.storeToken(pstToken);
                    CommonUtils2.logDebug(String.format("SharedPersistentStorage.initPstStorage: " + "successfully migrated \"%s\" into key store.", (Object) pstToken));
                } else {
                    CommonUtils2.logError(String.format("SharedPersistentStorage.initPstStorage: " + "failed to migrate PST key - %s",
                            StringUtils.isEmpty(roUsername) ? "RO user is missing" : "file exists but data is missing"));
                }
            } else if (legacyPstFile.exists()) {
                legacyPstFile.delete();
            }
        } catch (Throwable e) {
            CommonUtils2.logErrorWithCause("SharedPersistentStorage.initPstStorage: failed to migrate PST key due file reading error", e);
        }
    }

    public final void initWebAppFiles() {
        String serialised = storage2.getString("web_app_files");
        if (StringUtils.isNotEmpty(serialised)) {
            webAppFiles.deserialize(serialised);
        }
    }

    public final void initUpgradeState() {
        // For new users, marks "US_STOCKS_IN_SHARES" both as a dialog key and as a message, and
        // each record is saved at once.
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            addDialogKey("US_STOCKS_IN_SHARES");
            addDialog("US_STOCKS_IN_SHARES");
        }
    }

    public void initTradeSettings() {
        // The sell/buy flag is set only when the key is absent, so a value the user already has is
        // kept; new users are also flagged in ConfigStorage.
        if (!ConfigStorage.instance.containsKey("TRADE_BUTTON_SELL_BUY")) {
            boolean sellBuy = BaseTwsPlatform.checkVersion("830.a-928");
            ConfigStorage.instance.setTradeButtonSellBuy(sellBuy);
        }
        if (BaseTwsPlatform.getUpgradeState() == BaseTwsPlatform.UpgradeState.NEW_USER) {
            ConfigStorage.instance.setNewUser(true);
        }
    }

    public String getMiscUrlsText() {
        return miscUrls.getPasswordResetDirUrl();
    }

    public String getMiscUrlsRaw() {
        return miscUrls.getDefaultPasswordResetUrl();
    }

    @Override
    public Map getMiscUrlsView() {
        return miscUrls.copyUrls();
    }

    public String getMiscUrl(final String key) {
        return miscUrls.getUrl(key);
    }

    @Override
    public TokenStorage getTstStorageView() {
        return tstStorage;
    }

    @Override
    public TokenStorage getStStorageView() {
        return stStorage;
    }

    @Override
    public TokenStorage getPstStorageView() {
        return pstStorage;
    }

    @Override
    public TokenStorage getSstStorageView() {
        return sstStorage;
    }

    @Override
    public PersistentKeyValueStore getKeyValueStore() {
        return storage2;
    }

    @Override
    public void saveOrderData(final long orderId, final String tifEnum, final MiscUrlsProcessor.SslStatus sslStatus) {
        // Updates the status for the order and saves synchronously on the caller's thread.
        conmanSsl.updateStatus(orderId, tifEnum, sslStatus);
        saveConmanSsl();
    }

    public void saveDialogs() {
        saveStorage(dialogs, "dialogs");
    }

    public void loadStorage(final TextDeserializable storage, final String persistanceKey) {
        // A missing or empty entry is only logged and leaves the part as it was. A decode failure
        // is logged and not rethrown, so construction goes on to the next part.
        String serialized = storage2.getString(persistanceKey);
        if (StringUtils.isNotEmpty(serialized)) {
            try {
                storage.deserialize(serialized);
            } catch (Exception e) {
                CommonUtils2.logErrorWithCause(String.format("Failed to decode \"%s\"", persistanceKey), e);
            }
        } else {
            CommonUtils2.logWithFlag("'" + persistanceKey + "' storage is empty", true);
        }
    }

    public void saveStorage(final Persistable storage, final String persistanceKey) {
        // Runs synchronously on the caller's thread; callers that must not block post this call to
        // the worker thread themselves.
        String serialized = storage.serialize();
        saveValue(serialized, persistanceKey);
    }

    public final void saveKnownUsers() {
        saveValue("", "known_users");
    }

    public void saveValue(final String value, final String persistanceKey) {
        storage2.putString(persistanceKey, value);
    }

    @Override
    public boolean isNotLiveUser() {
        return !ConfigStorage.instance.isLiveUser();
    }

    @Override
    public boolean hasRoUser() {
        return StringUtils.isNotEmpty(ConfigStorage.instance.getRoUname());
    }

    @Override
    public boolean isEnabled() {
        // Always false.
        return false;
    }

    @Override
    public void saveTimeZone(final String id) {
        storage2.putString("TIME_ZONE", id);
    }

    @Override
    public String getTimeZone() {
        return storage2.getString("TIME_ZONE");
    }

    public void saveNewIntroList(final List introItems) {
        newIntro.applyRecords(introItems);
    }

    @Override
    public boolean hasMessage(final String storageKey) {
        return messages.containsKey(storageKey);
    }

    @Override
    public boolean hasDialog(final String dialogKey) {
        return dialogs.containsKey(dialogKey);
    }

    @Override
    public String getMessage(final String messageKey) {
        return (String) messages.get(messageKey);
    }

    @Override
    public void putMessage(final String key, final String newMessage) {
        // Every call rewrites the whole messages record.
        messages.put(key, newMessage);
        saveMessages();
    }

    @Override
    public void addDialog(final String dialogKey) {
        // Puts the key into messages with an empty value; addDialogKey is the method that writes
        // to dialogs.
        putMessage(dialogKey, "");
    }

    @Override
    public void addDialogKey(final String dialogKey) {
        dialogs.put(dialogKey, "");
        saveDialogs();
    }

    @Override
    public void saveSecondFactorSmsDialog(final int index) {
        storage2.putInt("SECOND_FACTOR_SMS_DIALOG", index);
    }

    @Override
    public int getSecondFactorSmsDialog() {
        // Reads ConfigStorage's quotes page index, which saveLogLevel sets. The index stored by
        // saveSecondFactorSmsDialog is read back by getSecondFactorSmsValue.
        return ConfigStorage.instance.getQuotesPageIndex();
    }

    @Override
    public int getSecondFactorSmsValue() {
        return storage2.getInt("SECOND_FACTOR_SMS_DIALOG");
    }

    @Override
    public void disableAccount() {
        ConfigStorage.instance.setAccountEnabled(false);
    }

    public String getWebAppValue(final String key) {
        return (String) webAppFiles.get(key);
    }

    @Override
    public void saveLogLevel(final int index) {
        ConfigStorage.instance.setQuotesPageIndex(index);
    }

    @Override
    public void resetPermanent() {
        // Clears the PST token first, then the RO username and the session-persisted flag.
        clearPermanent();
        ConfigStorage.instance.setRoUname(null);
        ConfigStorage.instance.setSessionPersisted(false);
    }

    @Override
    public void clearPermanent() {
        // clearToken keeps the id and type but stores empty data, and that store also writes the
        // PST entry through its save action.
        boolean hasToken = pstStorage.hasValidToken();
        if (hasToken) {
            pstStorage.clearToken();
        }
        CommonUtils2.logWithFlag("Permanent cleared:" + hasToken, true);
    }

    @Override
    public String getConmanSslValue() {
        return conmanSsl.serialize();
    }

    @Override
    public ConmanSslStatusStorage.SslStatusEntry getConmanSsl(final String key) {
        return conmanSsl.findByKey(key);
    }

    @Override
    public void addDataAvailability(final String contract, final String user, final boolean allowed) {
        // Added in memory only; saveDataAvailability persists the list.
        dataAvailability.addItem(new DataAvailabilityItem(contract, user, allowed));
    }

    public final void initDataAvailability() {
        loadStorage(dataAvailability, "data_availability");
    }

    @Override
    public void saveDataAvailability() {
        saveStorage(dataAvailability, "data_availability");
        logAvailabilityState("MD Availability delayed data acceptance save:");
    }

    public final void logAvailabilityState(final String title) {
        // Joins each item's fields with commas; an empty list is logged as "empty".
        StringBuilder buf = new StringBuilder();
        for (DataAvailabilityItem item : (Collection<DataAvailabilityItem>) dataAvailability.getItems()) {
            if (buf.length() > 0) {
                buf.append(",");
            }
            buf.append(item.describeFields());
        }
        CommonUtils2.logWithFlag(title + (buf.length() > 0 ? buf.toString() : "empty"), true);
    }

    public boolean isSslEnabled(final String exchange) {
        // A null exchange or no stored entry both give false.
        if (exchange == null) {
            return false;
        }
        ConmanSslStatusStorage.SslStatusEntry entry = getConmanSsl(exchange);
        return entry != null ? entry.getStatus().isEnabled() : false;
    }

    @Override
    public void logDataAcceptance() {
        logAvailabilityState("MD Availability delayed data acceptance state:");
    }

    @Override
    public boolean isDataAvailable(final String contract, final String user) {
        DataAvailabilityItem item = findUserData(contract, user);
        return item != null ? item.isAllowed() : false;
    }

    @Override
    public DataAvailabilityItem findUserData(final String contract, final String user) {
        // Without a user store this logs and returns null. A user with all data available gets
        // DEFAULT whatever the contract; otherwise the item is looked up by contract and user.
        UserStorage userStorage = UserPersistentStorage.getUserStorage();
        if (userStorage == null) {
            CommonUtils2.logError("Error: no UserPersistentStorage");
            return null;
        }
        if (userStorage.isAllDataAvailable()) {
            return DataAvailabilityItem.DEFAULT;
        }
        return dataAvailability.findItem(contract, user);
    }

    public boolean isWebAppUri(final Uri resourceUri) {
        // Only file-scheme URIs are checked, by whether their path starts with the web-app folder
        // path. Errors while resolving the folder give false.
        if (UrlSchemeChecks.isFileUrl(resourceUri.getScheme())) {
            try {
                File file = getStorageDir(context, "atws.app.web_app_storage");
                return StringUtils.nullToEmpty(resourceUri.getPath()).startsWith(file.getPath());
            } catch (Throwable e) {
                CommonUtils2.logErrorWithCause("Failed to detect webapp storage", e);
            }
        }
        return false;
    }

    public void cleanupSocialSharedStorage() {
        try {
            // getStorageDir creates the folder, deleteRecursively removes it with its contents,
            // and mkdir recreates it empty.
            File socialSharedStorage = getStorageDir(context, "atws.app.social_shared");
            if (socialSharedStorage.exists()) {
                deleteRecursively(socialSharedStorage);
            }
            socialSharedStorage.mkdir();
        } catch (Exception e) {
            CommonUtils2.logErrorWithCause("SharedPersistentStorage.cleanupSocialSharedStorage can't cleanup directory", e);
        }

    }

    public final void deleteRecursively(final File fStorage) {
        // Children are deleted first because File.delete does not remove a non-empty folder.
        // File.delete reports failure by returning false, so most failures pass without the
        // warning.
        File[] clearingFiles = fStorage.listFiles();
        if (clearingFiles != null) {
            for (File childFile : clearingFiles) {
                deleteRecursively(childFile);
            }
        }
        try {
            fStorage.delete();
        } catch (Exception e) {
            CommonUtils2.logWarning("SharedPersistentStorage.deleteFilesRecursively can't delete file: " + fStorage + ". Cause: " + e.getMessage());
        }
    }

    public String getWebAppFileUrl(final String fileName) {
        try {
            File storageDir = getStorageDir(context, "atws.app.web_app_storage");
            final File fileToRead = new File(storageDir, fileName);
            return fileToRead.exists() ? "file://" + fileToRead.getAbsolutePath() : null;
        } catch (IOException e) {
            CommonUtils2.logErrorWithCause("error loading image: " + e, e);
            return null;
        }
    }

    @Override
    public PersistentKeyValueStore getPreferenceStore() {
        return storage2;
    }

    @Override
    public void clearEntries() {
        clearAllStorage();
    }

    @Override
    public void save() {
        // Layouts, messages and dialogs are written synchronously, while quotes are saved only
        // when dirty and on the worker thread.
        saveLayouts();
        saveMessages();
        saveDialogs();
        runAfterQuotesLoaded(null);
    }

    // The watchlists belong to the logged-in user: these read and write the user's store, and
    // act on nothing before the login.

    public static UserPersistentStorage user() {
        return UserPersistentStorage.getInstance();
    }

    @Override
    public DirtyTrackingList getWatchlists() {
        // Without a logged-in user this returns a new empty list, and changes to it are not
        // stored.
        return user() != null ? user().getWatchlists() : new DirtyTrackingList();
    }

    @Override
    public List<LocalWatchlist> watchlists() {
        return user() != null ? user().watchlists() : new java.util.ArrayList<LocalWatchlist>();
    }

    @Override
    public List<LocalWatchlist> getLocalWatchlists() {
        return user() != null ? user().getLocalWatchlists() : new java.util.ArrayList<LocalWatchlist>();
    }

    @Override
    public List<LocalWatchlist> quotePages() {
        return user() != null ? user().quotePages() : new java.util.ArrayList<LocalWatchlist>();
    }

    @Override
    public void setWatchlists(List pages, Runnable onSave) {
        if (user() != null) {
            // Does nothing when no user is logged in, as do the other setters here.
            user().setWatchlists(pages, onSave);
        }
    }

    @Override
    public void storeWatchlists(DirtyTrackingList pages, Runnable onSave) {
        if (user() != null) {
            user().storeWatchlists(pages, onSave);
        }
    }

    @Override
    public void replaceQuotePages(List pages, Runnable onSave) {
        if (user() != null) {
            user().replaceQuotePages(pages, onSave);
        }
    }

    @Override
    public void removeQuotePages(List pages, Runnable onSave) {
        if (user() != null) {
            user().removeQuotePages(pages, onSave);
        }
    }

    @Override
    public int getCurrentWatchlistIndex() {
        // Gives 0 when no user is logged in.
        return user() != null ? user().getCurrentWatchlistIndex() : 0;
    }

    @Override
    public void setCurrentWatchlistIndex(int index) {
        if (user() != null) {
            user().setCurrentWatchlistIndex(index);
        }
    }

    @Override
    public void storeCurrentWatchlistIndex(int index) {
        setCurrentWatchlistIndex(index);
    }

    @Override
    public int getSelectedIndex() {
        return getCurrentWatchlistIndex();
    }

    @Override
    public void setSelectedIndex(int index) {
        setCurrentWatchlistIndex(index);
    }

    @Override
    public app.quote.QuotePersistentItem findRecord(String conid) {
        return getCachedContract(conid);
    }

    @Override
    public Map getBrameVikSettings() {
        return user() != null ? user().getBrameVikSettings() : new HashMap();
    }

    @Override
    public void setBrameVikSettings(Map settings) {
        if (user() != null) {
            user().setBrameVikSettings(settings);
        }
    }

    /** The task runs on the worker thread after the writes queued before it. */
    @Override
    public void execute(Runnable task) {
        WorkerSubsystem.getInstance().post(task);
    }

    @Override
    public void afterLoaded(Runnable task) {
        // afterLoaded and whenReady only post the task; neither checks the loaded flag.
        execute(task);
    }

    @Override
    public void whenReady(Runnable task) {
        execute(task);
    }
}
