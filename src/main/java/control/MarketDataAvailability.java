package control;

/**
 * Readings of the server's market-data availability code (see ExchangeUtils): R real-time,
 * D delayed, Z frozen, S snapshot, N not available.
 */
public abstract class MarketDataAvailability {

    /** A snapshot the user pays for: snapshot data without a real-time stream. */
    public static boolean isPaidSnapshot(String availability) {
        return ExchangeUtils.isSnapshot(availability) && !ExchangeUtils.has(availability, 'R');
    }

    /** A real-time stream (not frozen, not a snapshot). */
    public static boolean isConsolidatedStream(String availability) {
        return ExchangeUtils.has(availability, 'R') && !ExchangeUtils.isFrozen(availability) && !ExchangeUtils.isSnapshot(availability);
    }

    /** No market-data subscription: neither real-time nor snapshot data. */
    public static boolean isNotSubscribed(String availability) {
        return availability != null && !ExchangeUtils.has(availability, 'R') && !ExchangeUtils.isSnapshot(availability);
    }

    public static boolean isSnapshot(String availability) {
        return ExchangeUtils.isSnapshot(availability);
    }
}
