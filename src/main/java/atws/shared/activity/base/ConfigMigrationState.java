/*
 * Migrates per-user preference files when constructed, because the constructor calls runMigration
 * at once. runMigration first moves each user's plain-named preference file to its encrypted-name
 * file via migrateUserConfig. For production logins, or when cloud use is forced, it may copy
 * filtered paper settings into the production store. It then runs onComplete and, on the copy
 * path, asks the backend to migrate IMPACT preferences. The static helpers inspect the
 * shared_prefs folder and saved watch-lists.
 */
package atws.shared.activity.base;

import session.Session;

import android.app.Application;
import android.content.Context;

import atws.shared.persistent.PersistentKeyValueStore;
import atws.shared.persistent.UserPersistentStorage;
import atws.shared.web.ImpactRemoteAPI;

import com.connection.auth2.AuthenticationHandler;

import control.Control;
import control.UserAccountTypes;

import app.logging.StringUtils;

import java.io.File;
import java.util.Date;
import java.util.List;

import app.login.UserCredentials;

import app.nav.AppFacade;

import utils.CommonUtils2;
import utils.CryptUtils;
import utils.DateUtils2;
import utils.StringCallback;

/**
 * This state executes check if present user configs contain
 * config of APPLICANT_USER accessed via PAPER and if needs
 * migrate preferences of such user from PAPER-config to same
 * user under PROD config.
 */
public class ConfigMigrationState {

    /**
     * Run once by runMigration on every path past the connection and session checks, and never
     * when either check fails.
     */
    public final Runnable onComplete;

    public static Control getController() {
        return Control.getInstance();
    }

    /**
     * Watch-list change times for the paper and production stores; Long.MAX_VALUE stands for no
     * recorded time.
     */
    public static class WatchlistTimestamp {
        public long timestamp;
        public long lastChecked;
    }

    public ConfigMigrationState(Runnable onComplete_) {
        onComplete = onComplete_;
        // Migration runs synchronously, so onComplete may run before the constructor returns.
        runMigration();
    }

    /**
     * An empty user does nothing. If only the plain-named file exists, its settings are copied
     * into the encrypted-name store and the old file is deleted. If both exist it only logs, and
     * if only the new one or neither exists nothing happens.
     */
    public static void migrateUserConfig(String user) {
        if (StringUtils.isEmpty(user))
            return;
        String oldFileName = getConfigFilePath(user);
        File oldFile = new File(oldFileName);
        final String newUser = CryptUtils.encryptSmart(user);
        String newFileName = getConfigFilePath(newUser);
        File newFile = new File(newFileName);

        if (newFile.exists() && oldFile.exists()) {
            CommonUtils2.logError("ConfigMigrationState: both files with original name and encrypted name exists, skipping copying.");
        } else if (oldFile.exists()) {
            final Application application = AppFacade.getPlatformAccess().getApplication();
            PersistentKeyValueStore oldSettings = new PersistentKeyValueStore(
                    UserPersistentStorage.getStorageName(user), application
            );
            PersistentKeyValueStore newSettings = new PersistentKeyValueStore(
                    UserPersistentStorage.getStorageName(newUser), application
            );
            newSettings.copyFrom(oldSettings, null);
            // The delete result is reported only when debug logging is enabled; a failed delete
            // leaves both files in place.
            boolean removed = oldFile.delete();
            if (AuthenticationHandler.isDebugLogging()) {
                CommonUtils2.logWithFlag(String.format("ConfigMigrationState: copied not crypted config data from '%s' to crypted in same folder", oldFileName), true);
                CommonUtils2.logWithFlag(String.format("ConfigMigrationState:  %s to remove original file '%s' ", removed ? "succeeded" : "failed", oldFileName), true);
            }
        }
    }

    public static String getConfigFilePath(String user) {
        // Builds "<dataDir>/shared_prefs/<storage name>.xml", the file backing the user's
        // PersistentKeyValueStore.
        return String.format("%s/shared_prefs/%s.xml",getDataDir(),UserPersistentStorage.getStorageName(user));
    }

    public static String getDataDir() {
        final Application application = AppFacade.getPlatformAccess().getApplication();
        return application.getApplicationInfo().dataDir;
    }

    /**
     * True when shared_prefs holds any user-specific store file, i.e. a name starting with
     * "atws.app.persistance.storage." other than the two shared files skipped below. A missing or
     * empty folder gives false.
     */
    public static boolean hasUserSettings() {
        String dir = String.format("%s/shared_prefs/", getDataDir());
        String[] files = new File(dir).list();
        if (files != null && files.length > 0) {
            for (String file : files) {
                if (CommonUtils2.equalsIgnoreCase(file, "atws.app.persistance.storage.xml") ||
                    CommonUtils2.equalsIgnoreCase(file, "atws.app_preferences.xml")) {
                    continue;
                }
                if (file.startsWith("atws.app.persistance.storage.")) {
                    if (CommonUtils2.isDebugEnabled()) {
                        CommonUtils2.logInfo(String.format("ConfigMigrationState.hasUserSettings=true since found at least one user specific config '%s'", file));
                    }
                    return true;
                }
            }
        }
        return false;
    }

    public static boolean hasWatchlists() {
        List<?> savedQuotes = AppFacade.getPersistentStore().getQuotes();
        return savedQuotes != null && !savedQuotes.isEmpty();
    }

    /**
     * True only when watch-lists are saved and no user-specific settings file exists.
     */
    public static boolean isOnlyFreeUtilitiesUsed() {
        if (!hasWatchlists()) {
            if (CommonUtils2.isDebugEnabled()) {
                CommonUtils2.logInfo("ConfigMigrationState.isOnlyFreeUtilitiesUsed=false since not found free-user's saved watch-lists.");
            }
            return false;
        }
        return !hasUserSettings();
    }

    /**
     * Request backend to migrate IMPACT preferences.
     */
    public final void migrateImpactPreferences(final Context context) {
        if (!control.AllowedFeatures.isImpactSettingMigrationAllowed()) {
            CommonUtils2.logWarning("ConfigMigrationState.impactPreferencesMigration migration is not allowed");
            return;
        }

        // The request is asynchronous and both callbacks only log, so nothing waits for or depends
        // on its outcome.
        ImpactRemoteAPI.requestImpactPreferencesMigration(context, new StringCallback() {
            @Override
            public void onError2(String reason) {
                CommonUtils2.logError("ConfigMigrationState.impactPreferencesMigration. Migration request failed with reason: " + reason);
            }

            @Override
            public void onResult(Object msg) {
                CommonUtils2.logWithFlag("ConfigMigrationState.impactPreferencesMigration. Migration request successful. Service response: " + msg, true);
            }
        });
    }

    public final void runMigration() {
        Control ctrl = getController();

        // Returns without running onComplete, as does the missing-session case below.
        if (!ctrl.isConnectedFlag()) {
            CommonUtils2.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due disconnect", true);
            return;
        }
        Session session = AppFacade.getTradingIntents().getLoginParams();
        if (session == null) {
            CommonUtils2.logWithFlag("mapProdToPaper-ConfigMigrationState: finishing due no login parameters", true);
            return;
        }
        UserCredentials creds = session.getCredentials();
        final String paperUserName = creds.getPaperUserName();
        final String prodUserName = creds.getLoginName();

        // ensure we have configs for users to be able operate with them later on
        migrateUserConfig(paperUserName);
        migrateUserConfig(prodUserName);

        final String paperUser = CryptUtils.encryptSmart(paperUserName);
        final String prodUser = CryptUtils.encryptSmart(prodUserName);

        UserAccountTypes obs = ctrl.getObserverRegistry();
        // prodLogin is true only when the observer registry reports neither prod-like nor demo.
        final boolean prodLogin = !(obs.isProdLike() || obs.isDemo());

        final boolean forcedAllowCloud = Control.getInstance().isForcedCloudAllowed();
        CommonUtils2.logDebug("migrateApplicantPaperSettingsIfNeeded() prodLogin=" + prodLogin + "; forcedAllowCloud=" + forcedAllowCloud);
        final Application application;
        if (prodLogin || forcedAllowCloud) {
            application = AppFacade.getPlatformAccess().getApplication();
            final PersistentKeyValueStore persistentStorePaper = new PersistentKeyValueStore(UserPersistentStorage.getStorageName(paperUser), application);
            WatchlistTimestamp ts = new WatchlistTimestamp();

            final PersistentKeyValueStore persistentStoreProd = new PersistentKeyValueStore(UserPersistentStorage.getStorageName(prodUser), application);

            // A stored false for the applicant flag, for a user who is not an applicant now, ends
            // migration early. onComplete runs, but the IMPACT request is skipped. containsKey
            // keeps a missing key from counting as false.
            if (!ctrl.getAuthStore().isApplicant() && persistentStoreProd.containsKey("PAPER_USER_LOGGED_IN_AS_APPLICANT") && persistentStoreProd.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT") == false) {
                CommonUtils2.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: no Migration needed since was already logged in as NONE-Applicant"), true);
                onComplete.run();
                return;
            }

            if (!persistentStorePaper.getBoolean("PAPER_USER_LOGGED_IN_AS_APPLICANT")) {
                CommonUtils2.logDebug(String.format("mapProdToPaper-ConfigMigrationState: no user's settings migrate needed from PAPER config due user %s wasn't logged as APPLICANT", prodUser));
                // A paper user that never logged in as applicant gets no usable paper timestamp.
                ts.timestamp = Long.MAX_VALUE;
            } else {
                ts.timestamp = persistentStorePaper.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);
                CommonUtils2.logDebug(String.format("mapProdToPaper-ConfigMigrationState: needs to check user's settings migration, since under PAPER user %s was logged as APPLICANT, it's watchlist timestamp=%s",
                        prodUser, DateUtils2.formatTimestamp(new Date(ts.timestamp))));
            }

            ts.lastChecked = persistentStoreProd.getLong("WATCH_LIST_CHANGE_TIMESTAMP", Long.MAX_VALUE);

            // The paper store is the source and the production store the target.
            migrateSettings(persistentStoreProd, persistentStorePaper, prodUser, paperUser);
        } else {
            CommonUtils2.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: NO migration needed: RTAO is ON, with %s mode, 'paperUserName' %s", prodLogin ? "PROD" : "PAPER or DEMO", creds.hasPaperUserName() ? "is available" : "is NOT available"), true);
            onComplete.run();
            return;
        }

        onComplete.run();

        // Reached only through the copy branch, so application is always assigned here.
        migrateImpactPreferences(application);

    }

    /**
     * Check if we can update shared preferences for given user
     */
    public final void migrateSettings(final PersistentKeyValueStore targetStore, final PersistentKeyValueStore sourceStore, String intoUser, String fromUser) {
        // Copies only when the source store has data and either the target is empty or the source
        // file is newer. E.g. source modified at 2000 ms and target at 1000 ms gives a copy, and a
        // missing target file reports lastModified 0.
        String fromPath = getConfigFilePath(fromUser);
        File fromFile = new File(fromPath);
        String toPath = getConfigFilePath(intoUser);
        File toFile = new File(toPath);

        if (!sourceStore.isEmpty() && (targetStore.isEmpty() || fromFile.lastModified() > toFile.lastModified())) {
            CommonUtils2.logWithFlag(String.format("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER %s to PROD %s", fromUser, intoUser), true);
            targetStore.copyFrom(sourceStore, UserPersistentStorage.MIGRATION_FILTER);
        } else {
            CommonUtils2.logDebug("mapProdToPaper-ConfigMigrationState: migrating user's settings from PAPER is NOT needed");
        }
    }

    public static WatchlistSource watchlistSource;


}
