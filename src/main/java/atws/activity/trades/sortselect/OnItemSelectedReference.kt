package atws.activity.trades.sortselect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callable reference to onItemSelected taking one SortType; the bound receiver must be a
 * SortSelectBottomSheetDialogFragment or invoke throws.
 */
class OnItemSelectedReference(receiver: Any?) : FunctionReferenceImpl(
  1,
  receiver,
  SortSelectBottomSheetDialogFragment::class.java,
  "onItemSelected",
  "onItemSelected(Latws/activity/trades/sortselect/SortSelectBottomSheetDialogFragment\$SortType;)V",
  0
), (SortSelectBottomSheetDialogFragment.SortType) -> Unit {
  override fun invoke(p1: SortSelectBottomSheetDialogFragment.SortType) {
    (this.receiver as SortSelectBottomSheetDialogFragment).onItemSelected(p1)
  }
}
