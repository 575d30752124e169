/*
 * Keeps the CQE service descriptor set in memory and in ConfigStorage so it outlives the process,
 * and treats it as stale one cacheTtl after it was saved. The constructor reads the stored JSON,
 * which holds a "timestamp" and a "data" object, and keeps the parsed set only while that stamp is
 * younger than cacheTtl. setServicesFromJson parses a fresh response and saveToStorage wraps it
 * with the current time. getServices checks the age again on every call, so a set that was fresh
 * when loaded still lapses while the app runs. clearCache wipes both copies, and getInstance
 * lazily creates one shared instance under the class lock.
 */
package app.http2;

import app.logging.Logger;
import app.logging.StringUtils;
import atws.shared.persistent.ConfigStorage;
import utils.CommonUtils2;
import utils.PrefixedLogger2;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public class CqeCache {
    public final Logger logger;
    public Logger customLogger;
    /**
     * One day in milliseconds (86,400,000). It is static and not final, so a new value applies to
     * every later load and getServices check on any instance.
     */
    public static long cacheTtl = TimeUnit.DAYS.toMillis(1);
    public static CqeCache instance;
    /**
     * Epoch millis of the last save or of the loaded entry. Zero means nothing is cached: now
     * minus 0 is far above cacheTtl, so getServices returns null.
     */
    public long timestamp;
    public Set<CqeServiceDescriptor> cachedServices;

    /**
     * Synchronized so that concurrent first calls build only one instance; building it reads
     * storage at once.
     */
    public static synchronized CqeCache getInstance() {
        if (instance == null) {
            instance = new CqeCache();
        }
        return instance;
    }

    public CqeCache() {
        logger = new PrefixedLogger2("CQECacheManager");
        customLogger = null;
        timestamp = 0;
        // Runs last so that the logger fields it logs through are already set.
        loadFromStorage();
    }

    public void clearCache() {
        getActiveLogger().info("cleanup");
        cachedServices = null;
        timestamp = 0;
        // Storage is nulled too, so a later load finds nothing and the next list request goes to
        // the network.
        ConfigStorage.INSTANCE.setCqeCache(null);
    }

    public void setLogger(Logger customLogger) {
        this.customLogger = customLogger;
    }

    /**
     * A logger set through setLogger wins; otherwise the prefixed default is used.
     */
    public Logger getActiveLogger() {
        return customLogger != null ? customLogger : logger;
    }

    public final void loadFromStorage() {
        String cachedData = ConfigStorage.INSTANCE.getCqeCache();

        getActiveLogger().info("loadCachedData cachedData: " + cachedData);

        // A missing or empty stored string skips parsing and leaves cachedServices null and
        // timestamp 0.
        if (!StringUtils.isEmpty(cachedData)) {
            try {
                JSONObject json = new JSONObject(cachedData);

                long now = System.currentTimeMillis();
                long timeFromStorage = json.getLong("timestamp");
                // Example: saved at 1,000 and now is 86,401,000, so the age is 86,400,000, which
                // is not below cacheTtl; the entry is skipped and both fields stay unset.
                long timeAgoNoMore = now - timeFromStorage;

                if (timeAgoNoMore < cacheTtl) {
                    cachedServices = CqeServiceDescriptor.fromJsonObject(json.getJSONObject("data"));
                    // The stored stamp is kept rather than the load time, so the entry expires at
                    // the same moment it would have without a restart.
                    timestamp = timeFromStorage;
                    getActiveLogger().info("loadCachedData success");
                }
            } catch (JSONException e) {
                getActiveLogger().error("loadCachedData. Can't load cache. Error: " + e.getMessage());
            }
        }
    }

    /**
     * Returns a read-only view only while the entry is younger than cacheTtl and non-empty;
     * otherwise null, so callers must treat null as "fetch again".
     */
    public Set getServices() {
        final long now = System.currentTimeMillis();
        return now - timestamp < cacheTtl && !CommonUtils2.isCollectionEmpty(cachedServices) ? Collections.unmodifiableSet(cachedServices) : null;
    }

    public void setServicesFromJson(String json) throws JSONException {
        // The parsed set is assigned before saving; if saveToStorage then throws, the new set
        // stays in memory.
        cachedServices = CqeServiceDescriptor.fromJson(json);
        saveToStorage(json);
    }

    public final void saveToStorage(String servicesJson) throws JSONException {
        // Stamped before serialising, which also restarts the age that getServices measures for
        // the in-memory set.
        timestamp = System.currentTimeMillis();

        JSONObject dataContainer = new JSONObject();
        dataContainer.put("timestamp", timestamp);
        dataContainer.put("data", new JSONObject(servicesJson));

        // Indented by two spaces for the log; the same text is what gets stored and later parsed
        // by loadFromStorage.
        String serializedData = dataContainer.toString(2);
        getActiveLogger().info("serialize JSON data\n" + serializedData);

        ConfigStorage.INSTANCE.setCqeCache(serializedData);
    }
}
