/*
 * Parses a server reply that lists bond filter columns into FilterGroup and FilterValue objects
 * and hands them to a FilterCallback. It also converts a user's selections to JSON and reads them
 * back. process is the DataCallback entry point: it reads the message's JSON, builds one
 * FilterGroup per column with defaultFilter first, and reports the outcome through either
 * onFilters or onError. createFilterJson and findFilterValue are the two directions of one
 * selection format: an object with an optional "include_non_tradable" flag and a "filter_values"
 * array of col_id/selected_value pairs.
 */
package contract;

import app.fix.AlertMessage;

import app.logging.StringUtils;

import app.resources.StringIds;

import app.xml.tags.AlertFieldIds;

import app.callbacks.DataCallback;

import com.connection.fix.FixUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import resources.StringResources;

import org.json.JSONArray;
import org.json.JSONObject;

import utils.CommonUtils;

public class BondFilteringCommand implements DataCallback {

    /**
     * Matched by the value "USD" only, since FilterValue equality ignores text and column.
     */
    public static final FilterValue usdFilter = new FilterValue("USD", "USD");

    /**
     * Lookup key for findUsdFilters: FilterGroup equality compares only columnId, so this empty
     * group finds, through indexOf, the real group whose columnId is "5".
     */
    public static final FilterGroup currencyGroupKey =
        new FilterGroup("5", "5", Collections.emptyList());

    /**
     * Receives the result of each process call.
     */
    public final FilterCallback callback;

    public BondFilteringCommand(FilterCallback callback) {
        this.callback = callback;
    }

    /**
     * Returns a new one-element list holding the FilterValue equal to usdFilter from the group
     * with columnId "5". It returns null when the list is empty, has no such group, or that group
     * has no USD value. For example, groups [g("1"), g("5", [default, USD])] give [USD], the
     * instance stored in the group rather than usdFilter itself.
     */
    public static List findUsdFilters(List cachedValues) {
        if (!CommonUtils.isCollectionEmpty(cachedValues)) {
            int groupIdx = cachedValues.indexOf(currencyGroupKey);
            if (groupIdx >= 0) {
                List currencyFilters = ((FilterGroup) cachedValues.get(groupIdx)).getValues();
                if (!CommonUtils.isCollectionEmpty(currencyFilters)) {
                    int usdIdx = currencyFilters.indexOf(usdFilter);
                    if (usdIdx >= 0) {
                        List<FilterValue> usdFilters = new ArrayList();
                        usdFilters.add((FilterValue) currencyFilters.get(usdIdx));
                        return usdFilters;
                    }
                }
            }
        }
        return null;
    }

    /**
     * One filterable column with its choices; as built by process, values starts with
     * defaultFilter.
     */
    public static class FilterGroup {

        public final String columnId;
        public final String displayText;
        public final List values;

        public FilterGroup(String columnId, String displayText, List values) {
            this.columnId = columnId;
            this.displayText = displayText;
            // Copies the given list, so later changes to the caller's list don't reach the group;
            // getValues returns this copy itself.
            this.values = new ArrayList(values);
        }

        public String getColumnId() {
            return columnId;
        }

        public String getDisplayText() {
            return displayText;
        }

        public List getValues() {
            return values;
        }

        /**
         * Two groups are equal when their column ids match under StringUtils.isEqualString;
         * display text and values are ignored, which is what lets currencyGroupKey find a group by
         * indexOf.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o != null && getClass() == o.getClass()) {
                return StringUtils.isEqualString(((FilterGroup) o).columnId, columnId);
            } else return false;
        }
    }

    /**
     * One selectable value of a filter column; columnId is null for values made with the
     * two-argument constructor, such as usdFilter and defaultFilter.
     */
    public static class FilterValue {

        public final Object value;
        public final String text;

        public final String columnId;

        public FilterValue(Object value, String text, String columnId) {
            this.value = value;
            this.text = text;
            this.columnId = columnId;
        }

        public FilterValue(Object value, String text) {
            this(value, text, null);
        }

        /**
         * Static accessors that createFilterJson uses to fill col_id and selected_value.
         */
        public static String extractColumnId(FilterValue selectedValue) {
            return selectedValue.columnId;
        }

        public static Object extractValue(FilterValue selectedValue) {
            return selectedValue.value;
        }

        public Object getValue() {
            return value;
        }

        /**
         * Equality compares only value through StringUtils.isEqual, so text and column never
         * affect indexOf or the defaultFilter check.
         */
        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o != null && getClass() == o.getClass()) {
                return StringUtils.isEqual(((FilterValue) o).value, value);
            } else return false;
        }

        @Override
        public String toString() {
            // Shows the text, or the value when the text is empty; for example, FilterValue("X",
            // "") prints X.
            return StringUtils.isNotEmpty(text) ? text : String.valueOf(value);
        }
    }

    /**
     * Placeholder choice put first in every parsed group and returned by findFilterValue when
     * nothing is selected; createFilterJson leaves it out of the JSON.
     */
    public static final FilterValue defaultFilter = new FilterValue(FixUtils.DEFAULT_VALUE,
        StringResources.getString(StringIds.DEFAULT_FILTER_TEXT));

    /**
     * Builds the selection JSON and returns null if building throws. A null includeDisabled leaves
     * out the flag, and an empty filters list leaves out "filter_values". For example,
     * [defaultFilter, FilterValue("X", "X", "c1")] gives
     * {"filter_values":[{"col_id":"c1","selected_value":"X"}]}; with only defaultFilter the array
     * stays empty.
     */
    public static JSONObject createFilterJson(Boolean includeDisabled, List filters) {
        JSONObject rv = new JSONObject();
        try {
            if (includeDisabled != null) {
                rv.put("include_non_tradable", includeDisabled);
            }
            if (!CommonUtils.isCollectionEmpty(filters)) {
                JSONArray jFilterValues = new JSONArray();
                // The array is attached before it is filled; org.json keeps the reference, so the
                // entries added below appear in rv.
                rv.put("filter_values", jFilterValues);

                for (Object filter : filters) {
                    // Every element must be a FilterValue; anything else throws
                    // ClassCastException, which the catch turns into a null result.
                    FilterValue fv = (FilterValue) filter;
                    if (StringUtils.isEqual(fv, defaultFilter)) {
                        continue;
                    }
                    JSONObject jFilter = new JSONObject();
                    jFilterValues.put(jFilter);
                    jFilter.put("col_id", FilterValue.extractColumnId(fv));
                    jFilter.put("selected_value", FilterValue.extractValue(fv));
                }
            }
        } catch (Exception e) {
            CommonUtils.logErrorWithCause("contract.BondFilteringCommand.createFilterJson", e);
            rv = null;
        }
        return rv;
    }

    /**
     * Reads back the selection for one column. The first entry whose col_id matches gives a
     * FilterValue with its selected_value as both value and text. A null object, a missing array,
     * no match or a parse error each yield defaultFilter.
     */
    public static FilterValue findFilterValue(String columnId, JSONObject jobject) {
        FilterValue rv = defaultFilter;
        try {

            JSONArray array = jobject != null ? jobject.optJSONArray("filter_values") : null;
            if (array != null) {
                int len = array.length();
                for (int i = 0; i < len; i++) {
                    JSONObject selected = array.getJSONObject(i);
                    if (StringUtils.isEqualString(selected.optString("col_id"), columnId)) {
                        String value = selected.optString("selected_value");
                        rv = new FilterValue(value, value, columnId);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            CommonUtils.logErrorWithCause("contract.BondFilteringCommand.findFilterValue", e);
        }
        return rv;
    }


    @Override
    public void process(AlertMessage msg) {

        // A SUCCESS field that is present and false ends processing with the server's error text;
        // a missing field is treated as success.
        if (AlertFieldIds.SUCCESS.has(msg.getMessage()) && !AlertFieldIds.SUCCESS.get(msg.getMessage())) {
            callback.onError(AlertFieldIds.ERROR_TEXT.get(msg.getMessage()));
            return;
        }

        String jsonData = AlertFieldIds.JSON_DATA.get(msg.getMessage());

        boolean hasNonTradable = false;
        List filterGroups = new ArrayList();
        try {

            // Any failure below discards every group parsed so far and reports FILTERS_PARSE_ERROR
            // instead. This includes bad JSON and a group without "filtering_values", since
            // getJSONArray throws.
            JSONObject root = new JSONObject(jsonData);
            hasNonTradable = root.optBoolean("has_non_tradable");
            JSONArray filters = root.optJSONArray("filters");
            // A reply without "filters" still reaches onFilters, with an empty list.
            if (filters != null) {
                int filtersSize = filters.length();

                for (int i = 0; i < filtersSize; i++) {
                    JSONObject json = filters.getJSONObject(i);

                    final String columnId = json.optString("column_id");
                    final String displayText = json.optString("display_text");

                    JSONArray filterValues = json.getJSONArray("filtering_values");
                    List values = new ArrayList();
                    // defaultFilter goes first so each group offers a no-selection choice; the
                    // server's values follow in reply order, each tagged with the group's column
                    // id.
                    values.add(defaultFilter);

                    int filtersValuesSize = filterValues.length();
                    for (int j = 0; j < filtersValuesSize; j++) {
                        JSONObject filterValue = filterValues.getJSONObject(j);
                        String value = filterValue.optString("value");
                        String text = filterValue.optString("text");
                        values.add(new FilterValue(value, text, columnId));
                    }

                    filterGroups.add(new FilterGroup(columnId, displayText, values));
                }
            }

        } catch (Exception e) {
            CommonUtils.logErrorWithCause("BondFilteringCommand.process failed", e);
            callback.onError(StringResources.getString(StringIds.FILTERS_PARSE_ERROR));
            return;
        }

        callback.onFilters(filterGroups, hasNonTradable);
    }

    /**
     * Receives the outcome of process: onFilters with the parsed groups and the has_non_tradable
     * flag, or onError with a message.
     */
    public interface FilterCallback {

        void onFilters(List filterGroup, boolean hasDisabled);

        void onError(String error);
    }
}
