package contract;

/**
 * The options of a contract search request.
 */
public final class ContractMessage {

    private ContractMessage() {
    }

    /** What the search text is matched against; the code is what the request sends. */
    public enum SearchBy {
        SYMBOL("S"), SYMBOL_AND_COMPANY("SC");

        private final String code;

        SearchBy(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }

    /** A search made while the user types: fewer, faster results. No type means a full search. */
    public enum SearchType {
        TYPE_AHEAD("T");

        private final String code;

        SearchType(String code) {
            this.code = code;
        }

        public String code() {
            return code;
        }
    }
}
