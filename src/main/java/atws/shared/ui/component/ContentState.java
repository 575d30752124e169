/*
 * Declares two methods: setBusy takes a busy flag, isEmpty2 reports a boolean.
 */
package atws.shared.ui.component;

public interface ContentState {
    void setBusy(boolean isBusy);
    boolean isEmpty2();
}
