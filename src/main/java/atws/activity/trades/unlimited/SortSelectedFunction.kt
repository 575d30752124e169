package atws.activity.trades.unlimited

import atws.activity.trades.sortselect.SortSelectBottomSheetDialogFragment
import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Bound reference to fragment.sortSelected taking one argument; the name and signature must match
 * that member exactly.
 */
class SortSelectedFunction(fragment: UnlimitedTradesFragment) : FunctionReferenceImpl(
    1,
    fragment,
    UnlimitedTradesFragment::class.java,
    "sortSelected",
    "sortSelected(Latws/activity/trades/sortselect/SortSelectBottomSheetDialogFragment\$SortType;)V",
    0,
), Function1<SortSelectBottomSheetDialogFragment.SortType, Unit> {
    override fun invoke(sortType: SortSelectBottomSheetDialogFragment.SortType) {
        selectSort(sortType)
    }

    /**
     * Routes through the bound receiver, so the fragment given to the constructor handles every
     * sort choice.
     */
    fun selectSort(sortType: SortSelectBottomSheetDialogFragment.SortType) =
        (receiver as UnlimitedTradesFragment).sortSelected(sortType)
}
