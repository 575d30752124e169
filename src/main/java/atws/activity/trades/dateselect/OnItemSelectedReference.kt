package atws.activity.trades.dateselect

import kotlin.jvm.internal.FunctionReferenceImpl

/**
 * Callback bound to one fragment. The arity 1 and the JVM signature string must keep matching
 * onItemSelected.
 */
class OnItemSelectedReference(activity: DateSelectBottomSheetDialogFragment) :
        (DateSelectBottomSheetDialogFragment.PreCreatedDateRange) -> Unit,
        FunctionReferenceImpl(
                1,
                activity,
                DateSelectBottomSheetDialogFragment::class.java,
                "onItemSelected",
                "onItemSelected(Latws/activity/trades/dateselect/DateSelectBottomSheetDialogFragment\$PreCreatedDateRange;)V",
                0
        ) {

    /**
     * Forwards the chosen range to the bound fragment.
     */
    override fun invoke(selectedItem: DateSelectBottomSheetDialogFragment.PreCreatedDateRange) {
        (receiver as DateSelectBottomSheetDialogFragment).onItemSelected(selectedItem)
    }
}
