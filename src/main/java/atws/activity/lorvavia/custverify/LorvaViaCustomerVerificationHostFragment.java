/*
 * Hosts customer verification by logging the call, then building a
 * LorvaViaCustomerVerificationController. It hands the controller the saved state, this fragment,
 * the controller id and the fragment's arguments, which the activity fills from its launching
 * intent.
 */
package atws.activity.lorvavia.custverify;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import lorvavia.verification.LorvaViaCustomerVerificationController;

import app.action.CustomerVerificationModel;

import utils.CommonUtils2;

public class LorvaViaCustomerVerificationHostFragment extends LorvaViaHostFragment<LorvaViaCustomerVerificationController, CustomerVerificationModel> {

    @Override
    public LorvaViaCustomerVerificationController createController2(Bundle savedInstanceState, int controllerId) {
        CommonUtils2.logInfo("LorvaViaCustomerVerificationHostFragment.initController()");
        return new LorvaViaCustomerVerificationController(savedInstanceState, this, controllerId, getArguments());
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCustomerVerificationHostFragment";
    }
}
