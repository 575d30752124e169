package app.capture;

/**
 * Base of the verdicts on a capture, Accepted and Rejected.
 */
public abstract class ContractSummary {
    public ContractSummary() {
    }

    /**
     * The int argument is ignored; this behaves like the no-argument constructor.
     */
    public ContractSummary(int marker) {
        this();
    }
}
