/*
 * Orders list base for one contract. The constructor builds a ConidOrdersSubscription for the
 * given extPermId and order types, sorted by time, then sets its status filter to ALL so that
 * orders of every status are listed. An empty list shows the NO_ORDERS string.
 */
package atws.activity.contractdetails;

import atws.app.R;

import jaltavio.JaltaVioFragmentBase;
import localization.ResourceStrings;
import app.base3.ConidOrdersSubscription;
import app.base3.JaltaVioSubscription;

import java.util.List;

import orders.OrdersStatusFilter;

public abstract class ContractOrdersBase extends JaltaVioFragmentBase {

    public ContractOrdersBase(Long extPermId, List supportedOrderTypes) {
        setSubscription(new ConidOrdersSubscription(this, this, extPermId, getSupportedOrderTypes(), supportedOrderTypes, JaltaVioSubscription.SORT_BY_TIME, getEmptyMessage2()));
        ((ConidOrdersSubscription) getSubscription()).setStatusFilter(OrdersStatusFilter.ALL);
    }

    @Override
    public String getEmptyMessage() {
        return ResourceStrings.getString(R.string.NO_ORDERS);
    }
}
