/*
 * Maps each request type to an executor, creating one on the first request for that type and
 * caching it for later calls.
 */
package app.request;

import java.util.HashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Holder class to keep track of executor by request type
 */
public abstract class HttpRequestExecutorProvider {
    public enum RequestType {
        COMPANY_LOGO,
        IA_PARTITION,
        CHARITY,
        CARBON,
        FRIENDS_REFERRAL,
        LOGIN,
        SEARCH,
        NEWS2_LANGUAGES,
        UAR,
        IBKR_COST_REPORT_PDF,
        REPRESENTATIVE_CONTRACT,
        ;

        /**
         * Creates a new single-thread executor on every call; executorFor calls it only when the
         * type is not yet in the cache.
         */
        public ExecutorService getExecutor() {
            return Executors.newSingleThreadExecutor();
        }
    }

    public static HashMap executorCache = new HashMap();

    public static ExecutorService executorFor(RequestType requestType) {
        if (executorCache.containsKey(requestType)) {
            return (ExecutorService) executorCache.get(requestType);
        }

        final ExecutorService executor = requestType.getExecutor();

        executorCache.put(requestType, executor);
        return executor;
    }
}
