/*
 * Shows the legs of a combo product on the order entry screen, reusing the contract details legs
 * layout. Each market data update hides the legs view when the record has no legs. Otherwise it
 * binds the legs using the trade side read from the enclosing order edit fragment.
 */
package atws.impact.orders;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import atws.app.R;
import atws.impact.contractdetails3.sections.ContractDetailsLegsFragment;
import atws.shared.activity.orders.BaseOrderEditFragment;
import atws.shared.util.BaseUIUtil;

import control.Record;
import control.TradeAction;

/**
 * Displays legs for combo product in order entry screen.
 */
public class ImpactComboOrderLegsFragment extends ContractDetailsLegsFragment {

    /**
     * Parent order edit fragment, looked up on the first update that has legs and cleared in
     * onDetach so a detached fragment does not keep it.
     */
    public BaseOrderEditFragment orderEditFragment = null;

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.contract_details_3_legs, container, false);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        orderEditFragment = null;
    }

    @Override
    public void updateMarketData(final Record record) {
        boolean isNotEmpty = !record.getLegs().isEmpty();
        BaseUIUtil.setVisibleOrGone(legsView, isNotEmpty);
        // Binding needs both legs and an inflated legsView; an empty leg list only hides the view.
        if (isNotEmpty && legsView != null) {
            // Resolved lazily because the parent may not be known when this fragment is created; a
            // parent of another type leaves it null and nothing is bound.
            if (orderEditFragment == null) {
                final Fragment parent = getParentFragment();
                if (parent instanceof BaseOrderEditFragment) {
                    orderEditFragment = (BaseOrderEditFragment) parent;
                }

            }
            final BaseOrderEditFragment f = orderEditFragment;
            if (f != null) {
                // The parent's side code is turned into a TradeAction so each leg is shown with
                // the side of the order being edited.
                legsView.bindLegs(record, TradeAction.fromCode(f.getSideCode()));
            }
        }
    }

}
