/*
 * Drives a push pre-authorization screen for a single card. On a fresh start it builds a Card from
 * the "rpm" argument and a payment from the bundle made by createArguments, then adds
 * LorvaViaCardPushPreAuthFragment under the tag "PushPreauthTag". After recreation it only
 * attaches itself again as that fragment's action listener. Authorize starts a PIN request, deny
 * shows alert 8, which closes the activity, and disable card goes through a confirm dialog before
 * requestDisablePin. The base class reports results back through formatErrorMessage and
 * onCardDisabled.
 */
package atws.activity.lorvavia.debitcard;

import AlvoVik.PaymentType;

import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;

import cardmodel.AccountController;
import cardmodel.AccountRelatedDataCallbackWrapper;
import cardmodel.AccountRelatedDataSubscription;
import cardmodel.Card;
import cardapi.CardPinRequest;

import java.text.SimpleDateFormat;
import java.util.Date;

import resources.StringResources;

import utils.TimeFormatUtils;

public class LorvaViaCardPushPreAuthController extends LorvaViaBaseCardController implements LorvaViaCardPushPreAuthFragment.ActionListener, CardPinRequest.Listener {
    public LorvaViaCardPushPreAuthController(Bundle bundle, LorvaViaHostFragment hostFragment, int containerResId, Bundle initialArguments) {
        super(bundle, hostFragment, containerResId, initialArguments);
        FragmentManager fm = fragmentManager();
        // A null bundle means a first start. With a saved bundle the fragment manager has already
        // restored the fragment, so adding it again would create a duplicate.
        if (bundle == null) {
            Card card = new Card(arguments().getString("LorvaViaCardPushPreAuthController.rpm"), false);
            setCard(card);
            setPayment((AccountRelatedDataSubscription) arguments().getParcelable("LorvaViaCardPushPreAuthController.payment"));
            LorvaViaCardPushPreAuthFragment fragment = LorvaViaCardPushPreAuthFragment.newInstance(card.getPrn(), getPayment());
            fragment.setActionListener(this);
            fm.beginTransaction().add(containerResId, fragment, "PushPreauthTag").commit();
        } else {
            // The restored fragment is found by the same tag used when adding it, and it gets this
            // controller back as its listener.
            LorvaViaCardPushPreAuthFragment fragment = (LorvaViaCardPushPreAuthFragment) fm.findFragmentByTag("PushPreauthTag");
            if (fragment != null) {
                fragment.setActionListener(this);
            }
        }
    }

    /**
     * Builds the bundle the constructor reads, so the keys must match. The payment is always
     * IN_PERSON, and any of its fields may be null.
     */
    public static Bundle createArguments(String rpm, String amount, String currency, String merchantName) {
        Bundle args = new Bundle();
        args.putString("LorvaViaCardPushPreAuthController.rpm", rpm);
        AccountRelatedDataSubscription payment = new AccountRelatedDataSubscription(PaymentType.IN_PERSON);
        payment.setAmount(amount);
        payment.setCurrency(currency);
        payment.setMerchantName(merchantName);
        args.putParcelable("LorvaViaCardPushPreAuthController.payment", payment);
        return args;
    }

    @Override
    public void onAlertAction(int requestCode) {
        // Request code 8 belongs to the "transaction denied" alert from onDeny, and acting on it
        // closes the host activity.
        if (requestCode == 8) {
            hostFragment().requireActivity().finish();
        } else {
            super.onAlertAction(requestCode);
        }
    }

    @Override
    public void onAuthorize() {
        // Asks for a PIN, using the authorize title, the pre-authorization amount text and the
        // authorize button label. The remaining arguments go unchanged to the base requestPin.
        requestPin(1, true, R.string.AUTHORIZE_TRANSACTION, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.LORVAVIA_DEBITCARD_AUTHORIZE, true, null);
    }

    @Override
    public AccountController createModel() {
        return modelProvider().getCardModel(modelKey());
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult handleBackPressed() {
        LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
        // Only runs when the base class did not consume the back press.
        if (!result.m_handled) {
            int state = currentAlertId();
            // Alert 12 is the disable-success alert from onCardDisabled. While it or alert 11 is
            // current, back closes the activity instead of returning to the form.
            if (state == 11 || state == 12) {
                hostFragment().requireActivity().finish();
                result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
            } else {
                result = LorvaViaFragmentController.BackPressedResult.NOTHANDLED_AND_BACK;
            }
        }
        return result;
    }

    @Override
    public void onAccountRelatedData(AccountRelatedDataCallbackWrapper.AccountRelatedData data) {
    }

    @Override
    public void onDisableCard() {
        // The confirm dialog is not shown while the controller is busy, so a second request cannot
        // start on top of a running one.
        if (!isBusy()) {
            showConfirmDialog(StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD_), StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLING_CARD_WILL_DENY), StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD), StringResources.getString(R.string.CANCEL));
        }
    }

    @Override
    public void onDialogButtonClicked(int requestCode, DialogInterface dialog, int button) {
        // -2 and -1 are DialogInterface.BUTTON_NEGATIVE and BUTTON_POSITIVE. Cancel does nothing,
        // confirm starts the disable PIN request, and any other button is only logged.
        if (button != -2) {
            if (button != -1) {
                logger.error("non supported: " + button);
            } else {
                requestDisablePin(true);
            }
        }
    }

    @Override
    public void bindModelListener() {
        ((AccountController) model()).setListener(this);
    }

    @Override
    public void onDeny() {
        showAlert(8, StringResources.getString(R.string.LORVAVIA_DEBITCARD_TRANSACTION_DENIED), StringResources.getString(R.string.LORVAVIA_DEBITCARD_TRANSACTION_DENIED_MSG), LorvaViaAlertFragment.getWarningIcon(), 0, R.string.BACK);
    }

    @Override
    public String modelTag() {
        return AccountController.TAG;
    }

    @Override
    public void unbindModelListener() {
        ((AccountController) model()).setListener(null);
    }

    @Override
    public CardPinRequest.Listener createPinListener() {
        return this;
    }

    @Override
    public String formatErrorMessage(long errorTime) {
        // diff is positive when errorTime lies in the future. For example, errorTime 90000 ms
        // ahead of now gives diff 90000 for formatDuration. When formatDuration returns null, the
        // text falls back to errorTime formatted as a date with the default SimpleDateFormat
        // pattern and locale.
        long diff = errorTime - System.currentTimeMillis();
        String formatted = TimeFormatUtils.formatDuration(diff);
        if (formatted != null) {
            return StringResources.formatString(R.string.LORVAVIA_DEBITCARD_RUN_CARD_AGAIN_PERIOD, formatted);
        }
        return StringResources.formatString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(errorTime)));
    }

    @Override
    public int getErrorTitleResId() {
        return R.string.LORVAVIA_DEBITCARD_AUTHORIZATION_SUCCESSFUL;
    }

    @Override
    public void onCardDisabled(int accountsVersion) {
        // Uses alert id 12 so that handleBackPressed later closes the activity from this alert.
        showResultAlert(12, false, 0, false, StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_SUCCESS), null, null, LorvaViaAlertFragment.getSuccessIcon(), LorvaViaAlertFragment.getSuccessTint(), R.string.DONE, 0);
    }
}
