package app.nav;

import androidx.fragment.app.FragmentActivity;

import app.impact.icons.FlagSet;
import control.Record;

/**
 * Shows a record in an activity and reports the flag set for record sources.
 */
public interface RecordPresenter {
  void showRecord(FragmentActivity activity, Record record);

  FlagSet getRecordSource();

  /** The fields the record shown by showRecord needs (getRecordSource). */
  default FlagSet getFields() {
    return getRecordSource();
  }

  /** Tells that the record's contract is not eligible for trade: the record is shown (showRecord). */
  default void showNotEligible(FragmentActivity activity, Record record) {
    showRecord(activity, record);
  }
}
