/*
 * Declares one dismiss operation for objects that can be closed on request.
 */
package atws.shared.ui;

public interface Dismissible {
    void dismiss();
}
