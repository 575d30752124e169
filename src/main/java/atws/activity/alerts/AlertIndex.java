/*
 * Immutable holder for one int index, fixed at construction.
 */
package atws.activity.alerts;

public final class AlertIndex {
    private final int index;

    public AlertIndex(int i) {
        index = i;
    }

    public final int getIndex() {
        return index;
    }
}
