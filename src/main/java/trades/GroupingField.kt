package trades

/**
 * The trade fields that the trades list can be grouped by; the code names the field in the usage log.
 */
enum class GroupingField(val code: String) {
    SYMBOL("symbol"),
    ASSET_CLASS("assetClass"),
    ACCOUNT("account"),
    DATE("date")
}
