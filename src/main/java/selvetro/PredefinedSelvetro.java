/*
 * Turns one JSON configuration object into a read-only model of predefined screeners: categories
 * with named scanners and optional extra sector and theme selections, sectors with their
 * industries, theme groups with their options, and two filter codes. The constructor reads
 * categories, then sectors, then themes, then the two codes, and any missing required key throws
 * JSONException. Each ScannerSelection is an inner object and resolves its codes through the outer
 * instance's static helpers. Those helpers intern selector codes, location codes and
 * display-filter ids in three HashMap caches, so every repeated code within one instance maps to
 * the same object.
 */
package selvetro;

import column.WebAppColumnsDescriptorWrapper;

import app.webdata.AssetClassId;
import app.webdata.ColumnTitles;
import app.webdata.HashHelper;
import app.webdata.ToStringHelper;

import app.logging.Logger;
import app.logging.StringUtils;

import base.BaseRequest;

import utils.JsonUtils;
import utils.PrefixedLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PredefinedSelvetro {

    /**
     * Maps each selector code to its single AssetClassId; filled by getOrCreateFilter while
     * categories are parsed.
     */
    public final Map filterCache = new HashMap();
    /**
     * Maps each location code to its single LocationKey, so selections naming the same location
     * share one key instance.
     */
    public final Map themeGroupCache = new HashMap();
    /**
     * Maps each display-filter id string to its single ScreenerKey.
     */
    public final Map screenerKeyCache = new HashMap();
    public final Logger logger;
    public final List categories;
    public final List sectors;
    public final List themes;
    public final String sectorFilterCode;
    public final String themeFilterCode;

    public PredefinedSelvetro(JSONObject source, Logger logger) throws JSONException {
        // The logger is assigned before categories are parsed because parsing builds
        // FactorScreeners, and buildFactorScreener logs through this field when a column id is
        // unknown.
        this.logger = new PrefixedLogger(logger, "PredefinedSelvetroMetadata");
        List categoryList = new ArrayList();
        JSONArray categories = source.getJSONArray("categories");
        for (int i = 0; i < categories.length(); i++) {
            JSONObject category = categories.getJSONObject(i);
            categoryList.add(new Category(category));
        }
        // Categories are parsed first, and their selections fill the three caches. The caches are
        // initialised at declaration, so they already exist when this constructor body runs.
        this.categories = Collections.unmodifiableList(categoryList);

        List sectorList = new ArrayList();
        JSONArray sectors = source.getJSONArray("sectors");
        for (int i = 0; i < sectors.length(); i++) {
            JSONObject sector = sectors.getJSONObject(i);
            sectorList.add(new Sector(sector));
        }
        this.sectors = Collections.unmodifiableList(sectorList);

        // Each theme group goes through ThemeGroup.fromJson, which treats a missing "themes" array
        // as an empty option list.
        List themeList = new ArrayList();
        JSONArray themes = source.getJSONArray("themes");
        for (int i = 0; i < themes.length(); i++) {
            themeList.add(ThemeGroup.fromJson(themes.getJSONObject(i)));
        }
        this.themes = Collections.unmodifiableList(themeList);

        // Both codes are required strings, and a missing one throws JSONException after all lists
        // have already been built.
        sectorFilterCode = source.getString("sector_filter_code");
        themeFilterCode = source.getString("theme_filter_code");
    }

    /**
     * Builds one column of a selection from its JSON. Only "id" is required through getInt, and
     * the other keys are read through JsonUtils optional readers. An unknown id is logged, and
     * construction continues with a null descriptor passed on to ColumnTitles.
     */
    public final FactorScreener buildFactorScreener(JSONObject index) throws JSONException {
        int id = index.getInt("id");
        WebAppColumnsDescriptorWrapper.ColumnDescriptor column = WebAppColumnsDescriptorWrapper.getColumnDescriptor(id);
        if (column == null) {
            logger.error(".getOrCreateScreener column with ID " + id + " not found.");
        }

        // Unlike the key and filter helpers, nothing is cached here, so each column entry yields a
        // new FactorScreener even when ids repeat.
        return new FactorScreener(id, column, JsonUtils.optStringOrNull(index, "scanner_asc"), 
                JsonUtils.optStringOrNull(index, "scanner_desc"), JsonUtils.optBooleanOrNull(index, "use_asc"), 
                JsonUtils.optStringOrNull(index, "factor"), JsonUtils.optIntOrNull(index, "factor_weight"));
    }

    /**
     * Static entry point used by ScannerSelection with PredefinedSelvetro.this. It only delegates
     * to the instance method.
     */
    public static FactorScreener factorScreenerOf(PredefinedSelvetro instance, JSONObject source)
            throws JSONException {
        return instance.buildFactorScreener(source);
    }

    @SneakyThrows
    public final ScreenerKey getOrCreateScreenerKey(JSONObject index) {
        String id = index.getString("id");
        // The ScreenerKey is keyed by the id string. For example, two display filters with id "x"
        // in different selections get the same ScreenerKey object.
        return (ScreenerKey) screenerKeyCache.computeIfAbsent(id, (key) -> new ScreenerKey((String) key));
    }

    public static ScreenerKey screenerKeyOf(PredefinedSelvetro instance, JSONObject source) {
        return instance.getOrCreateScreenerKey(source);
    }

    /**
     * Returns the cached LocationKey for the code, creating it on first request. The lambda uses
     * group rather than key, and the two always hold the same value here.
     */
    public final LocationKey getOrCreateThemeGroup(String group) {
        return (LocationKey) themeGroupCache.computeIfAbsent(group, (key) -> new LocationKey(group));
    }

    public static LocationKey themeGroupOf(PredefinedSelvetro instance, String input) {
        return instance.getOrCreateThemeGroup(input);
    }

    /**
     * Returns the cached AssetClassId for the selector code, creating it on first use with the
     * code as its argument.
     */
    public final AssetClassId getOrCreateFilter(String key) {
        return (AssetClassId) filterCache.computeIfAbsent(key, (input) -> new AssetClassId(key));
    }

    public static AssetClassId filterOf(PredefinedSelvetro instance, String code) {
        return instance.getOrCreateFilter(code);
    }

    public List getCategories() {
        return categories;
    }

    /**
     * Unchecked cast of the same unmodifiable list that getCategories returns; every element is a
     * Category because the constructor adds only Category objects.
     */
    public List<Category> allCategories() {
        return (List<Category>) categories;
    }

    /**
     * Looks up a display name by code across sectors and their industries, returning the first
     * match in list order, or null when nothing matches. A null code also gives null, since
     * equals(null) is false.
     */
    public String getNameByCode(String code) {

        // Within each sector, the sector's own value is checked before its industries. If a sector
        // and a later industry share a value, the sector's name wins.
        for (Sector sector : (List<Sector>) this.sectors) {
            if (sector.getValue().equals(code)) {
                return sector.getName();
            }

            for (Industry industry : (List<Industry>) sector.getIndustries()) {
                if (industry.getValue().equals(code)) {
                    return industry.getName();
                }
            }
        }

        return null;
    }

    public String getSectorFilterCode() {
        return sectorFilterCode;
    }

    public List getSectors() {
        return sectors;
    }

    public List<Sector> sectors() {
        return (List<Sector>) sectors;
    }

    public String sectorFilterCode() {
        return sectorFilterCode;
    }

    public String getThemeFilterCode() {
        return themeFilterCode;
    }

    public String themeFilterCode() {
        return themeFilterCode;
    }

    /** The theme groups, each with its theme options. */
    public List<ThemeGroup> themeGroups() {
        return (List<ThemeGroup>) themes;
    }

    public List getThemes() {
        return themes;
    }

    /**
     * This is a non-static inner class, so instances exist only through an enclosing
     * PredefinedSelvetro, and every selection shares its caches.
     */
    public class Category {
        public final ScannerSelection moreSectors;
        public final String name;
        public final List scanners = new ArrayList();
        public final ScannerSelection moreThemes;

        public String name() {
            return name;
        }

        /**
         * The "name" and "scanners" keys are required, while "more_sectors" and "more_themes" are
         * optional and leave the matching field null.
         */
        public Category(JSONObject settings) throws JSONException {
            name = settings.getString("name");

            JSONArray scannersArray = settings.getJSONArray("scanners");
            for (int i = 0; i < scannersArray.length(); i++) {
                JSONObject scannerObj = scannersArray.getJSONObject(i);
                // Each NamedScanner is created as an inner object of this Category, and through it
                // of the enclosing PredefinedSelvetro whose caches it uses.
                scanners.add(new NamedScanner(scannerObj));
            }

            // optJSONObject returns null for an absent key, so callers of getMoreSectors and
            // moreSectors must handle null.
            JSONObject moreSectorsObj = settings.optJSONObject("more_sectors");
            moreSectors = moreSectorsObj != null ? new ScannerSelection(moreSectorsObj) : null;

            JSONObject moreThemesObj = settings.optJSONObject("more_themes");
            moreThemes = moreThemesObj != null ? new ScannerSelection(moreThemesObj) : null;
        }

        public ScannerSelection getMoreSectors() {
            return moreSectors;
        }

        public ScannerSelection getMoreThemes() {
            return moreThemes;
        }

        public String getName() {
            return name;
        }

        public List getScanners() {
            return scanners;
        }

        public List<NamedScanner> scanners() {
            return (List<NamedScanner>) scanners;
        }

        public ScannerSelection moreSectors() {
            return moreSectors;
        }

        public ScannerSelection moreThemes() {
            return moreThemes;
        }

        /**
         * A ScannerSelection with a required display name. The superclass parses all selection
         * keys before the name is read, so a missing "name" throws only after the caches have
         * received this scanner's codes.
         */
        public class NamedScanner extends ScannerSelection {

            public final String name;

            public NamedScanner(JSONObject scannerObj) throws JSONException {
                super(scannerObj);
                name = scannerObj.getString("name");
            }

            public String getName() {
                return name;
            }

            public String name() {
                return name;
            }
        }

        /**
         * Parsed form of one selection object. Its lists are unmodifiable, and its "themes" field
         * holds LocationKey values read from "locations".
         */
        public class ScannerSelection {
            public final List columns;
            public final List filters;
            public final Boolean hasFactors;
            public final List displayFilters;
            public final List themes;
            public final List selectors;

            public ScannerSelection(JSONObject selectionObj) throws JSONException {
                List selectors = new ArrayList();

                // optString yields an empty string when "selector" is absent. When a single
                // selector is given, any "selectors" array in the same object is not read.
                final String singleSelectorCode = selectionObj.optString("selector");
                if (StringUtils.isNotEmpty(singleSelectorCode)) {
                    selectors.add(filterOf(PredefinedSelvetro.this, singleSelectorCode));
                } else {
                    // With neither key present, the selector list stays empty rather than null.
                    final JSONArray selectorsArray = selectionObj.optJSONArray("selectors");
                    if (selectorsArray != null) {
                        for (int j = 0; j < selectorsArray.length(); j++) {
                            String selectorCode = selectorsArray.getString(j);
                            selectors.add(filterOf(PredefinedSelvetro.this, selectorCode));
                        }
                    }
                }
                this.selectors = Collections.unmodifiableList(selectors);

                List themeCodes = new ArrayList();
                // "locations" is required, and each code is interned through themeGroupOf, so
                // equal codes across selections share a LocationKey.
                JSONArray themesArray = selectionObj.getJSONArray("locations");
                for (int i = 0; i < themesArray.length(); i++) {
                    String locationCode = themesArray.getString(i);
                    themeCodes.add(themeGroupOf(PredefinedSelvetro.this, locationCode));
                }
                themes = Collections.unmodifiableList(themeCodes);

                List indices = new ArrayList();
                // "columns" is required. Each entry becomes a new FactorScreener through
                // factorScreenerOf, which may log an unknown column id.
                final JSONArray columnsArray = selectionObj.getJSONArray("columns");
                for (int j = 0; j < columnsArray.length(); j++) {
                    final JSONObject column = columnsArray.getJSONObject(j);
                    indices.add(factorScreenerOf(PredefinedSelvetro.this, column));
                }
                columns = Collections.unmodifiableList(indices);

                List filterEntries = new ArrayList();
                // "filters" is optional and gives an empty list when absent. Each entry needs both
                // "code" and "value" strings.
                final JSONArray filtersArray = selectionObj.optJSONArray("filters");
                if (filtersArray != null) {

                    for (int j = 0; j < filtersArray.length(); j++) {
                        final JSONObject filterObj = filtersArray.getJSONObject(j);
                        filterEntries.add(new Filter.ValueFilter(filterObj.getString("code"), filterObj.getString("value")));
                    }
                }
                filters = Collections.unmodifiableList(filterEntries);

                List screenerKeys = new ArrayList();
                // "display_filters" is required. An empty array is accepted and gives an empty
                // list.
                JSONArray displayFiltersArray = selectionObj.getJSONArray("display_filters");
                for (int i = 0; i < displayFiltersArray.length(); i++) {
                    JSONObject filterObj = displayFiltersArray.getJSONObject(i);
                    screenerKeys.add(screenerKeyOf(PredefinedSelvetro.this, filterObj));
                }
                displayFilters = Collections.unmodifiableList(screenerKeys);

                // optBoolean returns false for a missing key, so hasFactors is never null here
                // despite its boxed type.
                hasFactors = selectionObj.optBoolean("has_factors");
            }

            public List getColumns() {
                return columns;
            }

            public List getFilters() {
                return filters;
            }

            public Boolean getHasFactors() {
                return hasFactors;
            }

            public List getThemes() {
                return themes;
            }

            public List getSelectors() {
                return selectors;
            }

            public List<AssetClassId> selectors() {
                return (List<AssetClassId>) selectors;
            }

            /** The locations of the selection (read from its "locations"). */
            public List<LocationKey> locations() {
                return (List<LocationKey>) themes;
            }

            public List<Filter.ValueFilter> filters() {
                return (List<Filter.ValueFilter>) filters;
            }

            public List<FactorScreener> columns() {
                return (List<FactorScreener>) columns;
            }

            public Boolean hasFactors() {
                return hasFactors;
            }
        }
    }

    /**
     * A column title extended with an optional factor code and weight, both taken as given from
     * the column JSON and possibly null.
     */
    public static class FactorScreener extends ColumnTitles {
        public final Integer factorWeight;
        public final String factorCode;

        public FactorScreener(int id, WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor, String scannerAsc,
                String scannerDesc, Boolean useAsc, String code, Integer weight) {
            super(id, descriptor, scannerAsc, scannerDesc, useAsc);
            factorCode = code;
            factorWeight = weight;
        }

        public String getFactor() {
            return factorCode;
        }

        public Integer getFactorWeight() {
            return factorWeight;
        }

        /** The scanner id that sorts by this column: the preferred direction's, else the other one. */
        public String sortId() {
            // Worked cases: preferred TRUE with primaryName "a" and fallbackName "d" gives "a".
            // Preferred null or FALSE with the same names gives "d". If the chosen name is null,
            // the other is returned, and the result is null only when both are null.
            return Boolean.TRUE.equals(preferred) ? (primaryName != null ? primaryName : fallbackName)
                    : (fallbackName != null ? fallbackName : primaryName);
        }

    }

    /**
     * Identity of a display filter by its id. It defines no equals, so comparisons rely on the
     * instance sharing done by screenerKeyCache.
     */
    public static class ScreenerKey {
        public final String id;
        public ScreenerKey(String id) {
            this.id = id;
        }
    }

    /**
     * A named group of theme options. Its equality, hash and string form all come from the same
     * two values: groupName and the themes list.
     */
    public static final class ThemeGroup extends BaseRequest {
        public final String groupName;
        public final List themes;

        public ThemeGroup(String name, List choices) {
            groupName = name;
            themes = choices;
        }

        /**
         * Equality requires the exact class ThemeGroup, and the two field arrays are then compared
         * element by element, so the themes lists must hold equal ThemeOptions in the same order.
         */
        private boolean sameFields(Object other) {
            if (other == null) {
                return false;
            }

            Class type = other.getClass();

            if (ThemeGroup.class != type) {
                return false;
            }

            final ThemeGroup otherObj = (ThemeGroup) other;
            final Object[] myValues = fieldValues();
            final Object[] otherValues = otherObj.fieldValues();

            if (!Arrays.equals(myValues, otherValues)) {
                return false;
            }

            return true;
        }

        private Object[] fieldValues() {
            return new Object[]{groupName, themes};
        }

        @SneakyThrows
        public static ThemeGroup fromJson(JSONObject index) {
            return new ThemeGroup(index.getString("group_name"), parseThemes(index.optJSONArray("themes")));
        }

        /**
         * Null input gives an empty list. Each option needs both "name" and "value", and a missing
         * one throws JSONException.
         */
        public static List parseThemes(JSONArray objs) throws JSONException {
            List themes = new ArrayList();
            if (objs != null) {
                for (int i = 0; i < objs.length(); i++) {
                    JSONObject obj = objs.getJSONObject(i);
                    themes.add(new ThemeOption(obj.getString("name"), obj.getString("value")));
                }
            }
            return themes;
        }

        @Override
        public final boolean equals(Object other) {
            return sameFields(other);
        }

        public String getGroupName() {
            return groupName;
        }

        public String groupName() {
            return groupName;
        }

        public List<ThemeOption> themes() {
            return (List<ThemeOption>) themes;
        }

        @Override
        public final int hashCode() {
            // Uses the same field array as equals, so two groups that compare equal pass identical
            // inputs to HashHelper.
            return HashHelper.combineHash(ThemeGroup.class, fieldValues());
        }

        @Override
        public final String toString() {
            return ToStringHelper.formatToString(fieldValues(), ThemeGroup.class, "a;b");
        }

        public List getThemes() {
            return themes;
        }
    }

    /**
     * One selectable theme, a display name paired with its code value, compared by both fields.
     */
    public static final class ThemeOption extends BaseRequest {
        public final String name;
        public final String value;

        public ThemeOption(String name, String value) {
            this.name = name;
            this.value = value;
        }

        private boolean sameFields(Object other) {
            if (other == null) {
                return false;
            }

            Class type = other.getClass();

            // Only the exact class matches. Since the class is final, this also rules out
            // subclasses.
            if (ThemeOption.class != type) {
                return false;
            }

            final ThemeOption otherObj = (ThemeOption) other;
            final Object[] myValues = fieldValues();
            final Object[] otherValues = otherObj.fieldValues();

            if (!Arrays.equals(myValues, otherValues)) {
                return false;
            }

            return true;
        }

        private Object[] fieldValues() {
            return new Object[]{name, value};
        }

        @Override
        public final boolean equals(Object other) {
            return sameFields(other);
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }

        @Override
        public final int hashCode() {
            return HashHelper.combineHash(ThemeOption.class, fieldValues());
        }

        @Override
        public final String toString() {
            return ToStringHelper.formatToString(fieldValues(), ThemeOption.class, "a;b");
        }
    }

    /**
     * A sector's sub-entry. Both fields are non-null, so equals can call name.equals without a
     * null check.
     */
    public static class Industry {
        public final String name;
        public final String value;

        public Industry(String name, String value) {
            // requireNonNull throws NullPointerException on a null name or value, which keeps the
            // equals and getNameByCode comparisons free of nulls.
            this.name = Objects.requireNonNull(name);
            this.value = Objects.requireNonNull(value);
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }

        /**
         * Value equality on name and value, restricted to the exact runtime class.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Industry industry = (Industry) o;
            return name.equals(industry.name)
                    && value.equals(industry.value);
        }

        @Override
        public int hashCode() {
            return Objects.hash(name, value);
        }
    }

    /**
     * One sector with its industries. getNameByCode searches its value first, then its industries.
     */
    public static class Sector {
        public final String name;
        public final String value;
        public final List industries;


        @SneakyThrows
        public Sector(JSONObject index) {
            name = index.getString("name");
            value = index.getString("value");
            industries = new ArrayList();

            // "industries" is optional. When it is absent, the list stays empty rather than null.
            JSONArray industriesArray = index.optJSONArray("industries");
            if (industriesArray != null) {
                for (int i = 0; i < industriesArray.length(); i++) {
                    JSONObject industry = industriesArray.getJSONObject(i);
                    industries.add(new Industry(industry.getString("name"), industry.getString("value")));

                }
            }
        }

        public List getIndustries() {
            return industries;
        }

        public List<Industry> industries() {
            return (List<Industry>) industries;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }

        public String name() {
            return name;
        }

        public String value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (o == null || getClass() != o.getClass()) {
                return false;
            }
            Sector sector = (Sector) o;
            // The industries lists are compared with List.equals, so the same industries in a
            // different order make two sectors unequal.
            return name.equals(sector.name)
                    && value.equals(sector.value)
                    && industries.equals(sector.industries);
        }

        @Override
        public int hashCode() {
            // Hashes the same three values that equals compares, including the industries list in
            // order.
            return Objects.hash(name, value, industries);
        }
    }
}
