/*
 * Immediate state action that submits to the fragment a conversion built by FxConversions.create
 * from the fragment's order data, amount, currency and price, read at execute time.
 */
package atws.activity.fxconversion;

import atws.shared.activity.base.StateBoundSubscription;

import fx.FxConversions;

public class SubmitAction extends StateBoundSubscription.ImmediateState {
    private final FxConversionFragment fragment;

    public SubmitAction(FxConversionFragment fragment, boolean added) {
        fragment.super(added);
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.submitResult(FxConversions.create(FxConversionFragment.getOrderData(fragment), FxConversionFragment.getAmount(fragment), FxConversionFragment.getCurrency(fragment), FxConversionFragment.getPrice(fragment)));
    }
}
