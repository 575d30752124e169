package control;

/**
 * How a record is asked for market data (the flags of a subscription or snapshot request), and
 * the reading of the server's market-data availability and exchange codes.
 *
 * <p>Availability is a string of letters: R real-time, D delayed (also offered when
 * not subscribed), Z frozen (last known values), S snapshot, P snapshot of a prior session,
 * V vendor (VDR) data, N not available, B broken feed, I details only. Exchange codes of the
 * synthetic exchanges start with '*'; "SMART" routes to the best exchange.
 */
public enum ExchangeUtils {
    DEFAULT,
    SUBSCRIPTION_FLAGS,
    SNAPSHOT_FLAGS,
    PAN_KEYS;

    public static final String SMART = "SMART";
    public static final String OVERNIGHT = "OVERNIGHT";

    /** PAN_KEYS: the time-series reply names a pan key, so earlier bars can be paged in. */
    public boolean matches(String key) {
        return this == PAN_KEYS && key != null && !key.isEmpty();
    }

    /** The request flags fitting the exchange group: snapshots for snapshot-only exchanges. */
    public static ExchangeUtils of(String exchangeCode) {
        return isSnapshotExchange(exchangeCode) ? SNAPSHOT_FLAGS : SUBSCRIPTION_FLAGS;
    }

    public static boolean has(String availability, char code) {
        return availability != null && availability.indexOf(code) >= 0;
    }

    public static boolean isSnapshot(String availability) {
        return has(availability, 'S');
    }

    public static boolean isSnapshot(Record record) {
        return record != null && (record.isSnapshot() || isSnapshot(record.getMarketDataAvailability()));
    }

    public static boolean isSnapshotMode(String availability) {
        return isSnapshot(availability);
    }

    public static boolean isSnapshotAvailable(String availability) {
        return isSnapshot(availability) || has(availability, 'P');
    }

    public static boolean isSnapshotOnly(Record record) {
        return record != null && isSnapshot(record.getMarketDataAvailability()) && !has(record.getMarketDataAvailability(), 'R');
    }

    public static boolean isSnapshotSource(String source) {
        return isSnapshot(source);
    }

    public static boolean isVdrSource(String source) {
        return has(source, 'V');
    }

    public static boolean isFrozen(String availability) {
        return has(availability, 'Z');
    }

    public static boolean isDelayedAvailable(String availability) {
        return has(availability, 'D');
    }

    public static boolean isDetailsMode(String availability) {
        return has(availability, 'I');
    }

    /** Real-time data shown as it is, without a delayed/frozen/snapshot mark. */
    public static boolean hasNoDecoration(String availability) {
        return availability == null || (has(availability, 'R') && !isFrozen(availability) && !isSnapshot(availability) && !isDelayedAvailable(availability));
    }

    public static boolean isPriorSession(String changeDate) {
        return changeDate != null && !changeDate.isEmpty();
    }

    public static boolean isKnownExchange(String exchange) {
        return exchange != null && !exchange.isEmpty() && !isUnknown(exchange);
    }

    public static boolean isUnknown(String exchange) {
        return exchange == null || exchange.isEmpty() || "?".equals(exchange);
    }

    public static boolean isPrimary(String exchange) {
        return exchange != null && !exchange.startsWith("*") && !SMART.equals(exchange);
    }

    public static boolean isSupported(String exchange) {
        return isKnownExchange(exchange);
    }

    public static boolean isSupportedGroup(String group) {
        return group != null && !group.isEmpty();
    }

    public static boolean isSnapshotSupported(String exchange) {
        return isKnownExchange(exchange);
    }

    public static boolean isSnapshotExchange(String exchange) {
        return exchange != null && exchange.endsWith("*S");
    }

    public static boolean isSnapshotRefreshExchange(String exchange) {
        return isSnapshotExchange(exchange);
    }

    public static boolean isRealTimeExchange(String exchange) {
        return isKnownExchange(exchange) && !isSnapshotExchange(exchange);
    }

    public static boolean isOvernightSupported(String exchange) {
        return SMART.equals(exchange) || OVERNIGHT.equals(exchange);
    }

    public static boolean isPositionExchange(String exchange) {
        return exchange != null && exchange.startsWith("*");
    }

    public static boolean isSyntheticClassic(String id) {
        return id != null && id.startsWith("*");
    }

    public static boolean isEventExchange(String exchange) {
        return exchange != null && exchange.startsWith("FORECAST");
    }

    public static boolean isFlagged(String exchange) {
        return isPositionExchange(exchange);
    }

    public static boolean isPriceEditable(String exchange) {
        return !isPositionExchange(exchange);
    }

    public static boolean isAllowed(String exchange) {
        return isKnownExchange(exchange);
    }

    public static boolean isDisabled(String exchange) {
        return !isKnownExchange(exchange);
    }

    /** An account id of an advisor (F...) account. */
    public static boolean isFa(String account) {
        return account != null && account.startsWith("F");
    }

    public static boolean isBuyable(String status) {
        return status == null || status.indexOf('B') < 0;
    }

    public static boolean isSellable(String status) {
        return status == null || status.indexOf('S') < 0;
    }
}
