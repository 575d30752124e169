/*
 * Shared controller for debit card flows that ask for a PIN and then either pre-authorize a
 * payment or change a card's disabled state through a DebitCardSubscription. A PIN result arrives
 * in onPinPassed, which starts progress and sends the request. The outcome arrives in
 * onPreAuthResult or onCardDisableResult, which hide progress and show an alert. Dismissing that
 * alert, or pressing back on a disable error, ends the flow. The card, payment, disable flag and
 * the disable flow's back stack id live in fields and are kept in the saved-instance Bundle.
 * Subclasses supply the alert title, message text and PIN listener.
 */
package atws.activity.lorvavia.debitcard;

import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;

import resources.StringResources;
import cardmodel.AccountRelatedDataSubscription;
import cardmodel.Card;
import cardmodel.CardDisableCallback;
import cardmodel.DebitCardEntry;
import cardmodel.DebitCardSubscription;
import timing.ResultFunction;

public abstract class LorvaViaBaseCardController extends LorvaViaFragmentController implements DebitCardSubscription.PinListener {
    /**
     * Bundle keys carry the class name as a prefix so they stay distinct from other keys that the
     * base controller writes into the same Bundle.
     */
    private static final String CARD_FIELD = "LorvaViaBaseCardController.card";
    private static final String PAYMENT_FIELD = "LorvaViaBaseCardController.payment";
    private static final String DISABLE_FIELD = "LorvaViaBaseCardController.disable";
    private static final String DISABLE_CARD_BACKSTACK_ID_FIELD = "LorvaViaBaseCardController.disableCardBackstackId";

    /**
     * onPinPassed dispatches on the PIN request ids 1 and 2, while 11 and 12 tag the finish alerts
     * so onAlertDismissed and handleBackPressed can recognise them.
     */
    private static final int REQUEST_PIN_FOR_PRE_AUTH = 1;
    private static final int REQUEST_PIN_FOR_DISABLE_CARD = 2;
    private static final int REQUEST_PRE_AUTH_NOTIFY_FINISH_FLOW = 11;
    private static final int REQUEST_CARD_DISABLE_NOTIFY_FINISH_FLOW = 12;

    public Card card;
    public AccountRelatedDataSubscription payment;
    public boolean disable;
    /**
     * Back stack entry to pop to when leaving a disable flow; -1 means no entry is recorded.
     */
    public int disableCardBackstackId;

    public LorvaViaBaseCardController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int targetRequestCode, Bundle args) {
        super(savedInstanceState, hostFragment, targetRequestCode, args);
        // Set to -1 before restoring, so getInt falls back to it when the key is absent from the
        // saved state.
        disableCardBackstackId = -1;

        if (savedInstanceState != null) {
            card = savedInstanceState.getParcelable(CARD_FIELD);
            payment = savedInstanceState.getParcelable(PAYMENT_FIELD);
            disable = savedInstanceState.getBoolean(DISABLE_FIELD);
            disableCardBackstackId = savedInstanceState.getInt(DISABLE_CARD_BACKSTACK_ID_FIELD, disableCardBackstackId);
        }
    }

    /**
     * Both PIN branches drop the call if a request is already in progress, so a double tap on
     * submit sends only one request. notifyPinFragment runs before the subscription call so
     * progress is shown and the listener is in place first.
     */
    @Override
    public void onPinPassed(int requestId, int stackId, String pin) {
        switch (requestId) {
            case REQUEST_PIN_FOR_PRE_AUTH:
                if (!isIdle()) {
                    // Fast clicks case. Ignore additional clicks while the progress fragment is shown.
                    logger.debug("LorvaViaBaseCardController.onRequestPinResult() for PreAuth. ignored - progressFragment exist. fast clicks?");
                    return;
                }
                notifyPinFragment();
                ((DebitCardSubscription) getSubscription()).preAuthorize(getCard().getId(), getPayment(), pin);
                break;
            case REQUEST_PIN_FOR_DISABLE_CARD:
                if (!isIdle()) {
                    // Fast clicks case. Ignore additional clicks while the progress fragment is shown.
                    logger.debug("LorvaViaBaseCardController.onRequestPinResult() for Disable Card ignored - progressFragment exist. fast clicks?");
                    return;
                }
                // Records the PIN screen's stack id before the request, so a success can hand it
                // to onCardDisabled and a back press on an error can pop to it.
                disableCardBackstackId = stackId;
                notifyPinFragment();
                ((DebitCardSubscription) getSubscription()).disableCard(card.getId(), pin, disable);
                break;
            default:
                logger.warning("Unexpected PIN request id = " + requestId + " arrived.");
                break;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        savedInstanceState.putParcelable(CARD_FIELD, card);
        savedInstanceState.putParcelable(PAYMENT_FIELD, payment);
        savedInstanceState.putBoolean(DISABLE_FIELD, disable);
        savedInstanceState.putInt(DISABLE_CARD_BACKSTACK_ID_FIELD, disableCardBackstackId);
    }

    @Override
    public void onPreAuthResult(DebitCardEntry.Result result) {
        // A null result returns before hideProgress, so nothing on screen changes.
        if (result == null) {
            return;
        }

        hideProgress();
        if (result.hasError()) {
            showError(result.getError(), REQUEST_PRE_AUTH_NOTIFY_FINISH_FLOW, true);
        } else {
            // A result without an error is still shown with the error title and error icon; the
            // subclass turns result.getCode() into the message text.
            String errorTitle = StringResources.getString(getErrorTitleResId());
            String errorMessage = formatErrorMessage(result.getCode());

            // Tagged with REQUEST_PRE_AUTH_NOTIFY_FINISH_FLOW, so dismissing it ends the flow
            // through onAlertDismissed; the alert has a single DONE button.
            showAlert(
                    REQUEST_PRE_AUTH_NOTIFY_FINISH_FLOW,
                    true,
                    0,
                    errorTitle,
                    errorMessage,
                    null,
                    LorvaViaAlertFragment.errorIconRes(),
                    LorvaViaAlertFragment.errorIconColor(),
                    R.string.DONE,
                    0
            );
        }
    }

    /**
     * String resource id used as the title of the pre-auth outcome alert.
     */
    public abstract int getErrorTitleResId();

    /**
     * Builds the alert message from the code of a pre-auth result that has no error.
     */
    public abstract String formatErrorMessage(long errorCode);

    /**
     * Both finish alerts close the screen by sending a back press to the host activity; other
     * alert ids get the base handling.
     */
    @Override
    public void onAlertDismissed(int requestId) {
        if (requestId == REQUEST_PRE_AUTH_NOTIFY_FINISH_FLOW || requestId == REQUEST_CARD_DISABLE_NOTIFY_FINISH_FLOW) {
            getHostFragment().requireActivity().onBackPressed();
        } else {
            super.onAlertDismissed(requestId);
        }
    }

    /**
     * For pre-auth, the PIN screen shows the payment as amount, a space and currency (amount 25
     * with USD gives "25 USD"), plus the merchant, so payment must be non-null here.
     */
    @Override
    public LorvaViaBasePinFragment createPinFragment(int requestId, int stackId, int titleRes, int layoutId, int buttonId) {
        if (requestId == REQUEST_PIN_FOR_PRE_AUTH) {
            AccountRelatedDataSubscription payment = getPayment();
            String paymentSummary = payment.getAmount() + " " + payment.getCurrency();
            return LorvaViaCardPreAuthPinFragment.newInstance(stackId, titleRes, paymentSummary, payment.getMerchant());
        } else {
            return super.createPinFragment(requestId, stackId, titleRes, layoutId, buttonId);
        }
    }

    /**
     * On error, showError returns a new back stack id, but it is stored only when none is
     * recorded. For example, if the PIN screen was at id 5 and the error alert gets id 7, the
     * field stays 5, so back still pops the whole flow. On success, the card status is updated,
     * the recorded id is passed to the hook, and the field is reset to -1.
     */
    @Override
    public void onCardDisableResult(CardDisableCallback.Result result) {
        if (result == null) {
            return;
        }

        hideProgress();
        if (result.hasError()) {
            int stackId = showError(result.getError(), REQUEST_CARD_DISABLE_NOTIFY_FINISH_FLOW, true);
            // Keep the back stack id of the first shown error only
            if (disableCardBackstackId < 0) {
                disableCardBackstackId = stackId;
            }
        } else {
            getCard().setStatus(result.getStatus());
            onCardDisabled(disableCardBackstackId);
            disableCardBackstackId = -1;
        }
    }

    /**
     * Hook called after a successful status change; it does nothing here, and stackId may be -1
     * when no entry was recorded.
     */
    public void onCardDisabled(int stackId) {

    }

    /**
     * Wraps a subscription call that installs the subclass's PIN listener and passes its result to
     * startProgress; onPinPassed calls it right before each request.
     */
    public void notifyPinFragment() {
        startProgress(callSubscription((DebitCardSubscription) getSubscription(), new ResultFunction<DebitCardSubscription, Boolean>() {
            @Override
            public Boolean apply(DebitCardSubscription subscription) {
                subscription.setListener(createPinListener());
                return Boolean.TRUE;
            }
        }));
    }

    public abstract DebitCardSubscription.PinListener createPinListener();

    public void setPayment(AccountRelatedDataSubscription payment) {
        this.payment = payment;
    }

    public void setCard(Card card) {
        this.card = card;
    }

    public Card getCard() {
        return card;
    }

    public AccountRelatedDataSubscription getPayment() {
        return payment;
    }

    /**
     * Acts only when the base did not handle the press and the disable finish alert is the current
     * request. With a recorded id, it pops inclusively to that entry, removing the PIN screen and
     * everything above it, resets the id and reports HANDLED_AND_NOTBACK; otherwise it reports
     * HANDLED_AND_BACK.
     */
    @Override
    public BackPressedResult handleBackPressed() {
        BackPressedResult result = super.handleBackPressed();

        if (result.m_handled || getCurrentRequestId() != REQUEST_CARD_DISABLE_NOTIFY_FINISH_FLOW) {
            return result;
        }

        if (disableCardBackstackId >= 0) {
            getFragmentManager().popBackStack(disableCardBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            disableCardBackstackId = -1;
            result = BackPressedResult.HANDLED_AND_NOTBACK;
        } else {
            result = BackPressedResult.HANDLED_AND_BACK;
        }

        return result;
    }

    /**
     * The flag is stored first because onPinPassed reads it later; it also chooses the disable or
     * enable texts for the PIN screen's title and button.
     */
    public void requestDisablePin(boolean disable) {
        this.disable = disable;
        int titleRes = disable ? R.string.LORVAVIA_DEBITCARD_PLEASE_ENTER_PIN_DISABLE : R.string.LORVAVIA_DEBITCARD_PLEASE_ENTER_PIN_ENABLE;
        int actionTextRes = disable ? R.string.LORVAVIA_DEBITCARD_DISABLE_CARD : R.string.LORVAVIA_DEBITCARD_ENABLE_CARD;
        requestPin(REQUEST_PIN_FOR_DISABLE_CARD, true, titleRes, actionTextRes, true, null);
    }
}
