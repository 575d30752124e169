package control;

/**
 * The changes one market-data update made to a record's security state (symbol, category,
 * event-contract data, ...), collected while the update is applied.
 */
public class PortfolioSubscription extends FixTagChangesSet {
}
