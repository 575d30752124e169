package portfolio;

/**
 * The summary of an account that an order ticket shows, with the disclaimer that goes with it.
 */
public interface AccountSummary {
    String getDisclaimer();
}
