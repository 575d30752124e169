/*
 * A single callback through which a change is announced to its listener.
 */
package atws.shared.util;

public interface Notifier {
    void notifyChanged();
}
