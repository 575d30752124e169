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
}
