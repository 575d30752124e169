/*
 * Bottom sheet for event contract info that only supplies its layout resource; the base class does
 * the rest.
 */
package atws.activity.contractdetails4;

import atws.app.R;

public final class ImpactEventContractInfoBottomSheetDialogFragment extends
        BaseEventContractInfoBottomSheetDialogFragment {

    @Override
    public int getLayoutResId() {
        return R.layout.impact_event_contract_info_bottom_sheet_dialog;
    }
}
