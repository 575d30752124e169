package p7;

/**
 * A named marker object put in a slot or returned in place of a value (the coroutine library's
 * Symbol); its text is the name in angle brackets, "<NO_OWNER>" for example.
 */
public final class Marker {
    public final String symbol;

    public Marker(String symbol) {
        this.symbol = symbol;
    }

    @Override
    public String toString() {
        return '<' + symbol + '>';
    }
}
