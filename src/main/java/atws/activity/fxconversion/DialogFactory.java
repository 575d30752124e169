/*
 * Builds the FX conversion dialog when the fragment's state-bound subscription asks for one, using
 * the request the fragment currently holds.
 */
package atws.activity.fxconversion;

import android.app.Activity;
import android.app.Dialog;

import atws.shared.activity.base.StateBoundSubscription;

/**
 * Creates dialog for Foreign Exchange Conversion.
 */
public class DialogFactory extends StateBoundSubscription.DialogState {
    private final FxConversionFragment fragment;

    public DialogFactory(FxConversionFragment fragment) {
        // DialogState is an inner class, so the fragment supplies its enclosing instance through
        // qualified super.
        fragment.super();
        this.fragment = fragment;
    }

    @Override
    public Dialog createDialog(Activity activity) {
        final FxConversionFragment.FxConversionRequest received = FxConversionFragment.getRequest(fragment);
        // With no held request there is nothing to show, so null is returned and no dialog is
        // built.
        if (received != null) {
            final FxConversionFragment.RequestHandler requestHandler = this.fragment.new RequestHandler(received);
            return requestHandler.buildDialog(activity, 146, false);
        } else {
            return null;
        }
    }
}
