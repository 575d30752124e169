package app.debug;

/**
 * Marker class: its simple name tags the artificial stack frame that CallerStackTraceLocator
 * creates, so a reader of the trace can tell that frame from real ones.
 */
public final class AccountRelatedData {

    private AccountRelatedData() {
    }
}
