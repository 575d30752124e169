package app.nav;

import android.os.Bundle;

import atws.shared.ui.TwsBottomSheetDialogFragment;

public interface BottomSheetFactory {
  /**
   * Builds a bottom sheet fragment from the given argument bundle.
   */
  TwsBottomSheetDialogFragment createBottomSheet(Bundle args);
}
