/*
 * Immutable holder of one int index, readable through the field or the getter.
 */
package atws.activity.quotes.simplified;

public final class QuoteIndex {
    public final int index;

    public QuoteIndex(int index) {
        this.index = index;
    }

    public final int getIndex() {
        return index;
    }
}
