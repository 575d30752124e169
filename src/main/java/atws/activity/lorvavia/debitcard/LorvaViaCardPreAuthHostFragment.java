/*
 * Hosts the debit card pre-authorization flow: it builds LorvaViaCardPreAuthController from its
 * own arguments, which callers create with createArguments so the controller finds the rpn and
 * mode keys it reads.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;

import cardmodel.DebitCardModel;

import atws.activity.lorvavia.LorvaViaHostFragment;

public class LorvaViaCardPreAuthHostFragment extends LorvaViaHostFragment<LorvaViaCardPreAuthController, DebitCardModel> {

    public static Bundle createArguments(String rpn, LorvaViaCardPreAuthController.LorvaViaCardPreAuthMode preAuthMode) {
        return LorvaViaCardPreAuthController.createArguments(rpn, preAuthMode);
    }

    @Override
    public LorvaViaCardPreAuthController createController2(Bundle savedInstanceState, int controllerId) {
        return new LorvaViaCardPreAuthController(savedInstanceState, this, controllerId, getArguments());
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPreAuthHostFragment";
    }
}
