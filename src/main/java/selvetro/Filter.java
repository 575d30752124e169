/*
 * Models screener filters and their metadata. ValueFilter pairs a filter name with a value and
 * serializes to a JSON object with "code" and "value", which ScreenerRequest collects into its
 * request body. Criterion holds one filter's metadata and, at construction, derives the set of its
 * column positions and one chosen column position. YieldThresholds parses above/below option lists
 * and four threshold strings from JSON. The Type and InputValidation enums map wire codes to
 * constants and fall back to UNKNOWN.
 */
package selvetro;

import app.webdata.ColumnTitles;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import utils.KeyValuePair;

/**
 * Base screener filter, identified by its name.
 */
public abstract class Filter {

    /**
     * Final and set once in the constructor; ValueFilter sends it as the JSON "code".
     */
    public final String name;

    public Filter( String name ) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A filter bound to one value; its fields cannot change after construction.
     */
    public static class ValueFilter extends Filter {

        public final String value;

        public ValueFilter( String name, String value ) {
            super( name );
            this.value = value;
        }

        /**
         * Produces {"code": name, "value": value}; ScreenerRequest.getBody puts one such object
         * per filter into its "filters" array.
         */
        public JSONObject toJson() throws JSONException {
            JSONObject result = new JSONObject();
            result.put( "code", getName() );
            result.put( "value", getValue() );
            return result;
        }

        public String getValue() {
            return value;
        }

        /**
         * Gives the same result as getName(); value() likewise matches getValue().
         */
        public String code() {
            return getName();
        }

        public String value() {
            return value;
        }

    }

    /**
     * Describes one screener filter. Its fields are final, and the two derived fields, validation2
     * and limit, are computed only in the constructor from the column list.
     */
    public static class Criterion {
        /** The metadata's id. */
        public final String id;
        public final String label;
        public final Type type;
        /** The code of the filter value (the low end of a range). */
        public final String key;
        /** The code of the high end of a range, null when the filter has one value. */
        public final String key2;
        public final YieldThresholds bounds;
        /**
         * These flags are boxed Booleans, and sortable is a boxed Integer, so each may be null as
         * well as hold a value; unboxing them needs a null check.
         */
        public final Boolean isVolatility;
        /** is_millions: the histogram metric is in units, the filter value in millions. */
        public final Boolean isMillions;
        /** is_thousands: the histogram metric is in units, the filter value in thousands. */
        public final Boolean isThousands;
        /** is_time: values are epoch seconds. */
        public final Boolean validation;
        /** is_date: values are epoch days. */
        public final Boolean defaultEnabled;
        public final Integer sortable;
        public final String visibleInList;
        public final InputValidation inputValidation;
        /** The filter's columns (ColumnTitles). */
        public final List<ColumnTitles> hint;
        /**
         * Set by the constructor. It is null only when hint is empty, because index 0 always
         * qualifies.
         */
        public final Integer validation2;
        /**
         * Positions of all the columns, with duplicate positions merged.
         */
        public final Set limit;

        /**
         * columns must be non-null and hold only ColumnTitles.
         */
        public Criterion( String id, String label, Type type, String key, String key2,
                   YieldThresholds bounds, Boolean isVolatility, Boolean isMillions, Boolean isThousands,
                   Boolean validation, Boolean defaultEnabled, Integer sortable,
                   String visibleInList, InputValidation inputValidation, List columns ) {
            this.id = id;
            this.label = label;
            this.type = type;
            this.key = key;
            this.key2 = key2;
            this.bounds = bounds;
            this.isVolatility = isVolatility;
            this.isMillions = isMillions;
            this.isThousands = isThousands;
            this.validation = validation;
            this.defaultEnabled = defaultEnabled;
            this.sortable = sortable;
            this.visibleInList = visibleInList;
            this.inputValidation = inputValidation;
            // Wraps the caller's list without copying it. Later changes to that list show through
            // hint but are not reflected in limit or validation2, which are computed only here.
            this.hint = Collections.unmodifiableList( columns );
            Set limit = new HashSet();
            Integer validation2 = null;
            // Walks from the last column to the first, so the first match found is the
            // highest-indexed named column. Example: positions [4, 7, 7] where only index 1 has a
            // name. At idx 2, 7 is added and skipped; at idx 1, 7 is added again (merged) and
            // picked; at idx 0, 4 is added. Result: validation2 = 7, limit = {4, 7}.
            for ( int idx = this.hint.size() - 1; idx >= 0; --idx ) {
                ColumnTitles st = this.hint.get( idx );
                int columnId = st.getPosition();
                limit.add( columnId );
                // The validation2 == null guard keeps the first pick, so lower-index named columns
                // visited later cannot overwrite it. If no column has a name, the idx == 0 case
                // picks the first column's position.
                if ( validation2 == null && ( idx == 0 || st.getPrimaryName() != null || st.getFallbackName() != null ) ) {
                    // last entry that has a name, or else the first entry
                    validation2 = columnId;
                }
            }
            this.validation2 = validation2;
            // Exposed read-only; the wrapped set is a fresh local, so no outside reference can
            // change it.
            this.limit = Collections.unmodifiableSet( limit );
        }

        public String getKey() {
            return key;
        }

        public String getLabel() {
            return label;
        }

        /** The metadata's group_name. */
        public String getGroupName() {
            return label;
        }

        public String getId() {
            return id;
        }

        /**
         * Same result as getId().
         */
        public String id() {
            return id;
        }

        public Type getType() {
            return type;
        }


        public Boolean getIsVolatility() {
            return isVolatility;
        }

        public Boolean getIsMillions() {
            return isMillions;
        }

        public String getKey2() {
            return key2;
        }

        public Boolean getDefaultEnabled() {
            return defaultEnabled;
        }

        public Integer getSortable() {
            return sortable;
        }

        public String getVisibleInList() {
            return visibleInList;
        }

        public Boolean getValidation() {
            return validation;
        }

        public List<ColumnTitles> getHint() {
            return hint;
        }

        public Integer getValidation2() {
            return validation2;
        }

        public Set getLimit() {
            return limit;
        }

        /**
         * True only when visibleInList is non-null and the type is SIMPLE or RANGE; an UNKNOWN or
         * null type gives false.
         */
        public boolean isVisibleAndTyped() {
            return visibleInList != null &&
                    ( type == Filter.Type.SIMPLE || type == Filter.Type.RANGE );
        }
    }

    /**
     * Yield option lists and four threshold strings; the constructor stores the lists as given,
     * without copying.
     */
    public static class YieldThresholds {

        public final List aboveOptions;
        public final List belowOptions;
        public final String highYieldAbove;
        public final String highYieldBelow;
        public final String investmentGradeAbove;
        public final String investmentGradeBelow;

        public YieldThresholds( List aboveOptions, List belowOptions, String highYieldAbove,
                         String highYieldBelow, String investmentGradeAbove, String investmentGradeBelow ) {
            this.aboveOptions = aboveOptions;
            this.belowOptions = belowOptions;
            this.highYieldAbove = highYieldAbove;
            this.highYieldBelow = highYieldBelow;
            this.investmentGradeAbove = investmentGradeAbove;
            this.investmentGradeBelow = investmentGradeBelow;
        }

        /**
         * Reads the "above_options" and "below_options" arrays of name/value objects, keeping
         * array order, plus the four threshold strings. Any missing array, element or key throws
         * JSONException, and no instance is built.
         */
        public static YieldThresholds fromJson( JSONObject source ) throws JSONException {
            List aboveOptions = new ArrayList();
            JSONArray aboveOptionsArray = source.getJSONArray( "above_options" );
            for ( int i = 0; i < aboveOptionsArray.length(); ++i ) {
                JSONObject jsonObject = aboveOptionsArray.getJSONObject( i );
                aboveOptions.add( new YieldOption( jsonObject.getString("name"), jsonObject.getString("value") ) );
            }
            List belowOptions = new ArrayList();
            JSONArray belowOptionsArray = source.getJSONArray( "below_options" );
            for ( int i = 0; i < belowOptionsArray.length(); ++i ) {
                JSONObject jsonObject = belowOptionsArray.getJSONObject( i );
                belowOptions.add( new YieldOption( jsonObject.getString("name"), jsonObject.getString("value") ) );
            }
            return new YieldThresholds(
                aboveOptions, belowOptions, source.getString( "high_yield_above" ),
                source.getString( "high_yield_below" ), source.getString( "investment_grade_above" ),
                source.getString( "investment_grade_below" )
            );
        }

        /**
         * Passes name and value straight to KeyValuePair's constructor and adds nothing else.
         */
        public static class YieldOption extends KeyValuePair {

            public YieldOption( String name, String value ) {
                super( name, value );
            }

        }

    }

    /**
     * Filter kinds, each tied to the code string used on the wire.
     */
    public enum Type {
        RANGE( "range" ),
        SIMPLE( "simple" ),
        UNKNOWN( "unknown" );

        private final String m_code;

        Type( String code ) {
            m_code = code;
        }

        /**
         * A linear, case-sensitive match on the code: "range" gives RANGE, while "Range" or null
         * gives UNKNOWN, because equals on a non-null code returns false for null.
         */
        static public Type byCode( String code ) {
            for ( Type v : values() ) {
                if ( v.m_code.equals( code ) ) return v;
            }
            return UNKNOWN;
        }

    }

    /**
     * Input number kinds, each tied to its wire code.
     */
    public enum InputValidation {
        DOUBLE( "double" ),
        INT( "int" ),
        UNKNOWN( "unknown" );

        private final String m_code;

        InputValidation( String code ) {
            m_code = code;
        }

        /**
         * Uses the same lookup rule as Type.byCode: "int" gives INT, and any unmatched code gives
         * UNKNOWN.
         */
        static public InputValidation byCode( String code ) {
            for ( InputValidation v : values() ) {
                if ( v.m_code.equals( code ) ) return v;
            }
            return UNKNOWN;
        }

    }

}
