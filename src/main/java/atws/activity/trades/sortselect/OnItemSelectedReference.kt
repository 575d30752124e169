/*
 * Wraps a receiver held as Any? into a (SortType) -> Unit callback that casts it to
 * SortSelectBottomSheetDialogFragment and forwards to onItemSelected.
 */
package atws.activity.trades.sortselect

class OnItemSelectedReference(private val receiver: Any?) : (SortSelectBottomSheetDialogFragment.SortType) -> Unit {
  override fun invoke(p1: SortSelectBottomSheetDialogFragment.SortType) {
    (this.receiver as SortSelectBottomSheetDialogFragment).onItemSelected(p1)
  }
}
