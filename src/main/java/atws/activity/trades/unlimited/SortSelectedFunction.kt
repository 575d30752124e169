package atws.activity.trades.unlimited

import atws.activity.trades.sortselect.SortSelectBottomSheetDialogFragment

/**
 * Bound reference to the fragment's sort selection handler taking one argument.
 */
class SortSelectedFunction(private val fragment: UnlimitedTradesFragment) : (SortSelectBottomSheetDialogFragment.SortType) -> Unit {
    override fun invoke(sortType: SortSelectBottomSheetDialogFragment.SortType) {
        selectSort(sortType)
    }

    /**
     * Routes through the bound receiver, so the fragment given to the constructor handles every
     * sort choice.
     */
    fun selectSort(sortType: SortSelectBottomSheetDialogFragment.SortType) =
        fragment.onSortTypeSelected(sortType)
}
