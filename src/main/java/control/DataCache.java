package control;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The data sets of the session that were replaced as a whole (e.g. "trades" after a rejected
 * update): each is marked with the time it changed.
 */
public class DataCache {

    public static final DataCache INSTANCE = new DataCache();

    public final Map<String, Long> dirtySince = new ConcurrentHashMap<>();

    public static DataCache instance() {
        return INSTANCE;
    }

    public void markDirty(String dataSet) {
        dirtySince.put(dataSet, System.currentTimeMillis());
    }
}
