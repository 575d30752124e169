/*
 * Activity that shows a pushed pre-authorization request. createIntent packs the transaction id,
 * amount, currency and merchant name into one Bundle under a fixed extra key. createHostFragment
 * reads that Bundle back as the host fragment's arguments.
 */
package atws.activity.lorvavia.debitcard;

import android.content.Context;
import android.content.Intent;

import app.lorvavia2.LorvaViaBaseActivity;

import utils.CommonUtils2;

public class LorvaViaCardPushPreAuthActivity extends LorvaViaBaseActivity {

    public static Intent createIntent(Context context, String transactionId, String amount, String currency, String merchantName) {
        Intent intent = new Intent(context, LorvaViaCardPushPreAuthActivity.class);
        // This extra key must match the one read in createHostFragment, or the host fragment gets
        // null arguments.
        intent.putExtra(
                "atws.activity.lorvavia.debitcard.Arguments",
                LorvaViaCardPushPreAuthHostFragment.createArguments(transactionId, amount, currency, merchantName)
        );
        return intent;
    }

    @Override
    public LorvaViaCardPushPreAuthHostFragment createHostFragment() {
        CommonUtils2.logInfo("LorvaViaCardPushPreAuthActivity.createHostFragment()");
        LorvaViaCardPushPreAuthHostFragment fragment = new LorvaViaCardPushPreAuthHostFragment();
        fragment.setArguments(getIntent().getBundleExtra("atws.activity.lorvavia.debitcard.Arguments"));
        return fragment;
    }

    @Override
    public boolean isLorvaViaEnabled() {
        return true;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPushPreAuthActivity";
    }
}
