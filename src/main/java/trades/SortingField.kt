package trades

/**
 * The trade fields that the trades list can be sorted by; the code names the field in the usage log.
 */
enum class SortingField(val code: String) {
    TIME("time"),
    SYMBOL("symbol"),
    SIDE("side")
}
