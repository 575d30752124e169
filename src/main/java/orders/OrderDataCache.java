/*
 * Caches algo data per contract and per algo label so repeated requests are answered without going
 * back through Control. On a cache miss, each request method sends a request whose listener posts
 * the result onto the platform thread, stores it in the matching map and then hands it to the
 * caller's AlgoCallback. Both maps are synchronized because they are read on the calling thread
 * and written from posted tasks. clearAsync empties both maps on the platform thread.
 */
package orders;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import app.contracts.ComboContract;
import app.logging.StringUtils;
import atws.shared.app.BaseTwsPlatform;
import control.Control;
import utils.CommonUtils;

/**
 * E.g.keeps algo parameters
 */
public class OrderDataCache {

    /**
     * Shared singleton returned by getInstance; the field is public and not final, so assigning it
     * swaps the cache every caller sees.
     */
    public static OrderDataCache instance = new OrderDataCache();
    /**
     * Maps the composite key built in requestAlgoParams to one AlgoConfigResponse.Algo.
     */
    public final Map algoParamsCache = Collections.synchronizedMap(new HashMap());
    /**
     * Maps a ComboContract to the algo collection returned for it; lookups depend on ComboContract
     * equality and hashing.
     */
    public final Map collectionCache = Collections.synchronizedMap(new HashMap());

    private Map getAlgoParamsCache() {
        return algoParamsCache;
    }

    private Map getCollectionCache() {
        return collectionCache;
    }

    public static OrderDataCache getInstance() {
        return instance;
    }

    public void clearAsync() {
        // Posting keeps the clear on the same platform thread as the posted store tasks, so a
        // clear queued after a store runs after it.
        BaseTwsPlatform.post(() -> OrderDataCache.this.clearCaches());
    }

    public final void clearCaches() {
        getAlgoParamsCache().clear();
        getCollectionCache().clear();
    }

    /**
     * @return reqId to cancel the task
     **/
    public String requestCollection(final ComboContract contract, final AlgoCallback callback) {
        // An empty or missing collection counts as a miss, so a contract whose last answer was
        // empty is requested again each time.
        final Collection cache = (Collection) getCollectionCache().get(contract);
        if (!CommonUtils.isCollectionEmpty(cache)) {
            callback.onCollection(cache);
            // A cache hit answers synchronously and returns null, because no request was sent and
            // there is nothing to cancel.
            return null;
        }

        OrderEventListener listener = new OrderEventListener() {
            @Override
            public void onResult(final AlgoConfigResponse result) {
                // The result is stored and delivered on the platform thread, not on the thread
                // that received the response.
                BaseTwsPlatform.post(() -> storeCollection(contract, result, callback));
            }

            public final void storeCollection(final ComboContract contract, final AlgoConfigResponse result, final AlgoCallback callback) {
                Map local = getCollectionCache();
                local.put(contract, result.getAlgos());

                callback.onCollection(result.getAlgos());
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        };

        // Only the miss path sends a request; the value returned by Control is passed back as the
        // id for cancelling it.
        return Control.getInstance().requestAlgos(contract, null, false, false, listener);
    }

    public void requestAlgoParams(final ComboContract contract, String strategy, final String label, final AlgoCallback callback) {
        // The key joins the label with the strategy, or with the contract spec when the strategy
        // is null or empty; for example, label "Adaptive" with strategy "Urgent" gives
        // "IBALGO_Adaptive_Urgent". Two calls with different contracts but the same label and
        // strategy therefore share one entry.
        final String key = String.format("IBALGO_%s_%s", label, !StringUtils.isNotEmpty(strategy) ? contract.getSpec() : strategy);
        AlgoConfigResponse.Algo param = (AlgoConfigResponse.Algo) getAlgoParamsCache().get(key);
        // A stored null counts as a miss, so a label the server did not return is asked for again
        // on the next call.
        if (param != null) {
            callback.onParams(param);
            return;
        }

        CommonUtils.logDebug("AlgoConfigMgr.requestIbAlgoParameters for " + key);

        ArrayList filter = new ArrayList();
        // The filter narrows the request to the single requested label, and storeAlgoParams then
        // picks that label out of the result.
        filter.add(label);

        OrderEventListener listener = new OrderEventListener() {
            @Override
            public void onResult(final AlgoConfigResponse result) {
                BaseTwsPlatform.post(() -> storeAlgoParams(result, label, key, callback));
            }

            public final void storeAlgoParams(AlgoConfigResponse result, String label, String key, AlgoCallback callback) {
                // getAlgo may return null for a label missing from the response, and that null is
                // still stored and passed to onParams.
                AlgoConfigResponse.Algo param = result.getAlgo(label);
                Map cache = getAlgoParamsCache();
                cache.put(key, param);
                callback.onParams(param);
            }

            @Override
            public void onError(String message) {
                callback.onError(message);
            }
        };

        Control.getInstance().requestAlgos(contract, filter, false, true, listener);
    }

    public static interface AlgoCallback {
        void onError(String error);

        void onParams(AlgoConfigResponse.Algo param);

        void onCollection(Collection collection);
    }
}
