package atws.activity.contractdetails4;

import atws.app.R;

/**
 * Supplies the event contract info bottom sheet layout to the base dialog fragment, and adds
 * nothing else.
 */
public final class EventContractInfoBottomSheetDialogFragment extends BaseEventContractInfoBottomSheetDialogFragment {
    @Override
    public int getLayoutResId() {
        return R.layout.event_contract_info_bottom_sheet_dialog;
    }
}
