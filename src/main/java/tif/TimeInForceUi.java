package tif;

/**
 * How a time-in-force choice is offered in the order entry: the option shown by default, the
 * alternate one, and the ones of the overnight and extended sessions.
 */
public final class TimeInForceUi {

    private TimeInForceUi() {
    }

    /** One option: the text that labels it. */
    public static class Option {
        private final String label;

        public Option(String label) {
            this.label = label;
        }

        public String getLabel() {
            return label;
        }

        @Override
        public String toString() {
            return label;
        }
    }

    /** The options of the four cases. */
    public static class Options {
        private final Option defaultOption;
        private final Option alternateOption;
        private final Option overnightOption;
        private final Option extendedOption;

        public Options(Option defaultOption, Option alternateOption, Option overnightOption, Option extendedOption) {
            this.defaultOption = defaultOption;
            this.alternateOption = alternateOption;
            this.overnightOption = overnightOption;
            this.extendedOption = extendedOption;
        }

        public Option defaultOption() {
            return defaultOption;
        }

        public Option alternateOption() {
            return alternateOption;
        }

        public Option overnightOption() {
            return overnightOption;
        }

        public Option extendedOption() {
            return extendedOption;
        }
    }
}
