/*
 * Supplies the customer effort score bottom sheet's logger name and its header layout resource;
 * all other behaviour comes from the base class.
 */
package atws.activity.customereffortscore;

import atws.app.R;

public final class CustomerEffortScoreBottomSheet extends BaseCustomerEffortScoreBottomSheet {

    @Override
    public String loggerName() {
        return CustomerEffortScoreBottomSheet.class.getSimpleName();
    }

    @Override
    public int getHeaderLayoutRes() {
        return R.layout.ces_configuration_bottom_sheet_header;
    }
}
