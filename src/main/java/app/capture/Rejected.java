/*
 * Singleton ContractSummary for rejection, created once at class load.
 */
package app.capture;

public final class Rejected extends ContractSummary {
    public static final Rejected INSTANCE;

    public Rejected() {
        super(0);
    }

    static {
        INSTANCE = new Rejected();
    }
}
