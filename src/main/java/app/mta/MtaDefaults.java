/*
 * Parses a defaults string into five per-condition default objects. The string is a "|"-separated
 * list of "type:props" entries. Each props part is a comma-separated list of key=value pairs,
 * which a class chain loads layer by layer: STATE, then MIN/MAX/STEP, then DEF_MIN/DEF_MAX, or
 * DEF_VAL for margin, plus CONID_EX/DESCR lists for percent change. load runs from the
 * BaseDefaults constructor, so subclass overrides execute before the subclass constructor bodies
 * do.
 */
package app.mta;

import alerts.ConditionType;

import app.logging.StringSplitter;
import app.logging.StringUtils;

import java.util.Hashtable;

import utils.CommonUtils2;
import utils.PipeVector;
import utils.StringVector;

public class MtaDefaults {

    public final PositionDefaults positionDefaults;
    public final MarginDefaults marginDefaults;
    public final DailyPnlDefaults dailyPnlDefaults;
    public final PercentChangeDefaults percentChangeDefaults;
    public final TradeDefaults tradeDefaults;

    public MtaDefaults(String defaults) {

        // One parsed table is shared by all five objects, and each looks up only its own condition
        // type key.
        Hashtable defaultTable = parseDefaults(defaults);
        positionDefaults = new PositionDefaults(defaultTable);
        marginDefaults = new MarginDefaults(defaultTable);
        dailyPnlDefaults = new DailyPnlDefaults(defaultTable);
        percentChangeDefaults = new PercentChangeDefaults(defaultTable);
        tradeDefaults = new TradeDefaults(defaultTable);
    }

    /**
     * For example, "5:STATE=1,MIN=-3|7:STATE=0" gives {5: "STATE=1,MIN=-3", 7: "STATE=0"}. A
     * repeated type keeps the later value. Text after the first colon is kept whole.
     */
    public static Hashtable parseDefaults(String defaultsStr) {
        Hashtable result = new Hashtable();
        if (StringUtils.isNotEmpty(defaultsStr)) {
            StringSplitter st = new StringSplitter(defaultsStr, "|");
            while (st.hasMoreTokens()) {
                String defaultStr = st.nextToken();
                int separator = defaultStr.indexOf(':');
                if (separator != -1) {
                    // A non-numeric type makes Integer.valueOf throw NumberFormatException, which
                    // is not caught here.
                    int type = Integer.valueOf(defaultStr.substring(0, separator));
                    result.put(type, defaultStr.substring(separator + 1));
                } else {
                    // An entry with no colon is logged and skipped; parsing goes on with the next
                    // token.
                    CommonUtils2.logError("invalid mta default: '" + defaultStr + "' - condition type expected");
                }
            }
        } else {
            CommonUtils2.logError("empty MTA defaults");
        }
        return result;
    }

    public PositionDefaults getPositionDefaults() {
        return positionDefaults;
    }

    public TradeDefaults getTradeDefaults() {
        return tradeDefaults;
    }

    public MarginDefaults getMarginDefaults() {
        return marginDefaults;
    }

    public DailyPnlDefaults getDailyPnlDefaults() {
        return dailyPnlDefaults;
    }

    public PercentChangeDefaults getPercentChangeDefaults() {
        return percentChangeDefaults;
    }

    public static abstract class BaseDefaults {

        public boolean enabled;

        public BaseDefaults(String propsStr) {
            // Trims, splits on commas, builds the key table and then calls load. Because load is
            // overridden, subclass loading happens here, during construction.
            load(toTable(utils.StringUtils.splitToList(StringUtils.trim(propsStr), ",")));
        }

        public BaseDefaults(Hashtable propsTable, ConditionType type) {
            // Passes on the raw props string for the type, or null when the table has no entry for
            // it. The Integer key matches by value with the Integer keys stored by parseDefaults.
            this((String) propsTable.get(new Integer(type.key())));
        }

        public boolean isEnabled() {
            return enabled;
        }

        public void load(Hashtable props) {
            String value = (String) props.get("STATE");
            // Only a STATE of exactly "1" enables the condition; a missing or any other value
            // disables it.
            this.enabled = StringUtils.isNotEmpty(value) ? "1".equals(value) : false;
        }

        /**
         * A hook that PercentChangeDefaults overrides to divert some keys out of the table.
         */
        public void putEntry(Hashtable table, String key, String value) {
            table.put(key, value);
        }

        /**
         * Each non-empty entry is split on "=" and needs both a non-empty key and a non-empty
         * value; "MIN=" or "=3" are logged and dropped. A repeated key keeps the last value.
         */
        public final Hashtable toTable(StringVector v) {
            Hashtable result = new Hashtable();
            for (int i = 0, nEntries = v.size(); i < nEntries; i++) {
                String entry = v.getString(i);
                // Empty entries, such as those produced by ",,", are skipped without logging.
                if (StringUtils.isNotEmpty(entry)) {
                    StringVector pair = utils.StringUtils.splitToList(entry, "=");
                    String key = null;
                    String value = null;
                    if (pair.size() > 0) {
                        key = pair.getString(0);
                    }
                    if (pair.size() > 1) {
                        value = pair.getString(1);
                    }
                    if (StringUtils.isEmpty(key) || StringUtils.isEmpty(value)) {
                        CommonUtils2.logError("MTA defaults has wrong token [" + entry + "]");
                    } else {
                        putEntry(result, key, value);
                    }
                }
            }

            return result;
        }
    }

    public static abstract class MinMaxStepDefaults extends BaseDefaults implements ConditionRange {

        public float minValue;
        public float maxValue;
        public float stepValue;

        public MinMaxStepDefaults(Hashtable props, ConditionType type) {
            super(props, type);
        }

        public float getMax() {
            return maxValue;
        }

        public float getMin() {
            return minValue;
        }

        public float getStep() {
            return stepValue;
        }

        /**
         * STATE is read first through super, and then MIN, MAX and STEP, each falling back to the
         * subclass default.
         */
        public void load(Hashtable props) {
            super.load(props);
            this.minValue = getFloatOrDefault(props, "MIN", getMinDefault());
            this.maxValue = getFloatOrDefault(props, "MAX", getMaxDefault());
            this.stepValue = getFloatOrDefault(props, "STEP", getStepDefault());
        }

        public abstract float getMaxDefault();

        public abstract float getStepDefault();

        public abstract float getMinDefault();

        /**
         * Any failure yields the default. A missing key gives null, and Float.parseFloat(null)
         * throws NullPointerException; text like "abc" throws NumberFormatException; both are
         * caught. For example, PositionDefaults with no MIN gets -5.
         */
        public static float getFloatOrDefault(Hashtable props, String key, float defaultValue) {
            String value = (String) props.get(key);
            float result;
            try {
                result = Float.parseFloat(value);
            } catch (Exception e) {
                result = defaultValue;
            }
            return result;
        }
    }

    public static abstract class RangedDefaults extends MinMaxStepDefaults {

        public float defaultMin;
        public float defaultMax;

        public RangedDefaults(Hashtable props, ConditionType type) {
            super(props, type);
        }

        public float getDefaultMin() {
            return defaultMin;
        }

        public float getDefaultMax() {
            return defaultMax;
        }

        /** The low bound that a new condition starts with. */
        public float getLowValue() {
            return getDefaultMin();
        }

        public float getHighValue() {
            return getDefaultMax();
        }

        public abstract int getIntMin();

        public abstract int getIntMax();

        public void load(Hashtable props) {
            super.load(props);

            // The starting bounds fall back to the integer defaults widened to float, for example
            // -2 becomes -2.0 for position.
            this.defaultMin = getFloatOrDefault(props, "DEF_MIN", getIntMin());
            this.defaultMax = getFloatOrDefault(props, "DEF_MAX", getIntMax());
        }
    }

    /**
     * Position range -5 to 5 in steps of 0.5, with starting bounds -2 to 2 unless DEF_MIN and
     * DEF_MAX are given.
     */
    public static class PositionDefaults extends RangedDefaults {

        public PositionDefaults(Hashtable props) {
            super(props, ConditionType.MTA_POSITION_NOTIFY);
        }

        public float getMaxDefault() {
            return 5;
        }

        public float getStepDefault() {
            return .5f;
        }

        public float getMinDefault() {
            return -5;
        }

        public int getIntMin() {
            return -2;
        }

        public int getIntMax() {
            return 2;
        }
    }

    /**
     * Daily P&L range -100000 to 100000 in steps of 500, with starting bounds -500 to 500.
     */
    public static class DailyPnlDefaults extends RangedDefaults {

        public DailyPnlDefaults(Hashtable props) {
            super(props, ConditionType.MTA_DAILY_PNL_NOTIFY);
        }

        public float getMaxDefault() {
            return 100000;
        }

        public float getStepDefault() {
            return 500;
        }

        public float getMinDefault() {
            return -100000;
        }

        public int getIntMin() {
            return -500;
        }

        public int getIntMax() {
            return 500;
        }
    }

    /**
     * Margin has a single starting value instead of bounds: 10 unless DEF_VAL is given, within 1
     * to 99 in steps of 1.
     */
    public static class MarginDefaults extends MinMaxStepDefaults {
        public float defaultValue;

        public MarginDefaults(Hashtable props) {
            super(props, ConditionType.CONDITION_MARGIN);
        }

        public float getDefaultValue() {
            return defaultValue;
        }

        public void load(Hashtable props) {
            super.load(props);
            this.defaultValue = getFloatOrDefault(props, "DEF_VAL", 10);
        }

        public float getMaxDefault() {
            return 99;
        }

        public float getStepDefault() {
            return 1;
        }

        public float getMinDefault() {
            return 1;
        }
    }

    /**
     * Trade conditions carry only the STATE flag.
     */
    public static class TradeDefaults extends BaseDefaults {

        public TradeDefaults(Hashtable props) {
            super(props, ConditionType.CONDITION_TRADE);
        }
    }

    /**
     * Uses the same numbers as position, and also collects CONID_EX and DESCR entries into lists.
     */
    public static class PercentChangeDefaults extends RangedDefaults implements ConditionRange {

        /**
         * These fields have no initializer on purpose, because putEntry fills them during the
         * superclass constructor, and an initializer would run afterwards and wipe them. Each
         * stays null when its key never appears.
         */
        public PipeVector descriptions;
        public PipeVector conIds;

        public PercentChangeDefaults(Hashtable props) {
            super(props, ConditionType.CONDITION_PERCENT_CHANGE);
        }

        public PipeVector getConIds() {
            return conIds;
        }

        public PipeVector getDescriptions() {
            return descriptions;
        }

        /**
         * Every CONID_EX or DESCR occurrence is appended in order, so a repeated key builds a
         * list. These keys never reach the table, so load does not see them.
         */
        public void putEntry(Hashtable table, String key, String value) {
            if ("CONID_EX".equals(key)) {
                if (conIds == null) {
                    conIds = new PipeVector();
                }
                conIds.add(value);
            } else if ("DESCR".equals(key)) {
                if (descriptions == null) {
                    descriptions = new PipeVector();
                }
                descriptions.add(value);
            } else {
                super.putEntry(table, key, value);
            }
        }

        public float getMaxDefault() {
            return 5;
        }

        public float getStepDefault() {
            return .5f;
        }

        public float getMinDefault() {
            return -5;
        }

        public int getIntMin() {
            return -2;
        }

        public int getIntMax() {
            return 2;
        }
    }

    /**
     * Implemented by MinMaxStepDefaults, so every ranged default exposes the loaded min, max and
     * step.
     */
    public interface ConditionRange {
        float getMax();

        float getMin();

        float getStep();
    }
}
