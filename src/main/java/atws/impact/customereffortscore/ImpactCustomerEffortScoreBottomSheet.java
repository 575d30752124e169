/*
 * Bottom sheet for the customer effort score prompt that plugs its own header layout and log tag
 * into the shared base sheet, inheriting the rest of its behavior.
 */
package atws.impact.customereffortscore;

import atws.activity.customereffortscore.BaseCustomerEffortScoreBottomSheet;
import atws.app.R;

public final class ImpactCustomerEffortScoreBottomSheet extends BaseCustomerEffortScoreBottomSheet {

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.impact_ces_configuration_bottom_sheet_header;
    }

    @Override
    public String getLogTag() {
        return "ImpactCustomerEffortScoreBottomSheet";
    }

}
