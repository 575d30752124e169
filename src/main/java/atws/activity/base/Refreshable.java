/*
 * Single-method contract: callers invoke refresh on whatever implements it.
 */
package atws.activity.base;

public interface Refreshable {

    void refresh();
}
