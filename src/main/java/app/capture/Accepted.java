/*
 * Singleton ContractSummary for acceptance, created once at class load.
 */
package app.capture;

public final class Accepted extends ContractSummary {
    public static final Accepted INSTANCE;

    public Accepted() {
        super(0);
    }

    static {
        INSTANCE = new Accepted();
    }
}
