/*
 * Shows the debit card image, its PRN text and disabled status, plus a pre-authorize button and a
 * disable switch, and reports user actions to a CardListener. State arrives through
 * setPreAuthState and card images through setCardBitmapFragment. bindState applies them only once
 * the view exists, so it runs both on state changes and in onViewReady. When DebitCardConfig is
 * enabled, a newer layout and a HowMuchCanISpendAdapter are used, and the adapter's last amount
 * and timestamp survive recreation through saveState.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.view.ViewCompat;

import atws.activity.lorvavia.LorvaViaBaseFragment;
import atws.app.R;
import atws.shared.util.BaseUIUtil;

import card.CardState;
import card.DebitCardConfig;

import org.json.JSONException;

import resources.StringResources;

/**
 * A fragment that displays the card as well as the status of the pre-authentication.
 * The user can also flip the disable switch.
 */
public class LorvaViaCardPreAuthCardFragment
        extends LorvaViaBaseFragment
        implements HowMuchCanISpendAdapter.Callback
{
    public interface CardListener {
        void onPreAuthClicked();
        void onDisabledChanged(boolean isDisabled);
        void onStop2();
    }

    public ImageView cardImageView;
    public TextView prnText;
    public TextView disabledText;
    public Button preAuthButton;
    public HowMuchCanISpendAdapter spendAdapter;
    public SwitchCompat disableSwitch;
    public CardListener listener;

    public CardState preAuthState;
    public BitmapFragment cardBitmapFragment;

    /**
     * Argument key for the shared-element transition name given to the card image.
     */
    private final static String CARD_TRANSITION_NAME = "LorvaViaCardPreAuthCardFragment.cardTransitionName";

    public static LorvaViaCardPreAuthCardFragment newInstance() {
        return newInstanceWithTransition(null);
    }

    public static LorvaViaCardPreAuthCardFragment newInstanceWithTransition(String cardTransitionName) {
        LorvaViaCardPreAuthCardFragment newControllerFragment = new LorvaViaCardPreAuthCardFragment();
        Bundle bundle = new Bundle();
        // Without a name the key is absent, so the card image gets a null transition name.
        if (cardTransitionName != null) {
            bundle.putString(CARD_TRANSITION_NAME, cardTransitionName);
        }
        newControllerFragment.setArguments(bundle);
        return newControllerFragment;
    }

    @Override public int getTitleRes() {
        return R.string.DEBIT_CARD;
    }

    @Override
    public View createContentView(LayoutInflater inflater, final ViewGroup container, Bundle state) {
        View root;
        if (DebitCardConfig.INSTANCE.isEnabled(true)) {
             root = inflater.inflate(R.layout.lorvavia_card_preauth_card_fragment, container, false);
        } else {
            root = inflater.inflate(R.layout.lorvavia_card_preauth_card_fragment_original, container, false);
        }

        cardImageView = root.findViewById(R.id.cardImageView);
        ViewCompat.setTransitionName(cardImageView, getArguments().getString(CARD_TRANSITION_NAME));
        // The spend adapter is built from the inflated root, and only when the newer layout is in
        // use.
        createSpendAdapter(root, state);
        prnText = root.findViewById(R.id.prnTextView);
        disabledText = root.findViewById(R.id.cardDisabledTextView);

        preAuthButton = root.findViewById(R.id.preAuthButton);
        preAuthButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onPreAuthClicked();
                }
            }
        });

        View disableRow = root.findViewById(R.id.disableRow);
        disableSwitch = disableRow.findViewById(R.id.disableSwitch);
        disableRow.findViewById(R.id.disableRowHelp).setOnClickListener(v -> showDisabledHelp(v));
        // Tapping anywhere on the row flips the switch, which then goes through the checked-change
        // listener below.
        disableRow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                disableSwitch.toggle();
            }
        });
        disableSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Only report changes that differ from the current card state.
                if (preAuthState != null && isChecked != preAuthState.isDisabled()) {
                    listener.onDisabledChanged(isChecked);
                }
            }
        });

        return root;
    }

    @Override
    public void onReleaseResources() {
        // Releases the adapter along with the fragment's resources; it is null when the newer
        // layout is off.
        if (spendAdapter != null) {
            spendAdapter.release();
        }
    }

    public final void createSpendAdapter(View root, Bundle state) {
        if (DebitCardConfig.INSTANCE.isEnabled(true)) {
            // Saved state wins; otherwise the values of the adapter being replaced carry over when
            // the view is rebuilt; with neither, amount is null and time is 0.
            String amount = null;
            long time = 0;
            if (state != null) {
                amount = state.getString("hmcis.last.amount");
                time = state.getLong("hmcis.last.timestamp", 0);
            } else if (spendAdapter != null) {
                amount = spendAdapter.getLastAmount();
                time = spendAdapter.getLastTimestamp();
            }
            spendAdapter = new HowMuchCanISpendAdapter(root, amount, time, this);
        }
    }

    public void setSpendingState(DebitCardConfig.SpendingState state) {
        if (spendAdapter != null) {
            spendAdapter.setState(state);
        }
    }

    public void setCardBitmapFragment(BitmapFragment cardBitmapFragment) {
        this.cardBitmapFragment = cardBitmapFragment;
        // If the view and state already exist, the image is set now; otherwise updateCardViews
        // sets it later, when state is bound.
        if (cardImageView != null && preAuthState != null) {
            cardImageView.setImageBitmap(preAuthState.isDisabled() ? cardBitmapFragment.getLockedBitmap() : cardBitmapFragment.getCardBitmap());
        }
    }

    public void setPreAuthState(CardState state) {
        preAuthState = state;
        bindState();
    }

    public void setListener(CardListener listener) {
        this.listener = listener;
    }

    private void bindState() {
        // Skipped before the view exists or before any state arrives; onViewReady calls it again.
        if (getView() != null && preAuthState != null) {
            prnText.setText(preAuthState.getPrnText());
            updateCardViews();
        }
    }

    public final void updateCardViews() {
        if (cardBitmapFragment != null) {
            // Disabled cards show the lazily built locked image, enabled ones the plain rounded
            // card.
            cardImageView.setImageBitmap(preAuthState.isDisabled() ? cardBitmapFragment.getLockedBitmap() : cardBitmapFragment.getCardBitmap());
        }
        // A disabled card shows the disabled note and blocks pre-authorization.
        BaseUIUtil.setVisibleOrGone(disabledText, preAuthState.isDisabled());
        preAuthButton.setEnabled(!preAuthState.isDisabled());
        // Set only when different, to avoid redundant checked-change callbacks.
        if (disableSwitch.isChecked() != preAuthState.isDisabled()) {
            disableSwitch.setChecked(preAuthState.isDisabled());
        }
    }

    private static void showDisabledHelp(View v) {
        String text = StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISBALE_CARD_HINT);
        BaseUIUtil.showTooltip(v, text);

    }

    @Override public void saveState(Bundle state) {
        super.saveState(state);
        if (spendAdapter != null) {
            // These keys match the ones read in createSpendAdapter.
            state.putString("hmcis.last.amount", spendAdapter.getLastAmount());
            state.putLong("hmcis.last.timestamp", spendAdapter.getLastTimestamp());
        }
    }

    @Override
    public void onViewReady(View root, Bundle state) throws JSONException {
        super.onViewReady(root, state);
        bindState();
    }

    @Override public String getSubscriptionName() {
        return "LorvaViaCardPreAuthCardFragment";
    }

    @Override public void shouldListenLayoutChanges() {
        // Forwards this callback to the listener's onStop2, if a listener is set.
        if (listener != null) {
            listener.onStop2();
        }
    }
}
