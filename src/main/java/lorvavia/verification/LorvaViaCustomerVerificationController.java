/*
 * Drives a customer-verification flow in a host fragment. On first creation it asks for a PIN,
 * then passes the PIN and values from the fragment arguments to a CustomerVerificationModel. When
 * the model answers, it shows either the model's result or a success alert. The model's listener
 * is set in attachToPresenter and cleared in detachFromPresenter. The success alert's button
 * restarts the host activity.
 */
package lorvavia.verification;

import android.os.BaseBundle;
import android.os.Bundle;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;

import app.action.BaseModel;
import app.action.CustomerVerificationModel;

import app.lorvavia2.LorvaViaBaseActivity;

import resources.StringResources;

public class LorvaViaCustomerVerificationController extends LorvaViaFragmentController implements CustomerVerificationModel.ResultListener {
        
    public LorvaViaCustomerVerificationController(Bundle savedInstanceState, LorvaViaHostFragment fragment, int contColId, Bundle args) {
        super(savedInstanceState, fragment, contColId, args);
        
        // Only a fresh start asks for the PIN; after a restore the request is not repeated.
        if (savedInstanceState == null) {
            requestPin(4, true, 0, R.string.LORVAVIA_CUSTVER_PIN_TITLE, R.string.LORVAVIA_CUSTVER_VERIFY);
        }
        
    }

    
    @Override
    public void onRequestPinResult2(int enteredAction, int requestAction, String password) {
        // When canHandleResult is false the entered PIN is dropped and only a warning is logged.
        if (canHandleResult()) {
            BaseBundle bundle = getArgs();
            // the verification code is not logged
            LOG.debug("onRequestPinResult() bundle keys=" + bundle.keySet());

            // These argument keys are read as stored; Bundle.getString gives null for a missing
            // key, and that null is passed to the model unchanged.
            String custVerifyCode = bundle.getString("custVerifyCode");
            
            String timestampForHash = bundle.getString("timestampForHash");
            String userIdByUser = bundle.getString("userId");
            String domain = bundle.getString("domain");
            LOG.debug(" timestampForHash=" + timestampForHash + "; userId=" + userIdByUser);
            ((CustomerVerificationModel) model()).startCustomerVerification(password,
                                                                         custVerifyCode, timestampForHash, userIdByUser, domain);
            
        } else {
            LOG.warning("LorvaViaCustomerVerificationController.onRequestPinResult() ignored - progressFragment exist. fast clicks?");
        }
    }

    @Override
    public void attachToPresenter() {
        ((CustomerVerificationModel) model()).setListener(this);
    }

    @Override
    public void onPositiveClick(int actionId) {
        // 7 is the action id that showVerifiedAlert passes, so only the success alert's button
        // restarts the activity; other ids go to the base handler.
        if (actionId  == 7) {
            LorvaViaBaseActivity.restartActivity(getHostFragment().requireActivity());
        } else {
            super.onPositiveClick(actionId);
        }
        
    }
    
    @Override
    public String getFragmentTag() {
        return CustomerVerificationModel.tag;
    }
    
    @Override
    public void onResult(BaseModel.ActionResult result) {
        // A null result is ignored and any progress display stays up.
        if (result == null) {
            return;
        }
        
        hideProgress();
        // A result with content is shown as is; one without content counts as a successful
        // verification.
        if (result.hasResult()) {
            showResult(result.getResult());
        } else {
            showVerifiedAlert();
        }
    }

    @Override
    public void detachFromPresenter() {
        ((CustomerVerificationModel) model()).setListener(null);
    }

    @Override
    public CustomerVerificationModel getPresenter() {
        // Found in the presenter manager by this controller's presenter tag, not held as a field.
        return getPresenterManager().find(getPresenterTag());
    }


    public final void showVerifiedAlert() {
        showAlert(7, false, 0, false,
             StringResources.getString(R.string.YOUR_IDENTITY_HAS_BEEN_VERIFIED),
                StringResources.getString(R.string.CUSTOMER_VERIFIED_DETAILS),
            null, LorvaViaAlertFragment.getSuccessIcon(), LorvaViaAlertFragment.getSuccessTint(), R.string.DONE, 0);
    }
}
