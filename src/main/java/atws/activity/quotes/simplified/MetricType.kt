package atws.activity.quotes.simplified

/**
 * What the metric chip of a simplified watchlist row shows; the user cycles through them and the
 * choice is stored by id.
 */
enum class MetricType(val id: Int) {
    PRICE(0),
    CHANGE(1),
    CHANGE_PERCENT(2),
    MARKET_CAP(3);

    companion object {
        /**
         * The stored type; a missing or unknown id gives the change in percent.
         */
        @JvmStatic
        fun fromId(id: Int?): MetricType = entries.firstOrNull { it.id == id } ?: CHANGE_PERCENT
    }
}
