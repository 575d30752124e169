/*
 * Opens the customer verification screen: the host fragment it builds receives the bundle stored
 * in the launching intent under the verification-params key, and the screen always reports itself
 * as enabled.
 */
package atws.activity.lorvavia.custverify;

import app.lorvavia2.LorvaViaBaseActivity;

public class LorvaViaCustomerVerificationActivity extends LorvaViaBaseActivity {

    @Override
    public LorvaViaCustomerVerificationHostFragment createHostFragment() {
        LorvaViaCustomerVerificationHostFragment fragment = new LorvaViaCustomerVerificationHostFragment();
        fragment.setArguments(getIntent().getBundleExtra("atws.customer_verification.params"));
        return fragment;
    }

    @Override
    public boolean isLorvaViaEnabled() {
        return true;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCustomerVerificationActivity";
    }
}
