/*
 * Models one adjustable study input, with nested double, integer and choice kinds plus a mapped
 * choice variant. Each parameter keeps a current text value and an options map from security type
 * to default text, with '*' as the fallback key. toKeyValue writes the raw 'id=value'. formatFor
 * checks the value against the subclass's rule and falls back to the security type's default when
 * the check fails. copy builds a new parameter with the same definition and a null value.
 */
package app.studies;

import java.util.Map;

import utils.CommonUtils2;
import utils.DoubleFormatter;
import utils.PipeVector;
import utils.StringVector;

public abstract class StudyParameter {

    /**
     * Shared by every choice parameter; it holds the log ids already written, so each distinct
     * fallback is logged only once per process.
     */
    public static final PipeVector choiceCache = new PipeVector();

    /**
     * Kind code set by each subclass: 3 for double, 2 for integer, 4 for mapped choices.
     */
    public final int type;
    public final String id;
    public final String label;
    public String value;
    /**
     * Maps security type to default value text, with the '*' key as the fallback.
     */
    public Map options;

    public StudyParameter(int type, String id, String label, Map options) {
        this.type  = type;
        this.id    = id;
        this.label = label;
        this.options = options;
    }

    public static PipeVector getChoiceCache() {
        return choiceCache;
    }


    public void resolveValue(String secType) {
        // Replaces any current value, with null when neither the type nor '*' has a default.
        value = lookupDefault(secType);
    }


    public abstract StudyParameter copy();

    public Map getOptions() {
        return options;
    }

    public String toKeyValue() {
        return id + "=" + value;
    }

    public abstract String formatFor(String secType);

    public String lookupDefault(String secType) {
        // Example: with options {STK=20, *=14}, STK gives '20' and FUT gives '14'.
        String value = (String) options.get(secType);
        return value == null ? (String) options.get("*") : value;
    }

    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public int getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return "StudyParameter[type=" + type + ", id=" + id + "]";
    }


    public final static class DoubleStudyParameter extends StudyParameter {

        public final double defaultValue;
        public final double min;
        public final double max;
        public final String format;

        public DoubleStudyParameter(String id, String label, Map options, double min, double max, String format, double defaultValue) {
            super(3, id, label, options);
            this.min = min;
            this.max = max;
            this.format = format;
            this.defaultValue = defaultValue;
        }

        @Override
        public StudyParameter copy() {
            // The copy keeps the same options map instance; the value is not copied and starts
            // null.
            return new DoubleStudyParameter(getId(), getLabel(), getOptions(), min, max, format, defaultValue);
        }

        @Override
        public String formatFor(String secType) {
            String id = getId();
            String customValue = getValue();
            String value;
            try {
                // check the range
                // ensure that the format of the range item is correct
                double uvalue = DoubleFormatter.getInstance().parseDouble(format, customValue);
                // Example: with min 1 and max 100, '150' parses but fails this test and is
                // replaced by the default; '20' is reformatted and kept.
                if (uvalue < min || max < uvalue) {
                    // the value parses but is out of range: fall back to the default for the security type
                    value = lookupDefault(secType);
                    CommonUtils2.logWithFlag("StudyParameterDouble(" + id + ") value '" + customValue + "' is out of range [" + min + " ... " + max + "], defaulting to '" + value + "'", true);
                } else {
                    // value is within the range and the format is correct
                    value = DoubleFormatter.getInstance().formatDouble(format, uvalue);
                }
            } catch (Exception ex) {
                // the value has an invalid format: fall back to the default for the security type
                value = lookupDefault(secType);
                CommonUtils2.logWithFlag("StudyParameterDouble(" + id + ") value '" + customValue + "' has invalid format, defaulting to '" + value + "'", true);
            }
            // Only the returned text uses the checked value; the stored value is left unchanged.
            return id + "=" + value;
        }

        public double getMax() {
            return max;
        }

        public double getMin() {
            return min;
        }

        public double getDefaultValue() {
            return defaultValue;
        }
    }


    public final static class IntegerStudyParameter extends StudyParameter {

        public final int min;
        public final int max;

        public IntegerStudyParameter(String id, String label, Map options, int min, int max) {
            super(2, id, label, options);
            this.min = min;
            this.max = max;
        }

        @Override
        public StudyParameter copy() {
            return new IntegerStudyParameter(getId(), getLabel(), getOptions(), min, max);
        }

        @Override
        public String formatFor(String secType) {
            String id = getId();
            String value = getValue();
            // Unlike the double form, a null or non-integer value throws NumberFormatException to
            // the caller.
            int uvalue = Integer.parseInt(value);
            // check the range
            if (uvalue < min || max < uvalue) {
                value = lookupDefault(secType);
                CommonUtils2.logWithFlag("StudyParameterInteger(" + id + ") value '" + getValue() + "' is out of range [" + min + " ... " + max + "], defaulting to '" + value, true);
            }
            return id + "=" + value;
        }

        public int getMax() {
            return max;
        }

        public int getMin() {
            return min;
        }
    }


    public static abstract class ChoiceStudyParameter extends StudyParameter {

        public final StringVector options2;

        public ChoiceStudyParameter(int type, String id, String label, Map options, StringVector options2, StudyParameterTag marker) {
            // The marker argument is not stored; the call continues in the five-argument
            // constructor.
            this(type, id, label, options, options2);
        }
        public ChoiceStudyParameter(int type, String id, String label, Map options, StringVector options2) {
            super(type, id, label, options);
            this.options2 = options2;
        }

        @Override
        public String formatFor(String secType) {
            String id = getId();
            String value = getValue();
            StringVector options = getOptionsFor(secType);
            // A value missing from the security type's choices is replaced by that type's default.
            if (!options.contains(value)) {
                value = lookupDefault(secType);
                // The log key joins id, stored value, security type and default, so each distinct
                // combination is logged once.
                String logId = id + ";" + getValue() + ";" + secType + ";" + value;
                PipeVector choiceCache = getChoiceCache();
                if (!choiceCache.contains(logId)) {
                    CommonUtils2.logWithFlag("StudyParameterChoice(" + id + ") value '" + getValue() + "' not supported for secType=" + secType + ", defaulting to '" + value, true);
                    choiceCache.add(logId);
                }
            }
            return id + "=" + value;
        }

        public abstract StringVector getOptionsFor(String secType);


        /**
         * Returns the position of the current value in the security type's choices, or -1 when it
         * is absent.
         */
        public int indexOfValue(String secType) {
            String value = getValue();
            StringVector options = getOptionsFor(secType);
            int size = options.size();
            for (int i = 0; i < size; i++) {
                String optionValue = options.getString(i);
                if (optionValue.equals(value))
                    return i;
            }
            return -1;
        }
    }


    public final static class MappedStudyParameter extends ChoiceStudyParameter {

        public Map optionsByType;
        /**
         * Security type given at construction; getOptionsFor uses its argument, not this field.
         */
        public String secType;

        public MappedStudyParameter(String id, String label, Map options, String secType) {
            this(id, label, options, secType, null);
        }

        public MappedStudyParameter(String id, String label, Map options, String secType, Map optionsByType) {
            // Kind 4, with no second choice list and no marker.
            super(4, id, label, options, null, null);
            this.secType = secType;
            this.optionsByType = optionsByType;
        }

        @Override
        public StudyParameter copy() {
            // The copy shares this optionsByType map.
            return new MappedStudyParameter(getId(), getLabel(), getOptions(), secType, optionsByType);
        }

        @Override
        public StringVector getOptionsFor(String secType) {
            StringVector choices;
            // With no map or no security type the choice list is empty, so formatFor swaps any
            // value for the default.
            if (optionsByType == null || secType == null) {
                choices = new StringVector();
            } else {
                choices = (StringVector) optionsByType.get(secType);
                if (choices == null) {
                    // An unknown type falls back to the '*' list, then to an empty one.
                    choices = (StringVector) optionsByType.get("*");
                }
                if (choices == null) {
                    choices = new StringVector();
                }
            }
            return choices;
        }

        public String getSecType() {
            return secType;
        }

        public void setOptionsByType(Map optionsByType) {
            this.optionsByType = optionsByType;
        }
    }
}
