package contract;

import app.contracts.SecurityType;

/**
 * Security type codes offered as filters when a contract is searched for a tool; toString gives
 * the code that the search screen takes.
 */
public enum SecType {
    STK, OPT, FUT, FOP, CASH, WAR, BOND;

    /**
     * The security type of a code; never null, unknown codes give SecurityType.UNKNOWN.
     */
    public static SecurityType get(String code) {
        return SecurityType.fromCode(code);
    }

    /** Type preselected when the book trader searches a contract: stocks. */
    public static SecType alraFenDefault() {
        return STK;
    }

    /** Type preselected when the tax optimizer searches a contract: stocks. */
    public static SecType taxOptimizerDefault() {
        return STK;
    }

    /** The codes of the given types, as the search screen takes its preselected filters. */
    public static String[] selectionOf(SecType... types) {
        String[] codes = new String[types.length];
        for (int i = 0; i < types.length; i++) {
            codes[i] = types[i].toString();
        }
        return codes;
    }
}
