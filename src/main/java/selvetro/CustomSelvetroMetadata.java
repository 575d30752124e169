/*
 * Builds an in-memory index of screener metadata from one JSON object: screeners with their
 * columns, filter criteria, asset classes with regions and nested locations, and default column
 * layouts. The constructor runs every parse step. Each getOrCreate method caches its result in a
 * HashMap keyed by a JSON id, so a repeated id returns the object built the first time and ignores
 * the later JSON. Asset classes resolve their filter and screener references only through maps
 * filled earlier, which fixes the order of the constructor's steps. Lookups come in two forms:
 * find methods return null for an unknown key, while get methods throw NullPointerException.
 */
package selvetro;

import android.util.ArraySet;

import column.WebAppColumnsDescriptorWrapper;

import app.webdata.AssetClassId;
import app.webdata.ColumnTitles;

import app.logging.Logger;
import app.logging.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kotlin.Pair;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.KeyValuePair;
import utils.PrefixedLogger;
import utils.JsonUtils;

/**
 * Metadata for custom selvetro, parsed from JSON.
 */
public class CustomSelvetroMetadata {
    /**
     * Carries a class-name prefix; warnings about unresolved column, filter or screener ids go
     * here, and those entries are skipped rather than thrown.
     */
    public final Logger log;
    /**
     * Keyed by the "asset_class" code; the name from the first JSON carrying that code is kept.
     */
    public final Map<String, AssetClassInfo> assetClassInfos = new HashMap<>();
    /**
     * Keyed by the filter's "id"; asset classes resolve their "filters" entries through this map.
     */
    public final Map<String, Filter.Criterion> filtersByCode = new HashMap<>();
    /**
     * Keyed by each filter's "code" and non-empty "code2", both pointing at the same criterion; a
     * later filter with the same code replaces the entry.
     */
    public final Map<String, Filter.Criterion> filtersByCode2 = new HashMap<>();
    /**
     * Holds only filters that have a non-empty "histogram".
     */
    public final Map<String, Filter.Criterion> filtersByHistogram = new HashMap<>();
    /**
     * One entry per element of the "filters" array, in JSON order; a duplicate id appears again as
     * the same cached instance.
     */
    public final List<Filter.Criterion> filters;
    public final Map<String, Screener> selvetroById = new HashMap<>();
    public final List<Screener> selvetro;
    /**
     * Keyed by numeric column id; ids with no descriptor are never stored.
     */
    public final Map<Integer, ColumnTitles> columnsById = new HashMap<>();
    public final Map<String, AssetClass> assetClassSelectors = new HashMap<>();
    public final Map<String, AssetClassId> assetClassIds = new HashMap<>();
    public final Map<String, RegionInfo> regions = new HashMap<>();
    /**
     * Region code to the set of asset class infos seen in that region, filled as asset classes are
     * built.
     */
    public final Map<String, Set<AssetClassInfo>> assetClassesByRegion = new HashMap<>();
    /**
     * Keyed by (region code, asset class code); a later selector with the same pair replaces the
     * entry.
     */
    public final Map<Pair<String, String>, AssetClass> assetClassesByKey = new HashMap<>();
    public final List<AssetClass> assetClasses;
    /**
     * Selector to the flat list of every location id, nested ones included, with children listed
     * before their parent.
     */
    public final Map<String, List<String>> locationsBySelector = new HashMap<>();
    /**
     * Keyed by each column's primary and fallback names, filled only when a filter is first
     * created.
     */
    public final Map<String, ColumnTitles> scannerColumnsByCode = new HashMap<>();
    public final List<String> filterGroups;
    public final List<ColumnLayout> defaultColumns;

    /**
     * Parse order matters. Asset classes look up filters and selvetro already registered in
     * filtersByCode and selvetroById, so "scanners" and "filters" must be parsed before
     * "asset_classes". Otherwise every reference is logged as not found and dropped. Every listed
     * array is required, and a missing one throws JSONException.
     */
    public CustomSelvetroMetadata(JSONObject metadataObject, Logger log) throws JSONException {
        this.log = new PrefixedLogger(log, "CustomSelvetroMetadata");
        final List<Screener> selvetro = new ArrayList<>();
        // Each element is the cached instance, so a duplicate screener id appears twice in the
        // list as the same object.
        JSONArray scanners = metadataObject.getJSONArray("scanners");
        for (int i = 0; i < scanners.length(); i++) {
            selvetro.add(getOrCreateScreener(scanners.getJSONObject(i)));
        }
        this.selvetro = Collections.unmodifiableList(selvetro);

        final List<String> filterGroups = new ArrayList<>();
        JSONArray filterGroupsJson = metadataObject.getJSONArray("filter_groups");
        for (int i = 0; i < filterGroupsJson.length(); i++) {
            filterGroups.add(filterGroupsJson.getString(i));
        }
        this.filterGroups = filterGroups;

        final List<Filter.Criterion> filters = new ArrayList<>();
        // Parsing filters also fills columnsById, scannerColumnsByCode, filtersByCode2 and
        // filtersByHistogram as side effects.
        JSONArray filtersJson = metadataObject.getJSONArray("filters");
        for (int i = 0; i < filtersJson.length(); i++) {
            filters.add(getOrCreateFilter(filtersJson.getJSONObject(i)));
        }
        this.filters = Collections.unmodifiableList(filters);

        final List<AssetClass> assetClasses = new ArrayList<>();
        // Each asset class also registers its id, region, info, locations and key entry.
        JSONArray assetClassesJson = metadataObject.getJSONArray("asset_classes");
        for (int i = 0; i < assetClassesJson.length(); i++) {
            assetClasses.add(getOrCreateAssetClass(assetClassesJson.getJSONObject(i)));
        }
        this.assetClasses = Collections.unmodifiableList(assetClasses);

        final List<ColumnLayout> defaultColumns = new ArrayList<>();
        // Default layouts are not checked against the other maps; their codes and column ids are
        // taken as given.
        JSONArray defaultColumnsJson = metadataObject.getJSONArray("default_columns");
        for (int i = 0; i < defaultColumnsJson.length(); i++) {
            defaultColumns.add(parseDefaultColumns(defaultColumnsJson.getJSONObject(i)));
        }
        this.defaultColumns = Collections.unmodifiableList(defaultColumns);
    }

    /**
     * Returns null for an unknown id.
     */
    public Screener findScreener(String screenerId) {
        return selvetroById.get(screenerId);
    }

    /**
     * Resolves the descriptor for the JSON "id". If none exists, the function returns null, so
     * computeIfAbsent stores nothing and returns null, and a later call with the same id tries
     * again. The optional "scanner_asc", "scanner_desc" and "use_asc" come from the first JSON
     * object seen for that id. A missing "id" throws JSONException before the cache is checked.
     */
    public ColumnTitles getOrCreateScannerColumn(JSONObject json) throws JSONException {
        int id = json.getInt("id");
        return columnsById.computeIfAbsent(id, (key) -> {
            WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor =
                    WebAppColumnsDescriptorWrapper.findDescriptor(id);
            if (descriptor == null) return null;

            String scanner_asc = JsonUtils.optStringOrNull(json, "scanner_asc");
            String scanner_desc = JsonUtils.optStringOrNull(json, "scanner_desc");
            Boolean use_asc = JsonUtils.optBooleanOrNull(json, "use_asc");

            return new ColumnTitles(id, descriptor, scanner_asc, scanner_desc, use_asc);
        });
    }

    public ColumnTitles findScannerColumnById(Integer id) {
        return columnsById.get(id);
    }

    public ColumnTitles findScannerColumnByCode(String code) {
        return scannerColumnsByCode.get(code);
    }

    /**
     * The id is read before computeIfAbsent, so a missing "id" throws JSONException directly. A
     * missing "columns" array inside the lambda surfaces as a RuntimeException wrapping the
     * JSONException. Columns with no descriptor are logged and left out, so a screener can have
     * fewer columns than its JSON lists, or none.
     */
    public final Screener getOrCreateScreener(JSONObject screener) throws JSONException {
        String id = screener.getString("id");
        return selvetroById.computeIfAbsent(id, (screenerId) -> {
            try {
                final List<Screener.ScreenerColumn> columns = new ArrayList<>();
                JSONArray columnsJson = screener.getJSONArray("columns");
                for (int i = 0; i < columnsJson.length(); i++) {
                    int columnId = columnsJson.getJSONObject(i).getInt("id");
                    WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor = WebAppColumnsDescriptorWrapper.findDescriptor(columnId);
                    if (descriptor == null) {
                        log.warn(".getOrCreateScreener column with ID " + columnId + " not found. Screener ID: " + id);
                    } else {
                        columns.add(new Screener.ScreenerColumn(columnId,  descriptor));
                    }
                }
                return new Screener(id, columns);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Both fields are read up front, so every asset class JSON must carry "asset_class" and
     * "asset_class_name" even when the code is already cached. For example, code "x" seen first
     * with name "A" and then with name "B" yields one info named "A".
     */
    public final AssetClassInfo getOrCreateAssetClassInfo(final JSONObject assetClass) throws JSONException {
        String code = assetClass.getString("asset_class");
        final String name = assetClass.getString("asset_class_name");
        return assetClassInfos.computeIfAbsent(code, (key) ->
            createAssetClassInfo(code, name, key));
    }

    /**
     * Searches by the filter's "code" or "code2", not by its "id"; returns null if no filter
     * matches.
     */
    public Filter.Criterion findFilterByCode(String code) {
        return filtersByCode2.get(code);
    }

    public Filter.Criterion findFilterByHistogram(String histogram) {
        return filtersByHistogram.get(histogram);
    }

    /**
     * Keyed by the filter's "id". On first sight the lambda builds the criterion and registers it
     * under its code, code2 and histogram, and registers each resolved column by name. A repeated
     * id returns the cached criterion and updates none of those indexes. Missing required fields
     * inside the lambda ("columns", "code", "group_name", "type") surface as an
     * IllegalArgumentException wrapping the JSONException, not as a JSONException.
     */
    public Filter.Criterion getOrCreateFilter(JSONObject filter) throws JSONException {
        final String code = filter.getString("id");
        return filtersByCode.computeIfAbsent(code, (key) -> {
            try {
                // "rating" is optional; without it the criterion gets null thresholds.
                JSONObject jsonObject = filter.optJSONObject("rating");
                Filter.YieldThresholds yieldThresholds = null;
                if (jsonObject != null) {
                    yieldThresholds = Filter.YieldThresholds.fromJson(jsonObject);
                }
                String validation = JsonUtils.optStringOrNull(filter, "validation");
                Filter.InputValidation inputValidation = null;
                // Absent and empty "validation" values both leave inputValidation null.
                if (StringUtils.isNonEmpty(validation)) {
                    inputValidation = Filter.InputValidation.byCode(validation);
                }
                final List<ColumnTitles> columns = new ArrayList<>();
                JSONArray columnsJson = filter.getJSONArray("columns");
                for (int i = 0; i < columnsJson.length(); i++) {
                    JSONObject column = columnsJson.getJSONObject(i);
                    // Columns are shared through columnsById, so two filters listing the same
                    // column id get the same ColumnTitles instance.
                    ColumnTitles scannerColumn = getOrCreateScannerColumn(column);
                    if (scannerColumn != null) {
                        columns.add(scannerColumn);
                        final String primaryName = scannerColumn.getPrimaryName();
                        final String fallbackName = scannerColumn.getFallbackName();
                        // A name already used by another column is overwritten, so the last filter
                        // parsed wins for that name.
                        if (primaryName != null) {
                            scannerColumnsByCode.put(primaryName, scannerColumn);
                        }
                        if (fallbackName != null) {
                            scannerColumnsByCode.put(fallbackName, scannerColumn);
                        }
                    } else {
                        // The id is read again only for the warning; the column is skipped.
                        int columnId = column.getInt("id");
                        log.warn(".getOrCreateFilter column with ID " + columnId + " not found. Filter ID: " + code);
                    }
                }

                final String code2 = filter.getString("code");
                final String alternativeCode = JsonUtils.optStringOrNull(filter, "code2");
                final String histogram = JsonUtils.optStringOrNull(filter, "histogram");
                Filter.Criterion criterion = new Filter.Criterion(key,
                        filter.getString("group_name"),
                        Filter.Type.byCode(filter.getString("type")),
                        code2,
                        alternativeCode,
                        yieldThresholds,
                        JsonUtils.optBooleanOrNull(filter, "is_volatility"),
                        JsonUtils.optBooleanOrNull(filter, "is_millions"),
                        JsonUtils.optBooleanOrNull(filter, "is_thousands"),
                        JsonUtils.optBooleanOrNull(filter, "is_time"),
                        JsonUtils.optBooleanOrNull(filter, "is_date"),
                        JsonUtils.optIntOrNull(filter, "relative_volume_duration"),
                        histogram,
                        inputValidation,
                        columns);

                // code2 here holds the required "code" field, and alternativeCode holds the
                // optional "code2".
                filtersByCode2.put(code2, criterion);
                // Empty alternative codes and histograms are not indexed.
                if (StringUtils.isNonEmpty(alternativeCode)) {
                    filtersByCode2.put(alternativeCode, criterion);
                }
                if (StringUtils.isNonEmpty(histogram)) {
                    filtersByHistogram.put(histogram, criterion);
                }
                return criterion;
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        });
    }

    /**
     * Throws NullPointerException when no filter has this code or code2.
     */
    public Filter.Criterion getFilterByCode(String code) {
        Filter.Criterion criterion = filtersByCode2.get(code);
        Objects.requireNonNull(criterion);
        return criterion;
    }

    public List<String> getFilterGroups() {
        return filterGroups;
    }

    public List<Filter.Criterion> getFilters() {
        return filters;
    }

    /**
     * Column ids are read in order from "head" and "tail", which are arrays of objects. For
     * example, head [{"id":1},{"id":2}] and tail [{"id":9}] give head [1, 2] and tail [9]. The ids
     * are not checked against column descriptors.
     */
    public ColumnLayout parseDefaultColumns(JSONObject json) throws JSONException {
        String assetClassCode = json.getString("asset_class");
        final List<Integer> head = new ArrayList<>();
        JSONArray headJson = json.getJSONArray("head");
        for (int i = 0; i < headJson.length(); i++) {
            head.add(headJson.getJSONObject(i).getInt("id"));
        }

        final List<Integer> tail = new ArrayList<>();
        JSONArray tailJson = json.getJSONArray("tail");
        for (int i = 0; i < tailJson.length(); i++) {
            tail.add(tailJson.getJSONObject(i).getInt("id"));
        }

        return new ColumnLayout(assetClassCode, head, tail);
    }

    public List<ColumnLayout> getDefaultColumns() {
        return defaultColumns;
    }

    public AssetClass findAssetClassBySelector(String selector) {
        return assetClassSelectors.get(selector);
    }

    /**
     * The key is (region code, asset class code); returns null if absent.
     */
    public AssetClass findAssetClassByKey(String region, String assetClassCode) {
        return assetClassesByKey.get(new Pair<>(region, assetClassCode));
    }

    /**
     * Keyed by "selector". A repeated selector returns the cached asset class without rebuilding
     * it or registering its region, info or locations again.
     */
    public AssetClass getOrCreateAssetClass(JSONObject assetClass) throws JSONException {
        String selector = assetClass.getString("selector");
        return assetClassSelectors.computeIfAbsent(selector, (key) ->
            buildAssetClass(assetClass, selector, key));
    }

    /**
     * getOrCreateAssetClass invokes this inside computeIfAbsent on assetClassSelectors. It writes
     * only to other maps, because HashMap.computeIfAbsent may throw
     * ConcurrentModificationException when its function changes the same map. Unknown filter and
     * screener ids are logged and skipped, and a JSONException is rethrown as a RuntimeException.
     */
    public final AssetClass buildAssetClass(JSONObject assetClass, String selector, String key) {
        try {
            final List<Filter.Criterion> filters = new ArrayList<>();
            JSONArray filtersJson = assetClass.getJSONArray("filters");
            for (int i = 0; i < filtersJson.length(); i++) {
                String code = filtersJson.getString(i);
                // Resolves by filter "id" through filtersByCode, unlike findFilterByCode, which
                // uses the code.
                Filter.Criterion filter = filtersByCode.get(code);
                if (filter != null) {
                    filters.add(filter);
                } else {
                    log.warn(".getOrCreateAssetClass filter with ID " + code + " not found. Asset class's selector: " + selector);
                }
            }
            final List<Screener> selvetro = new ArrayList<>();
            JSONArray selvetroJson = assetClass.getJSONArray("scanners");
            for (int i = 0; i < selvetroJson.length(); i++) {
                String code = selvetroJson.getString(i);
                // Only screeners parsed before this asset class can be found.
                Screener screener = selvetroById.get(code);
                if (screener != null) {
                    selvetro.add(screener);
                } else {
                    log.warn(".getOrCreateAssetClass screener with ID " + code + " not found. Asset class's selector: " + selector);
                }
            }
            // Parse the locations, collecting the IDs of all nested locations
            final List<String> locationIDs = new ArrayList<>();
            final List<LocationKey.Location> locations = new ArrayList<>();
            JSONArray locationsJson = assetClass.getJSONArray("locations");
            for (int i = 0; i < locationsJson.length(); i++) {
                // parseLocation calls back after a location's children, so a location A with
                // children B and C adds B, C, then A.
                LocationKey.Location locationObj =
                        LocationKey.Location.parseLocation(locationsJson.getJSONObject(i), (location) -> locationIDs.add(location.getLocationId()));
                locations.add(locationObj);
            }
            locationsBySelector.put(selector, locationIDs);

            // Region and info come from the first JSON carrying their code; names given by later
            // asset classes are ignored.
            RegionInfo region = getOrCreateRegion(assetClass);
            AssetClassInfo assetClassInfo = getOrCreateAssetClassInfo(assetClass);
            String regionCode = region.getId();
            String assetClassCode = assetClass.getString("asset_class");
            // A set is created on first use for each region. It holds the shared AssetClassInfo
            // instance, so the same asset class code under two selectors in one region adds a
            // single entry.
            Set<AssetClassInfo> regionClasses = assetClassesByRegion.get(regionCode);
            if (regionClasses == null) {
                regionClasses = new ArraySet<>();
                assetClassesByRegion.put(regionCode, regionClasses);
            }
            regionClasses.add(assetClassInfo);

            // "default_scanner" is required; a missing "has_factors" gives null.
            AssetClass result = new AssetClass(getOrCreateAssetClassId(selector),
                    assetClassInfo,
                    region,
                    filters,
                    selvetro,
                    locations,
                    JsonUtils.optBooleanOrNull(assetClass, "has_factors"),
                    assetClass.getString("default_scanner"));
            assetClassesByKey.put(new Pair<>(regionCode, assetClassCode), result);
            return result;

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The key computeIfAbsent passes is the selector itself, so it is not used.
     */
    public static AssetClassId createAssetClassId(String selector, String key) {
        return new AssetClassId(selector);
    }

    /**
     * Gives one AssetClassId instance per selector.
     */
    public final AssetClassId getOrCreateAssetClassId(String selector) {
        return assetClassIds.computeIfAbsent(selector, (key) -> createAssetClassId(selector, key));
    }

    public static AssetClassInfo createAssetClassInfo(String code, String name, String key) {
        return new AssetClassInfo(code, name);
    }

    /**
     * Both "region" and "region_name" are required even when the region is already cached.
     */
    public final RegionInfo getOrCreateRegion(final JSONObject assetClass) throws JSONException {
        final String code = assetClass.getString("region");
        final String name = assetClass.getString("region_name");
        return regions.computeIfAbsent(code, (key) ->
            createRegion(code, name, key));
    }

    public static RegionInfo createRegion(String code, String name, String key) {
        return new RegionInfo(code, name);
    }

    /**
     * Returns the internal map and its sets as they are.
     */
    public Map<String, Set<AssetClassInfo>> getAssetClassesByRegion() {
        return assetClassesByRegion;
    }

    /**
     * Returns null for a selector never built.
     */
    public List<String> getLocations(String selector) {
        return locationsBySelector.get(selector);
    }

    /**
     * Throws NullPointerException when no asset class has this region and asset class code.
     */
    public AssetClass getAssetClassByKey(String region, String assetClass) {
        AssetClass result = assetClassesByKey.get(new Pair<>(region, assetClass));
        Objects.requireNonNull(result);
        return result;
    }

    /**
     * Throws NullPointerException for an unknown selector.
     */
    public AssetClass getAssetClassBySelector(String selector) {
        AssetClass result = assetClassSelectors.get(selector);
        Objects.requireNonNull(result);
        return result;
    }

    public List<AssetClass> getAssetClasses() {
        return assetClasses;
    }

    public Map<String, RegionInfo> getRegions() {
        return regions;
    }

    public List<Screener> getSelvetro() {
        return selvetro;
    }

    /**
     * An asset class as parsed from metadata. Its filters, selvetro and locations are
     * unmodifiable views of the lists it was built with.
     */
    public static class AssetClass {
        public final AssetClassId assetClassId;
        public final RegionInfo region;
        /**
         * Used as a set of group names; every value is TRUE.
         */
        public final Map<String, Boolean> groupNames;
        /**
         * Filters by id, in the order they were passed in.
         */
        public final Map<String, Filter.Criterion> filtersByKey;
        public final AssetClassInfo assetClassInfo;
        public final List<Screener> selvetro;
        public final List<LocationKey.Location> locations;
        public final Boolean hasFactors;
        public final String defaultScanner;

        // Records the filter's group name (if any) and indexes the filter by its ID
        public static void indexFilter(final Map<String, Boolean> groups,
                                       Map<String, Filter.Criterion> filters,
                                       Filter.Criterion filter) {
            // Filters with no group are still indexed; they just add no group name.
            final String groupName = filter.getGroupName();
            if (groupName != null) {
                groups.put(groupName, Boolean.TRUE);
            }
            // A duplicate id replaces the value, but LinkedHashMap keeps its first position.
            filters.put(filter.getId(), filter);
        }

        /**
         * Filters are indexed into new maps rather than wrapped, so getFilters yields them by id
         * in first-seen order.
         */
        public AssetClass(AssetClassId assetClassId,
                          AssetClassInfo assetClassInfo,
                          RegionInfo region,
                          List<Filter.Criterion> filters,
                          List<Screener> selvetro,
                          List<LocationKey.Location> locations, Boolean hasFactors, String defaultScanner) {
            this.assetClassId = assetClassId;
            this.assetClassInfo = assetClassInfo;
            this.region = region;
            final Map<String, Filter.Criterion> filtersByKey = new LinkedHashMap<>();
            final Map<String, Boolean> groupNames = new HashMap<>();
            filters.forEach((filter) -> indexFilter(groupNames, filtersByKey, filter));
            this.filtersByKey = Collections.unmodifiableMap(filtersByKey);
            this.groupNames = Collections.unmodifiableMap(groupNames);
            this.selvetro = Collections.unmodifiableList(selvetro);
            this.locations = Collections.unmodifiableList(locations);
            this.hasFactors = hasFactors;
            this.defaultScanner = defaultScanner;
        }

        public Boolean getHasFactors() {
            return hasFactors;
        }

        public List<LocationKey.Location> locations() {
            return locations;
        }

        public AssetClassInfo getAssetClassInfo() {
            return assetClassInfo;
        }

        public RegionInfo getRegion() {
            return region;
        }

        /**
         * Returns an unmodifiable values view in insertion order.
         */
        public Collection<Filter.Criterion> getFilters() {
            return filtersByKey.values();
        }

        public Map<String, Filter.Criterion> getFiltersByKey() {
            return filtersByKey;
        }

        /**
         * True only if some filter passed in had this non-null group name.
         */
        public boolean hasGroup(String groupName) {
            return groupNames.containsKey(groupName);
        }

        public String getDefaultScanner() {
            return defaultScanner;
        }

        public List<Screener> getSelvetro() {
            return selvetro;
        }

        public List<LocationKey.Location> getLocations() {
            return locations;
        }

        public AssetClassId getAssetClassId() {
            return assetClassId;
        }
    }

    /**
     * Holds the default column ids for one asset class code as head and tail lists, in JSON order.
     */
    public static class ColumnLayout {
        public final String assetClassCode;
        public final List<Integer> head;
        public final List<Integer> tail;

        public ColumnLayout(String assetClassCode, List<Integer> head, List<Integer> tail) {
            this.assetClassCode = assetClassCode;
            this.head = Collections.unmodifiableList(head);
            this.tail = Collections.unmodifiableList(tail);
        }

        public String getAssetClassCode() {
            return assetClassCode;
        }

        public List<Integer> getHead() {
            return head;
        }

        public List<Integer> getTail() {
            return tail;
        }
    }

    /**
     * Holds a screener id and only those columns whose descriptors were found.
     */
    public static class Screener {
        public final String screenerId;
        public final List<ScreenerColumn> columns;

        public Screener(String screenerId, List<ScreenerColumn> columns) {
            this.screenerId = screenerId;
            this.columns = Collections.unmodifiableList(columns);
        }

        public String getScreenerId() {
            return screenerId;
        }

        public List<ScreenerColumn> getColumns() {
            return columns;
        }

        public static class ScreenerColumn {
            public final Integer columnId;
            public final WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor;

            public ScreenerColumn(Integer columnId, WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor) {
                this.columnId = columnId;
                this.descriptor = descriptor;
            }

            public WebAppColumnsDescriptorWrapper.ColumnDescriptor getDescriptor() {
                return descriptor;
            }

        }
    }

    /**
     * Stores the code as the key and the name as the value; the getters cast back to String and
     * throw NullPointerException if either is null.
     */
    public static class AssetClassInfo extends KeyValuePair {
        public AssetClassInfo(String code, String name) {
            super(code, name);
        }

        public String getCode() {
            return Objects.requireNonNull((String) super.getKey());
        }

        public String getName() {
            return Objects.requireNonNull((String) super.getValue());
        }
    }

    /**
     * Stores the region code as the key and the name as the value, with the same null checks on
     * read.
     */
    public static class RegionInfo extends KeyValuePair {
        public RegionInfo(String code, String name) {
            super(code, name);
        }

        public String getId() {
            return Objects.requireNonNull((String) super.getKey());
        }

        public String getName() {
            return Objects.requireNonNull((String) super.getValue());
        }
    }
}
