/*
 * Handles every exchange with the screener web service for the app through the single shared
 * instance. Each public request method picks a service path and a parser, then calls send (for
 * Request objects) or sendRest (for RestRequest objects). Both pass the call to ImpactRemoteAPI
 * and wrap the reply in a ParsingCallback, which turns the text into JSON and runs the parser. For
 * metadata and saved screener details, the parser also stores its result in a concurrent map. The
 * get and require methods read those maps, so they only work after the matching request method has
 * had a successful reply. Changes to saved screeners remove the cached details and tell the
 * registered listeners.
 */
package selvetro;

import app.logging.Logger;
import app.webdata.AssetClassId;
import app.webdata.FactorScoresResponse;
import app.webdata.Request;
import app.webdata.SelectorRequest;
import app.webdata.ThemeRequest;

import atws.app.TwsApp;
import atws.shared.web.ImpactRemoteAPI;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import screenerapi.CustomScannerResult;
import screenerapi.FactorsMetadataRequest;
import screenerapi.RestRequest;

import utils.PrefixedLogger2;
import utils.ResponseCallback;
import utils.ResultCallback;
import utils.StringCallback;

import web.request.BaseRequest;
import web.request.DeleteRequest;
import web.request.EmptyGetRequest;
import web.request.HashInfo;
import web.request.IdentifiedHash;
import web.request.PostRequest;
import web.request.PutRequest;
import web.request.ScreenerConfig;

/**
 * Talks to the screener web service: loads and caches the screener metadata (predefined screeners,
 * custom screener criteria, factors of each asset class), runs screeners, and reads, creates,
 * changes and deletes the user's saved screeners. Replies come to the given callbacks, off the UI
 * thread.
 */
public class SelvetroManager {
    /**
     * Told when the user saves a new screener, and when a saved screener was changed or deleted.
     */
    public interface SelvetroListener {
        /**
         * Called once for each registered listener after a successful save; the name is the one
         * passed to saveScreener, not one read from the reply.
         */
        void onScreenerCreated(IdentifiedHash response, String newScreenerName);

        /**
         * Runs after an update or delete succeeds, from inside the reply parsing and before the
         * caller's callback gets its result; listeners that don't override it ignore those
         * changes.
         */
        default void onSavedScreenersChanged() {
        }
    }

    /**
     * Key of the predefined screener metadata.
     */
    public static final Request DEFAULT_REQUEST_OPTIONS = new EmptyGetRequest();
    /**
     * Key of the custom screener metadata (criteria, asset classes, locations).
     */
    public static final Request DEFAULT_REQUEST_OPTIONS_COPY = new EmptyGetRequest();

    /**
     * Every path shares this prefix. SAVED_PATH serves listing, reading, creating, changing and
     * deleting saved screeners, which differ only in the method, body and params each Request
     * supplies.
     */
    private static final String SERVICE = "tws.proxy/screener/";
    private static final String PREDEFINED_PATH = SERVICE + "predefined";
    private static final String CUSTOM_METADATA_PATH = SERVICE + "metadata";
    private static final String FACTORS_PATH = SERVICE + "factors";
    private static final String THEME_PATH = SERVICE + "theme";
    private static final String SAVED_PATH = SERVICE + "saved";
    private static final String CUSTOM_SNAPSHOT_PATH = SERVICE + "run";
    private static final String FACTOR_SNAPSHOT_PATH = SERVICE + "run/factors";
    private static final String HISTOGRAM_PATH = SERVICE + "histogram";

    /**
     * Created when the class loads; every caller shares its caches and listeners.
     */
    private static final SelvetroManager INSTANCE = new SelvetroManager();

    private final Logger logger = new PrefixedLogger2("SelvetroManager");
    /**
     * Keyed by the request object itself, so a later lookup only finds the entry with a key equal
     * to the one the request was sent with.
     */
    private final Map<Request, PredefinedSelvetro> predefinedMetadata = new ConcurrentHashMap<>();
    private final Map<Request, CustomSelvetroMetadata> customMetadata = new ConcurrentHashMap<>();
    /**
     * Keyed by the selector id, not by the SelectorRequest, so two requests for the same selector
     * share one entry and the later reply replaces the earlier one.
     */
    private final Map<String, PredefinedFactorsMetadata> factorsBySelector = new ConcurrentHashMap<>();
    /**
     * Filled by requestSavedScreenerDetails under the request id; updateScreener, deleteScreener
     * and clearCaches empty it again.
     */
    private final Map<String, ScreenerConfig> savedScreenerDetails = new ConcurrentHashMap<>();
    /**
     * Reply threads iterate a snapshot of this list, so adding or removing a listener while a
     * notice is sent doesn't disturb that loop.
     */
    private final List<SelvetroListener> listeners = new CopyOnWriteArrayList<>();

    public static SelvetroManager getInstance() {
        return INSTANCE;
    }

    public void addListener(SelvetroListener listener) {
        // Registering a listener that is already present has no effect, so it is still told only
        // once per event.
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void removeListener(SelvetroListener listener) {
        listeners.remove(listener);
    }

    /**
     * Drops every cached metadata and saved screener; they are loaded again on the next request.
     */
    public void clearCaches() {
        // Requests already in flight are not cancelled; a reply that arrives after this call still
        // puts its result into its map.
        predefinedMetadata.clear();
        customMetadata.clear();
        factorsBySelector.clear();
        savedScreenerDetails.clear();
    }

    /**
     * The loaded predefined metadata; throws while it is not loaded.
     */
    public PredefinedSelvetro getPredefinedMetaData(Request options) {
        PredefinedSelvetro metadata = predefinedMetadata.get(options);
        if (metadata == null) {
            throw new IllegalStateException("Predefined screener metadata is not loaded");
        }
        return metadata;
    }

    /**
     * The loaded custom screener metadata; throws while it is not loaded.
     */
    public CustomSelvetroMetadata getCustomMetaData(Request options) {
        CustomSelvetroMetadata metadata = customMetadata.get(options);
        if (metadata == null) {
            throw new IllegalStateException("Custom screener metadata is not loaded");
        }
        return metadata;
    }

    /**
     * Custom screeners (own criteria, locations, themes) can be built once their metadata is loaded.
     */
    public boolean isCustomMetaDataEnabled() {
        // True only after requestCustomScreenerMetaData succeeded with a key equal to
        // DEFAULT_REQUEST_OPTIONS_COPY; the custom metadata loaded under any other key doesn't
        // count.
        return customMetadata.containsKey(DEFAULT_REQUEST_OPTIONS_COPY);
    }

    /**
     * The loaded factors of the asset class; throws while they are not loaded.
     */
    public PredefinedFactorsMetadata requirePredefinedFactorsByMetadataRequest(FactorsMetadataRequest request) {
        // Uses the same selector id that requestPredefinedFactors stored the factors under.
        PredefinedFactorsMetadata factors = factorsBySelector.get(request.selectorId());
        if (factors == null) {
            throw new IllegalStateException("Factors of " + request.selectorId() + " are not loaded");
        }
        return factors;
    }

    public ScreenerConfig getCachedScreenerDetails(String savedScreenerId) {
        // A null id returns null here because ConcurrentHashMap rejects null keys.
        return savedScreenerId != null ? savedScreenerDetails.get(savedScreenerId) : null;
    }

    public void requestPredefinedMetaData(final Request options, final StringCallback callback) {
        // The cache is written inside the parser, on the reply thread, before the callback gets
        // the same object. A parse error caches nothing and reaches the callback through onError2.
        send(PREDEFINED_PATH, options, callback, json -> {
            PredefinedSelvetro metadata = new PredefinedSelvetro(json, logger);
            predefinedMetadata.put(options, metadata);
            return metadata;
        });
    }

    public void requestCustomScreenerMetaData(final Request options, final StringCallback callback) {
        send(CUSTOM_METADATA_PATH, options, callback, json -> {
            CustomSelvetroMetadata metadata = new CustomSelvetroMetadata(json, logger);
            customMetadata.put(options, metadata);
            return metadata;
        });
    }

    public void requestPredefinedFactors(final SelectorRequest request, final StringCallback callback) {
        send(FACTORS_PATH, request, callback, json -> {
            PredefinedFactorsMetadata factors = new PredefinedFactorsMetadata(json, logger);
            // This id must match FactorsMetadataRequest.selectorId() for
            // requirePredefinedFactorsByMetadataRequest to find the entry.
            factorsBySelector.put(request.selector.getId(), factors);
            return factors;
        });
    }

    public void requestThemeParameters(ThemeRequest request, StringCallback callback) {
        // Theme parameters are returned to the caller each time and are not kept.
        send(THEME_PATH, request, callback, ThemeParametersResponse::fromJson);
    }

    /**
     * The user's saved screeners; the reply comes as a list of ScannerDescriptor.
     */
    public void requestSavedScreeners(final StringCallback callback) {
        // The list is not cached; every call sends a new request.
        send(SAVED_PATH, new EmptyGetRequest(), callback, web.request.ScannerDescriptor::parseScanners);
    }

    public void requestSavedScreenerDetails(final BaseRequest request, final StringCallback callback) {
        send(SAVED_PATH, request, callback, json -> {
            ScreenerConfig details = new ScreenerConfig(json);
            // Keyed by the request id, the same id that updateScreener and deleteScreener later
            // remove.
            savedScreenerDetails.put(request.getId(), details);
            return details;
        });
    }

    /**
     * Stores the changed screener; the cached details are read again on the next request.
     */
    public void updateScreener(final PutRequest request, final StringCallback callback) {
        send(SAVED_PATH, request, callback, json -> {
            // Runs only when the reply parsed. The stale details are dropped and the listeners are
            // told before the caller's callback runs.
            savedScreenerDetails.remove(request.getId());
            listeners.forEach(SelvetroListener::onSavedScreenersChanged);
            return new HashInfo(json);
        });
    }

    public void deleteScreener(final DeleteRequest request, final StringCallback callback) {
        send(SAVED_PATH, request, callback, json -> {
            savedScreenerDetails.remove(request.getId());
            listeners.forEach(SelvetroListener::onSavedScreenersChanged);
            return new HashInfo(json);
        });
    }

    /**
     * Stores a saved screener after it was modified in the screener editor.
     */
    public void albeVik(final PutRequest request, final ResultCallback callback) {
        // Turns the ResultCallback into a StringCallback (onResult becomes done, onError2 becomes
        // fail), so it gets the same cache removal and listener notices as updateScreener.
        updateScreener(request, new StringCallback() {
            @Override
            public void onResult(Object result) {
                callback.done(result);
            }

            @Override
            public void onError2(String errorCode) {
                callback.fail(errorCode);
            }
        });
    }

    /**
     * Saves a new screener; the listeners are told its id and name when the service created it.
     */
    public void saveScreener(final String name, SelectorRequest selector, List<LocationKey> locations, String directionId,
                             List<Filter.ValueFilter> filters, List<Factor.WeightedFactor> factors) {
        // The new screener is stored under the selector's asset class id.
        final AssetClassId selectorId = selector.selector;
        PostRequest request = new PostRequest(name, selectorId, locations, directionId, filters, factors);
        send(SAVED_PATH, request, new StringCallback() {
            @Override
            public void onResult(Object result) {
                // The cast holds because IdentifiedHash::new is the parser of this request.
                for (SelvetroListener listener : listeners) {
                    listener.onScreenerCreated((IdentifiedHash) result, name);
                }
            }

            @Override
            public void onError2(String errorCode) {
                // The caller has no callback here. A failed save is only logged, and the listeners
                // hear nothing.
                logger.err(".saveScreener failed: " + errorCode);
            }
        }, IdentifiedHash::new);
    }

    /**
     * The distribution of one criterion's values over the contracts that pass the request's
     * filters; the reply comes as a ChartDataResponse.
     */
    public void requestHistogram(HistogramScreener request, StringCallback callback) {
        // The histogram is not cached; each call asks the service again.
        send(HISTOGRAM_PATH, request, callback, app.webdata.ChartDataResponse::new);
    }

    public void requestCustomScannerSnapshot(RestRequest request, final ResponseCallback callback) {
        sendRest(CUSTOM_SNAPSHOT_PATH, request, callback, CustomScannerResult::new);
    }

    public void requestFactorSnapshot(RestRequest request, final ResponseCallback callback) {
        sendRest(FACTOR_SNAPSHOT_PATH, request, callback, FactorScoresResponse::new);
    }

    /**
     * Lets constructors and static factories that take a JSONObject serve as parsers; their
     * JSONException is handled by ParsingCallback.
     */
    private interface Parser {
        Object parse(JSONObject json) throws JSONException;
    }

    private void send(String path, Request request, final StringCallback callback, final Parser parser) {
        String body;
        try {
            // Building the body can fail before anything is sent. The error is then reported on
            // the calling thread, and no request is made.
            body = request.getBody();
        } catch (JSONException e) {
            callback.onError2("Can't build screener request: " + e.getMessage());
            return;
        }
        ImpactRemoteAPI.requestService(TwsApp.getInstance(), path, body, request.getMethod(), null, request.getParams(),
                new ParsingCallback(path, parser) {
                    @Override
                    void onParsed(Object result) {
                        callback.onResult(result);
                    }

                    @Override
                    void onFailed(String reason) {
                        callback.onError2(reason);
                    }
                });
    }

    private void sendRest(String path, RestRequest request, final ResponseCallback callback, final Parser parser) {
        Object query = request.queryParams();
        // Only a Map counts as query parameters; any other value, a String for example, is sent as
        // no parameters at all.
        Map params = query instanceof Map ? (Map) query : null;
        ImpactRemoteAPI.requestService(TwsApp.getInstance(), path, request.body(), request.method(), null, params,
                new ParsingCallback(path, parser) {
                    @Override
                    void onParsed(Object result) {
                        callback.onSuccess(result);
                    }

                    @Override
                    void onFailed(String reason) {
                        callback.onFail(reason);
                    }
                });
    }

    /**
     * Turns the service reply into the parsed result; an empty reply parses as an empty object.
     */
    private abstract class ParsingCallback implements StringCallback {
        /**
         * Used only to name the call in log messages.
         */
        private final String path;
        private final Parser parser;

        ParsingCallback(String path, Parser parser) {
            this.path = path;
            this.parser = parser;
        }

        abstract void onParsed(Object result);

        abstract void onFailed(String reason);

        @Override
        public void onResult(Object result) {
            // A null or blank reply becomes an empty string, so a body-less reply (such as one to
            // a delete) still reaches the parser as an empty object.
            String text = result != null ? result.toString().trim() : "";
            try {
                JSONObject json = text.isEmpty() ? new JSONObject() : new JSONObject(text);
                // A JSONException from the parser, for example a missing required field, goes to
                // onFailed like a malformed reply. Other exceptions are not caught here.
                onParsed(parser.parse(json));
            } catch (JSONException e) {
                logger.err(".onResult can't parse reply of " + path + ": " + e.getMessage());
                onFailed("Can't parse screener reply: " + e.getMessage());
            }
        }

        @Override
        public void onError2(String errorCode) {
            // Service errors are logged with their path and passed on unchanged.
            logger.err(".onError " + path + ": " + errorCode);
            onFailed(errorCode);
        }
    }
}
