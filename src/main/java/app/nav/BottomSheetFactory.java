package app.nav;

import android.os.Bundle;

import atws.shared.ui.TwsBottomSheetDialogFragment;

public interface BottomSheetFactory {
  /**
   * Builds a bottom sheet fragment from the given argument bundle.
   */
  TwsBottomSheetDialogFragment createBottomSheet(Bundle args);

  /** The order preview sheet for the given arguments. */
  default TwsBottomSheetDialogFragment createOrderPreview(Bundle args) {
    return atws.shared.orders.preview.OrderPreviewBottomSheetDialogFragment.newInstance(args);
  }
}
