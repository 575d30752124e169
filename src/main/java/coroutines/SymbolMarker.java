package coroutines;

/**
 * A named sentinel that stands in for a value and is told apart by identity (the coroutine
 * library's Symbol); its text is the name in angle brackets, "<DONE>" for example.
 */
public final class SymbolMarker {
    public final String symbol;

    public SymbolMarker(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return '<' + symbol + '>';
    }
}
