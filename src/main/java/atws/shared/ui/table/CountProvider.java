/*
 * Supplies a single int count to callers through count().
 */
package atws.shared.ui.table;

public interface CountProvider {
    int count();
}
