/*
 * Shows the legs of a contract as a market-data section. The legs subscription is created in
 * onCreateGuarded2 from the record held by a ContractDetailsViewModel built from the arguments.
 * Each record update while resumed shows the legs view, or hides it when the record has no legs.
 */
package atws.impact.contractdetails3.sections;

import android.os.Bundle;
import android.view.View;

import app.contractdetails.ContractDetailsLegsSubscription;

import atws.activity.contractdetails.ContractDetailsViewModel;
import atws.app.R;
import atws.impact.orders.ImpactLegsView;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.BaseUIUtil;

import control.Record;

public class ContractDetailsLegsFragment extends BaseMarketDataFragment<ContractDetailsLegsSubscription> {

    public ImpactLegsView legsView;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
        // Started at creation, before any view exists, unlike sections that subscribe when their
        // view is built.
        getOrCreateSubscription();
    }

    @Override
    public void onViewReady(View v, Bundle savedInstanceState) {
        // Only the legs view is looked up here.
        legsView = v.findViewById(R.id.legs);
    }

    @Override
    public boolean isMarketDataHidden() {
        return false;
    }

    @Override
    public void updateMarketData(Record record) {
        // An empty leg list hides the view instead of drawing an empty one.
        boolean needHide = record.getLegs().isEmpty();
        BaseUIUtil.setVisible(legsView, !needHide);
        if (!needHide && legsView != null) {
            legsView.setLegs(record);
        }
    }

    @Override
    public String loggerName() {
        return "ContractDetailsLegsFragment";
    }

    @Override
    public ContractDetailsLegsSubscription createSubscription(BaseSubscription.SubscriptionKey subscriptionKey, Object... args) {
        Bundle arguments = getArguments();
        // Arguments are required because the view model and its record are read from them.
        if (arguments == null) {
            throw new IllegalArgumentException("Fragment has no arguments");
        }
        ContractDetailsViewModel viewModel = new ContractDetailsViewModel(arguments);
        return new ContractDetailsLegsSubscription(viewModel.getRecord(), subscriptionKey);
    }

}
