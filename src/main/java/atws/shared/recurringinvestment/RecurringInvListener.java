/*
 * Callback for recurring investment changes; onReset does nothing unless overridden.
 */
package atws.shared.recurringinvestment;

public interface RecurringInvListener {

	void onChanged();

	default void onReset() {
	}
}
