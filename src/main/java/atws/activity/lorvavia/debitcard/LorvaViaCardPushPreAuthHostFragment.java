/*
 * Host fragment for the pushed pre-auth flow. createArguments uses the controller's argument
 * format, and createController2 passes this fragment's arguments, target request code and saved
 * state to a new LorvaViaCardPushPreAuthController.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaHostFragment;

import cardmodel.AccountController;
import utils.CommonUtils2;

public class LorvaViaCardPushPreAuthHostFragment extends LorvaViaHostFragment<LorvaViaCardPushPreAuthController, AccountController> {

    public static Bundle createArguments(String prn, String amount, String currency, String merchantName) {
        return LorvaViaCardPushPreAuthController.createArguments(prn, amount, currency, merchantName);
    }

    @Override
    public LorvaViaCardPushPreAuthController createController2(Bundle savedInstanceState, int targetRequestCode) {
        CommonUtils2.logInfo("LorvaViaCardPushPreAuthHostFragment.createController()");
        // The arguments here are the Bundle that the activity copied from its intent extra.
        return new LorvaViaCardPushPreAuthController(savedInstanceState, this, targetRequestCode, getArguments());
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPushPreAuthHostFragment";
    }
}
