package atws.activity.trades.dateselect

/**
 * Callback bound to one fragment, forwarding to its onItemSelected.
 */
class OnItemSelectedReference(private val receiver: DateSelectBottomSheetDialogFragment) :
        (DateSelectBottomSheetDialogFragment.PreCreatedDateRange) -> Unit {

    /**
     * Forwards the chosen range to the bound fragment.
     */
    override fun invoke(selectedItem: DateSelectBottomSheetDialogFragment.PreCreatedDateRange) {
        receiver.onItemSelected(selectedItem)
    }
}
