/*
 * Shows the pre-authorization PIN screen. newInstance packs the title, message resource id, amount
 * text and an optional merchant line into the arguments, and setupViews reads them back into the
 * layout's text views. The base class takes its layout and button from the ids returned here.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;

public class LorvaViaCardPreAuthPinFragment extends LorvaViaBasePinFragment {

    public static LorvaViaCardPreAuthPinFragment newInstance(int titleId, int messageId, String amount, String merchantInfo) {
        LorvaViaCardPreAuthPinFragment fragment = new LorvaViaCardPreAuthPinFragment();

        Bundle args = LorvaViaBaseFragment.createTitleArgs(titleId);
        args.putInt("message", messageId);
        args.putString("amount", amount);
        // A null merchantInfo is left out of the arguments, which setupViews then treats as having
        // no merchant.
        if (null != merchantInfo) {
            args.putString("merchant", merchantInfo);
        }
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void setupViews(View v) {
        TextView messageTextView = (TextView) v.findViewById(R.id.messageTextView);
        TextView merchantTextView = (TextView) v.findViewById(R.id.merchantTextView);
        TextView amountTextView = (TextView) v.findViewById(R.id.amountTextView);

        Bundle args = getArguments();
        messageTextView.setText(getArguments().getInt("message"));
        String merchant = args.getString("merchant");
        // Without a merchant argument the merchant line is hidden, and a missing amount shows as
        // empty text.
        if (null != merchant) {
            merchantTextView.setText(merchant);
        } else {
            merchantTextView.setVisibility(View.GONE);
        }
        amountTextView.setText(args.getString("amount", ""));
    }

    @Override
    public int getLayoutId() {
        return R.layout.lorvavia_card_preauth_pin_fragment;
    }

    @Override
    public int getButtonId() {
        return R.id.authorizeButton;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPreAuthPinFragment";
    }
}
