/*
 * Receives the position of an expanded row; NONE ignores every call.
 */
package atws.shared.ui.table;

public interface ExpandCallback {
    void setExpanded(int position);

    ExpandCallback NONE = position -> {};
}
