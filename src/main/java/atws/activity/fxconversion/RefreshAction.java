/*
 * Immediate state action that reloads the FX conversion data through the fragment's refreshData
 * when executed.
 */
package atws.activity.fxconversion;

import atws.shared.activity.base.StateBoundSubscription;

public class RefreshAction extends StateBoundSubscription.ImmediateState {

    private final FxConversionFragment fragment;

    public RefreshAction(FxConversionFragment fragment, boolean added) {
        fragment.super(added);
        this.fragment = fragment;
    }

    @Override
    public void execute() {
        fragment.refreshData();
    }
}
