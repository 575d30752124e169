/*
 * Supplies an ActivityStateMask through its single method getModel2.
 */
package atws.shared.activity.base;

public interface StateProvider {
    ActivityStateMask getModel2();
}
