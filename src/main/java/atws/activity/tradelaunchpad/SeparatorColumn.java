/*
 * Immutable separator entry among trade page counter columns, identified by an id and an inline
 * flag. Its type id comes from Type.Separator, and equality and hashing use both fields, so two
 * separators with the same id but different inline flags are not equal.
 */
package atws.activity.tradelaunchpad;

public final class SeparatorColumn implements TradePageCounterColumn {
    public final int id;
    public final boolean isInline;

    public SeparatorColumn(final int id, final boolean isInline) {
        this.id = id;
        this.isInline = isInline;
    }

    @Override
    public int getTypeId() {
        return Type.Separator.getId();
    }

    public final int getColumnId() {
        return this.id;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof SeparatorColumn)) {
            return false;
        }
        SeparatorColumn other = (SeparatorColumn) o;
        if (id != other.id) {
            return false;
        }
        return isInline == other.isInline;
    }

    @Override
    public int hashCode() {
        // Example: id 2 with isInline true gives 2 * 31 + 1231 = 1293.
        return Integer.hashCode(id) * 31 + Boolean.hashCode(isInline);
    }

    @Override
    public String toString() {
        return "Separator(id=" + id + ", isInline=" + isInline + ")";
    }
}
