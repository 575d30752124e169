package app.heartbeat;

import zalbevio.ZalbeVioType;

/**
 * Message types (tag 35) the dispatcher treats specially.
 *
 * <p>Heartbeats are type "H": sub-type "R" is a request (the server asks, the client answers with
 * sub-type "A" and the request id; the client's own ping is an "R" the server answers with "A").
 */
public abstract class MessageTypes {

    public static final String MARKET_DATA = "i";
    public static final String MARKET_DATA_TAGGED = "I";
    public static final String HEARTBEAT = "H";
    public static final String HEARTBEAT_REQUEST = "R";
    public static final String HEARTBEAT_ANSWER = "A";
    public static final String BOOK_TRADER = "BT";
    public static final String ALERT = "t";
    public static final String NOTIFICATION = "u";

    public static boolean isMarketDataType(String type) {
        return MARKET_DATA.equals(type) || MARKET_DATA_TAGGED.equals(type);
    }

    public static boolean isAlraFenType(String type) {
        return BOOK_TRADER.equals(type);
    }

    /** A heartbeat request of the server, which the client answers. */
    public static boolean isHeartbeat(String type, String subType) {
        return HEARTBEAT.equals(type) && HEARTBEAT_REQUEST.equals(subType);
    }

    /** Messages kept out of the log: heartbeats of both directions. */
    public static boolean isSilentMessage(String type, String subType, String requestId) {
        return HEARTBEAT.equals(type);
    }

    public static boolean isPortfolioMessage(String type, String subType) {
        return ZalbeVioType.isZalbeVioType(type);
    }

    public static boolean isAlertMessage(String type) {
        return ALERT.equals(type);
    }

    public static boolean isNotificationMessage(String type) {
        return NOTIFICATION.equals(type);
    }
}
