/*
 * Screen for a charge attempt that shows amount with currency, merchant and reference number taken
 * from its arguments. Its three actions go to an ActionListener: authorize, deny, and a "don't
 * recognize" link that leads to disabling the card.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.ui.component.LinkTextView;
import atws.shared.util.BaseUIUtil;

import resources.StringResources;
import cardmodel.AccountRelatedDataSubscription;

public class LorvaViaCardPushPreAuthFragment extends LorvaViaBaseFragment {

    /**
     * Must be set through setActionListener before the user taps anything, because all three click
     * handlers call it directly.
     */
    public ActionListener actionListener;

    /**
     * The reference number and payment are stored as fragment arguments, so they survive
     * recreation and createContentView reads them from there.
     */
    public static LorvaViaCardPushPreAuthFragment newInstance(String prn, AccountRelatedDataSubscription payment) {
        LorvaViaCardPushPreAuthFragment fragment = new LorvaViaCardPushPreAuthFragment();
        Bundle arguments = new Bundle();
        arguments.putString("prn", prn);
        arguments.putParcelable("payment", payment);
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public int getTitleRes() {
        return R.string.CHARGE_ATTEMPTED;
    }

    public void setActionListener(ActionListener listener) {
        this.actionListener = listener;
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.lorvavia_card_push_preauth_fragment, container, false);
        Bundle arguments = getArguments();
        String prn = arguments.getString("prn");
        AccountRelatedDataSubscription payment = (AccountRelatedDataSubscription) arguments.getParcelable("payment");

        ((TextView) view.findViewById(R.id.amountTextView)).setText(payment.getAmount() + " " + payment.getCurrency());
        ((TextView) view.findViewById(R.id.merchantTextView)).setText(payment.getMerchant());
        ((TextView) view.findViewById(R.id.prnTextView)).setText(StringResources.getString(R.string.PRN) + ": " + prn);

        LinkTextView disableCardTextView = (LinkTextView) view.findViewById(R.id.disable_card);
        disableCardTextView.setText(BaseUIUtil.createLinkText(StringResources.getString(R.string.DONT_RECOGNIZE_TRANSACTION)), TextView.BufferType.SPANNABLE);
        // The link's pre-click action reports onDisableCard to the listener.
        disableCardTextView.setPreClickAction(new Runnable() {
            @Override
            public void run() {
                actionListener.onDisableCard();
            }
        }, true);

        view.findViewById(R.id.denyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onDeny();
            }
        });

        view.findViewById(R.id.authorizeButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                actionListener.onAuthorize();
            }
        });

        return view;
    }

    @Override
    public String getSubscriptionName() {
        return "LorvaViaCardPushPreAuthFragment";
    }

    public interface ActionListener {
        void onAuthorize();

        void onDisableCard();

        void onDeny();
    }
}
