package portfolio;

/**
 * Told the recent-quotes counters that decide which portfolio pages show.
 */
public interface RecentQuotesListener extends PortfolioListener {
}
