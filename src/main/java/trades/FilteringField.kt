package trades

/**
 * The trade fields that the trades list can be filtered by; the code names the field in the
 * server's trades data and in the usage log.
 */
enum class FilteringField(val code: String) {
    ASSET_CLASS("assetClass"),
    ORDER_TYPE("orderType"),
    ORDER_SIDE("side"),
    CURRENCY("currency"),
    OPTION_SIDE("optionSide"),
    REALIZED_PNL("realizedPnl"),
    SYMBOL("symbol"),
    ORDER_ID("orderId")
}
