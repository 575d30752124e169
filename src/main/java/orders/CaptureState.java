package orders;

/**
 * The extra order data that goes with a local order: the symbols it covers, the account of the
 * list and its label.
 */
public class CaptureState {
    private final String symbols;
    private final String account;
    private final String label;

    public CaptureState(String symbols) {
        this(symbols, null, null);
    }

    public CaptureState(String symbols, String account, String label) {
        this.symbols = symbols;
        this.account = account;
        this.label = label;
    }

    public String getSymbols() {
        return symbols;
    }

    public String getAccount() {
        return account;
    }

    public String getLabel() {
        return label;
    }
}
