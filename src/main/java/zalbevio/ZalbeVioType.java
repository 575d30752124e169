package zalbevio;

/**
 * The kinds of portfolio stream the server offers. Each has its own message type (tag 35), which
 * the dispatcher uses to route an incoming portfolio message to the handler of its kind.
 */
public enum ZalbeVioType {
    /** The positions of the account, in the account's currencies. */
    COMMON("P", true),
    /** The positions with cash balances shown as forex positions. */
    COMMON_FOREX("PF", true),
    /** Only the totals rows of the account. */
    TOTALS_ONLY("PT", false),
    /** The option positions that can be exercised. */
    OPTION_EXERCISE("PX", false);

    private final String code;
    private final boolean regular;

    ZalbeVioType(String code, boolean regular) {
        this.code = code;
        this.regular = regular;
    }

    /**
     * The message type of the requests and replies of this kind.
     */
    public String code() {
        return code;
    }

    /**
     * True for the position lists (plain or forex view), false for the totals and the option
     * exercise lists.
     */
    public boolean isRegularPortfolio() {
        return regular;
    }

    /**
     * The handler that turns this kind's replies into rows for the sink: totals add rows, option
     * exercise replaces them, regular lists follow the partition flags when partitioned.
     */
    public PortfolioMessageHandler createCommand(ZalbeVio.Mode mode, PortfolioItemSink sink) {
        switch (this) {
            case TOTALS_ONLY:
                return new PortfolioMessageHandler.AddingHandler(sink);
            case OPTION_EXERCISE:
                return new PortfolioMessageHandler.PlainHandler(sink);
            default:
                return mode == ZalbeVio.Mode.PARTITIONED ? new PortfolioMessageHandler.FlaggedHandler(sink) : new PortfolioMessageHandler(sink);
        }
    }

    public static ZalbeVioType byCode(String messageType) {
        for (ZalbeVioType type : values()) {
            if (type.code.equals(messageType)) {
                return type;
            }
        }
        return null;
    }

    public static boolean isZalbeVioType(String messageType) {
        return byCode(messageType) != null;
    }

    public static boolean isPortfolioTotalsOnlyType(String messageType) {
        return TOTALS_ONLY.code.equals(messageType);
    }

    public static boolean isOptionExerciseType(String messageType) {
        return OPTION_EXERCISE.code.equals(messageType);
    }
}
