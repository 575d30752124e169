package account;

/**
 * How the quantity of an order for a group is split among its accounts. The key is the code the
 * server uses.
 */
public enum AllocationMethods {
    AvailableEquity('A', "Available Equity"),
    EqualQuantity('E', "Equal Quantity"),
    NetLiq('N', "Net Liquidation Value"),
    PctChange('C', "Percent Change"),
    Percent('P', "Percentage"),
    Ratio('R', "Ratio"),
    ContractsOrShares('S', "Contracts or Shares"),
    INVALID('?', "");

    private final char key;
    private final String displayValue;

    AllocationMethods(char key, String displayValue) {
        this.key = key;
        this.displayValue = displayValue;
    }

    public char getKey() {
        return key;
    }

    public String getDisplayValue() {
        return displayValue;
    }

    /** The method of the key, or INVALID. */
    public static AllocationMethods findByKey(char key) {
        for (AllocationMethods m : values()) {
            if (m.key == key) {
                return m;
            }
        }
        return INVALID;
    }

    /** The method shown as the text, or of the text's first character, or null. */
    public static AllocationMethods findByString(String text) {
        if (text == null || text.length() == 0) {
            return null;
        }
        for (AllocationMethods m : values()) {
            if (m.displayValue.equalsIgnoreCase(text) || m.name().equalsIgnoreCase(text)) {
                return m;
            }
        }
        AllocationMethods byKey = findByKey(text.charAt(0));
        return byKey != INVALID ? byKey : null;
    }

    @Override
    public String toString() {
        return displayValue;
    }
}
