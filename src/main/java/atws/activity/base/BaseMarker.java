/*
 * Empty marker interface with no methods; GuardedActivity extends it.
 */
package atws.activity.base;

public interface BaseMarker {
}
