package history;

/**
 * The screen part that asks for a chart. Its request id tells the server which one, so that charts
 * of the same contract for different parts are kept apart.
 */
public enum SourceWidget {
    QUOTE_DETAILS("qd"),
    EXPANDED_ROW("er");

    private final String reqId;

    SourceWidget(String reqId) {
        this.reqId = reqId;
    }

    public String reqId() {
        return reqId;
    }
}
