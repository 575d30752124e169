/*
 * Optional callback for a changed record; by default it does nothing.
 */
package atws.shared.activity.orders;

import control.Record;

public interface RecordListener {
  default void onRecordChanged(Record record) {}
}
