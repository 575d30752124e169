/*
 * Immutable counter row whose equals and hashCode both use all four properties, so rows compare
 * and hash by content.
 */
package atws.activity.tradelaunchpad

class TradePageCounterRow(val countStr: String, val name: String, val type: TradePageCounterType, val inline: Boolean) : TradePageCounterColumn {
    /**
     * Every row reports the TradePageCounter column type id.
     */
    override fun getTypeId(): Int = TradePageCounterColumn.Type.TradePageCounter.id

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is TradePageCounterRow) return false

        if (countStr != other.countStr) return false
        if (name != other.name) return false
        if (type != other.type) return false
        if (inline != other.inline) return false

        return true
    }

    override fun hashCode(): Int {
        // Combines the same four properties as equals with multiplier 31, so rows that are equal
        // also have equal hashes.
        var result = countStr.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + type.hashCode()
        result = 31 * result + inline.hashCode()
        return result
    }

    override fun toString(): String {
        return "TradePageCounter(countStr=$countStr, name=$name, tradePageCounterType=$type, isInline=$inline)"
    }
}
