/*
 * Drives the debit card screens inside one host fragment. It picks the first screen, which is
 * either a single card or the card list. It then moves from the list to a card, from a card to
 * amount selection and on to an authorization PIN. It also handles PIN, merchant,
 * pre-authorization and enable/disable results coming back from DebitCardModel. The cards array,
 * the retained BitmapFragment and the current card from getCard are shared by the list, card and
 * select-amount fragments, and the controller wires each of them to itself as listener.
 * hmcisBackstackId records the back stack entry to return to when the HMCIS flow ends, and on
 * recreation this state is read back from the saved Bundle while the fragments are found again by
 * tag.
 */
package atws.activity.lorvavia.debitcard;

import AlvoVik.PaymentType;

import cardmodel.AccountRelatedDataCallbackWrapper;
import cardmodel.AccountRelatedDataSubscription;
import cardmodel.Card;
import cardmodel.ColorScheme;
import cardmodel.DebitCardModel;
import cardmodel.MerchantsCallbackWrapper;

import app.nav.AppFacade;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Parcelable;
import android.transition.Slide;
import android.transition.TransitionInflater;
import android.view.View;

import androidx.core.view.ViewCompat;
import androidx.fragment.app.FragmentManager;

import atws.activity.lorvavia.LorvaViaAlertFragment;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.depositcheck.LorvaViaCheckActivity;
import atws.activity.lorvavia.directdebit.LorvaViaDdActivity;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;

import control.AllowedFeatures;

import app.action.BaseModel;

import lorvavia.platform.LorvaViaPlatformAccessor;

import keyapi.callback.RenderedValue;

import resources.StringResources;

import java.text.SimpleDateFormat;
import java.util.Date;

import utils.TimeFormatUtils;

public class LorvaViaCardPreAuthController extends LorvaViaBaseCardController implements LorvaViaCardPreAuthCardFragment.CardListener, LorvaViaCardPreAuthListFragment.CardListListener, LorvaViaCardPreAuthSelectAmountFragment.PreAuthListener, LorvaViaAlertFragment.AlertActionListener, DebitCardModel.PinListener {

    /**
     * Keys for the saved instance state and the arguments; createArguments and onSaveInstanceState
     * write what the constructor reads back.
     */
    private static final String CARDS_KEY = "LorvaViaCardPreAuthController.cards";
    private static final String HMCIS_BACKSTACK_ID_KEY = "LorvaViaCardPreAuthController.hmcisBackstackId";
    private static final String PRE_AUTH_MODE_KEY = "LorvaViaCardPreAuthController.preAuthMode";
    private static final String RPN_KEY = "LorvaViaCardPreAuthController.rpn";

    /**
     * Dialog id for the HMCIS alert; it is also matched against getInflatedView in onBackPressed2
     * and against the id in onPositiveClick.
     */
    private static final int HMCIS_DIALOG = 13;

    /**
     * Fixed at construction, from the model on first creation or from saved state after
     * recreation; onCardDisabled updates its Card objects in place.
     */
    public final Card[] cards;
    public BitmapFragment bitmapFragment;
    /**
     * Back stack entry to pop back to when the HMCIS flow ends; -1 means no entry is recorded. It
     * is saved and restored with the instance state.
     */
    public int hmcisBackstackId = -1;
    public LorvaViaCardPreAuthCardFragment cardFragment;
    public LorvaViaCardPreAuthListFragment listFragment;
    public LorvaViaCardPreAuthSelectAmountFragment selectAmountFragment;
    public final LorvaViaCardPreAuthMode preAuthMode;

    public LorvaViaCardPreAuthController(Bundle savedInstanceState, LorvaViaHostFragment hostFragment, int controllerId, Bundle args) {
        super(savedInstanceState, hostFragment, controllerId, args);
        logger.log("LorvaViaCardPreAuthController<>");

        FragmentManager fm = fragmentManager();
        // Retained fragment shared by the list and card screens for card bitmaps.
        bitmapFragment = (BitmapFragment) fm.findFragmentByTag("bitmap");
        if (null == bitmapFragment) {
            bitmapFragment = new BitmapFragment();
            bitmapFragment.setRetainInstance(true);
            fm.beginTransaction().add(bitmapFragment, "bitmap").commit();
        }

        // The mode travels as its ordinal, so values()[ordinal] depends on the enum's declaration
        // order; missing arguments fall back to FULL_MODE.
        preAuthMode = LorvaViaCardPreAuthMode.values()[args.getInt(PRE_AUTH_MODE_KEY, LorvaViaCardPreAuthMode.FULL_MODE.ordinal())];

        // First creation builds the initial screen. On recreation the fragments already exist in
        // the fragment manager, so each one is looked up by its tag and wired again to this
        // controller instance.
        if (null == savedInstanceState) {
            cards = ((DebitCardModel) model()).getCards();
            String rpn = args.getString(RPN_KEY, null);
            showInitialScreen(rpn, preAuthMode);

            LorvaViaHostFragment host = getHostFragment();
            host.getTitleView().setVisibility(View.VISIBLE);
            hmcisBackstackId = -1;
        } else {
            // getParcelableArray returns a Parcelable[], which cannot be cast to Card[], so the
            // elements are copied into a typed array made by Card.CREATOR.
            Parcelable[] parcelables = savedInstanceState.getParcelableArray(CARDS_KEY);
            cards = Card.CREATOR.newArray(parcelables.length);
            System.arraycopy(parcelables, 0, cards, 0, parcelables.length);

            hmcisBackstackId = savedInstanceState.getInt(HMCIS_BACKSTACK_ID_KEY, -1);

            listFragment = (LorvaViaCardPreAuthListFragment) fm.findFragmentByTag("list");
            if (null != listFragment) {
                configureListFragment();
            }
            cardFragment = (LorvaViaCardPreAuthCardFragment) fm.findFragmentByTag("card");
            if (null != cardFragment) {
                configureCardFragment(cardFragment);
            }
            selectAmountFragment = (LorvaViaCardPreAuthSelectAmountFragment) fm.findFragmentByTag("select_amount");
            if (null != selectAmountFragment) {
                selectAmountFragment.setPreAuthListener(this);
            }
        }
    }

    /**
     * A null rpn is simply left out, so the constructor reads null and showInitialScreen skips the
     * direct card match.
     */
    public static Bundle createArguments(String rpn, LorvaViaCardPreAuthMode preAuthMode) {
        Bundle args = new Bundle();
        if (null != rpn) {
            args.putString(RPN_KEY, rpn);
        }
        args.putInt(PRE_AUTH_MODE_KEY, preAuthMode.ordinal());
        return args;
    }

    @Override
    public void onPreAuthClicked() {
        openSelectAmount();
        notifyPinFragment();
        ((DebitCardModel) model()).requestMerchants();
    }

    @Override
    public void onDialogDismissed(int controllerId, DialogInterface dialog) {
        refreshCard();
    }

    @Override
    public void onDialogCancelled(int controllerId, DialogInterface dialog) {
        refreshCard();
    }

    @Override
    public void onDialogButtonClicked(int controllerId, DialogInterface dialog, int actionId) {
        // Buttons of the confirmation shown by onDisabledChanged: positive goes on to
        // requestDisablePin(true), and negative resets the card view to the card's current state
        // through refreshCard.
        switch (actionId) {
            case DialogInterface.BUTTON_NEGATIVE:
                refreshCard();
                break;
            case DialogInterface.BUTTON_POSITIVE:
                requestDisablePin(true);
                break;
            default:
                logger.error("non supported: " + actionId);
        }
    }

    @Override
    public void onCheckDepositClicked() {
        LorvaViaCheckActivity.start(getFragment(), LorvaViaCardPreAuthMode.shouldShowInfo(preAuthMode));
    }

    /**
     * Example: an rpn equal to a card's getPrn opens that card directly. With rpn null, no feature
     * allowed in this mode and exactly one card, that single card opens. Otherwise the list is
     * shown. Either screen is added without a back stack entry.
     */
    public final void showInitialScreen(String rpn, LorvaViaCardPreAuthMode mode) {
        Card card = null;
        if (null != rpn) {
            for (Card lens : cards) {
                if (rpn.equals(lens.getPrn())) {
                    card = lens;
                    break;
                }
            }
        }
        if (null == card) {
            LorvaViaPlatformAccessor platformAccess = new LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().getPlatform());
            boolean directDebitAllowed = AllowedFeatures.isLorvaViaDirectDebitAllowed(BaseModel.isBusy(), platformAccess) && mode.hasDirectDebit();
            boolean depositCheckAllowed = AllowedFeatures.isLorvaViaDepositCheckAllowed(BaseModel.isBusy(), platformAccess) && mode.hasCheckDeposit();
            boolean checkHistoryAllowed = AllowedFeatures.isLorvaViaDepositCheckAllowed(BaseModel.isBusy(), platformAccess) && mode.hasCheckHistory();
            if (!directDebitAllowed && !depositCheckAllowed && !checkHistoryAllowed && cards.length == 1) {
                card = cards[0];
            }
        }

        if (null != card) {
            setCard(card);
            cardFragment = LorvaViaCardPreAuthCardFragment.newInstance();
            configureCardFragment(cardFragment);
            fragmentManager().beginTransaction()
                    .add(getContainerId(), cardFragment, "card")
                    .commit();
        } else {
            LorvaViaPlatformAccessor platformAccess = new LorvaViaPlatformAccessor(AppFacade.getPlatformAccess().getPlatform());
            boolean directDebitAllowed = AllowedFeatures.isLorvaViaDirectDebitAllowed(BaseModel.isBusy(), platformAccess) && mode.hasDirectDebit();
            boolean depositCheckAllowed = AllowedFeatures.isLorvaViaDepositCheckAllowed(BaseModel.isBusy(), platformAccess) && mode.hasCheckDeposit();
            boolean checkHistoryAllowed = AllowedFeatures.isLorvaViaDepositCheckAllowed(BaseModel.isBusy(), platformAccess) && mode.hasCheckHistory();
            int titleId;
            // The banking title is used when direct debit or deposit check is allowed; check
            // history alone keeps the plain debit cards title.
            if (directDebitAllowed || depositCheckAllowed) {
                titleId = R.string.LORVAVIA_DEBITCARD_BANKING_TITLE;
            } else {
                titleId = R.string.DEBIT_CARDS;
            }
            showCardList(directDebitAllowed, depositCheckAllowed, checkHistoryAllowed, titleId);
            fragmentManager().beginTransaction()
                    .add(getContainerId(), listFragment, "list")
                    .commit();
        }
    }

    @Override
    public LorvaViaFragmentController.BackPressedResult onBackPressed2() {
        // The base class gets the first chance, and only presses it leaves unhandled reach the
        // cases below.
        LorvaViaFragmentController.BackPressedResult r = super.onBackPressed2();
        if (!r.m_handled) {
            switch (getInflatedView()) {
                case 11:
                    // Removes the select-amount screen and everything above it, using the same
                    // back stack name that openSelectAmount gives it.
                    fragmentManager().popBackStack("select_amount", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    r = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                    break;
                case HMCIS_DIALOG:
                    // With a recorded entry, pops back to it and clears the id; without one, the
                    // press is reported as handled but still going back.
                    if (hmcisBackstackId >= 0) {
                        fragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                        hmcisBackstackId = -1;
                        r = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_NOTBACK;
                    } else {
                        r = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
                    }
                    break;
                default:
                    break;
            }
        }
        return r;
    }

    /**
     * Only creates and wires the list fragment; the caller adds it to the container.
     */
    public final void showCardList(boolean directDebitAllowed, boolean depositCheckAllowed, boolean checkHistoryAllowed, int titleId) {
        listFragment = LorvaViaCardPreAuthListFragment.newInstance(directDebitAllowed, depositCheckAllowed, checkHistoryAllowed, titleId);
        configureListFragment();
    }

    @Override
    public void onCardSelected(Card card, View cardItemView) {
        setCard(card);
        cardFragment = LorvaViaCardPreAuthCardFragment.newInstanceWithTransition(ViewCompat.getTransitionName(cardItemView));
        configureCardFragment(cardFragment);
        cardFragment.setSharedElementEnterTransition(
                TransitionInflater.from(getFragment().requireContext()).inflateTransition(android.R.transition.move)
        );
        Slide slide = new Slide();
        cardFragment.setEnterTransition(slide);
        fragmentManager().beginTransaction()
                .addSharedElement(cardItemView, ViewCompat.getTransitionName(cardItemView))
                .setCustomAnimations(android.R.anim.fade_in, android.R.anim.fade_out)
                .replace(getContainerId(), cardFragment, "card")
                .addToBackStack(null)
                .commit();
    }

    public final void createSelectAmountFragment() {
        // The title line is the PRN label, a colon and the current card's display PRN, so getCard
        // must already return the chosen card.
        selectAmountFragment = LorvaViaCardPreAuthSelectAmountFragment.newInstance(StringResources.getString(R.string.PRN) + ": " + getCard().getDisplayPrn());
        selectAmountFragment.setPreAuthListener(this);
    }

    @Override
    public void onStop2() {
        requestPin(5, true, R.string.LORVAVIA_DEBITCARD_HMCIS, R.string.SUBMIT,
                true, null
        );
    }

    @Override
    public DebitCardModel.PinListener createPinListener() {
        return this;
    }

    @Override
    public void onPreAuthResult(AccountRelatedDataCallbackWrapper.AccountRelatedData callbackWrapper) {
        // A null result returns at once and leaves any progress indicator showing.
        if (null == callbackWrapper) {
            return;
        }

        dismissProgress();
        if (callbackWrapper.hasError()) {
            // if we already show HMCIS, then we not rewrite initial HMCIS popBackStack index.
            int backstackId = showAlert(callbackWrapper.getMessage(), HMCIS_DIALOG, true);
            if (hmcisBackstackId < 0) hmcisBackstackId = backstackId;
        } else {
            // On success, the recorded HMCIS entry and everything above it are popped before the
            // card fragment shows the new spending state.
            if (hmcisBackstackId >= 0) {
                fragmentManager().popBackStack(hmcisBackstackId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                hmcisBackstackId = -1;
            }
            cardFragment.setSpendingState(callbackWrapper);
        }
    }

    @Override
    public DebitCardModel getModel() {
        return getModelStorage().getDebitCardModel(getModelKey());
    }

    @Override
    public void onBalanceUpdated(MerchantsCallbackWrapper.MerchantsData callbackWrapper) {
        if (callbackWrapper == null) return;

        dismissProgress();
        if (null != selectAmountFragment) {
            selectAmountFragment.setMerchants(((DebitCardModel) model()).getMerchants());
        }
    }

    @Override
    public void onRequestPinResult(int controllerId, int password, String submittedValue) {
        // Id 5 is the one onStop2 passes to requestPin; every other id goes to the base class.
        if (controllerId == 5) {
            // When canShowProgress is false, the repeated submit is dropped rather than sending a
            // second balance request.
            if (canShowProgress()) {
                // The value received as password is recorded as hmcisBackstackId, and a later
                // success result or back press pops to that entry.
                hmcisBackstackId = password;
                notifyPinFragment();
                ((DebitCardModel) model()).requestBalance(getCard().getPrn(), submittedValue);
            } else {
                logger.warning("LorvaViaCardPreAuthController.onRequestPinResult() for HowMuchCanISpend (Balance) ignored - progressFragment exist. fast clicks?");
            }
        } else {
            super.onRequestPinResult(controllerId, password, submittedValue);
        }
    }

    /**
     * Gives the list the shared cards, the retained bitmap holder and this controller as
     * callbacks; used for a new list and for a restored one.
     */
    public final void configureListFragment() {
        listFragment.setCardArray(cards);
        listFragment.setBitmapFragment(bitmapFragment);
        listFragment.setCallbacks(this);
    }

    public final void configureCardFragment(LorvaViaCardPreAuthCardFragment cardFragment) {
        cardFragment.setListener(this);
        cardFragment.setCardBitmapFragment(bitmapFragment);
        // Shows the card from getCard, so the card must be chosen before this runs.
        cardFragment.setPreAuthState(getCard());
    }

    public final void openSelectAmount() {
        createSelectAmountFragment();
        // The back stack name matches the one popped in onBackPressed2.
        showFragment(selectAmountFragment, "select_amount", true, "select_amount");
    }

    @Override
    public void onDirectDebitClicked(int controllerId) {
        LorvaViaDdActivity.start(getFragment(), controllerId, LorvaViaCardPreAuthMode.shouldShowInfo(preAuthMode));
    }

    public final void refreshCard() {
        cardFragment.setPreAuthState(getCard());
    }

    @Override
    public String getTagName() {
        return DebitCardModel.TAG;
    }

    @Override
    public int getErrorTitleResId() {
        return R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_RECEIVED;
    }

    @Override
    public String formatErrorMessage(long ts) {
        // Example: a ts one hour in the future gives formatDuration a difference of 3,600,000 ms.
        // When formatDuration returns null, the message instead shows the time of ts in
        // SimpleDateFormat's default pattern and locale.
        String period = TimeFormatUtils.formatDuration(ts - System.currentTimeMillis());
        if (null != period) {
            return StringResources.formatString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_PERIOD, period);
        }
        return StringResources.formatString(R.string.LORVAVIA_DEBITCARD_PREAUTHORIZE_SUCCESS_DATE, new SimpleDateFormat().format(new Date(ts)));
    }

    @Override
    public void onCardDisabled(int passwordId) {
        // The base class runs first. Then the current card's disabled flag is copied to the entry
        // in cards whose PRN is an equal string, so the list row shows the new state.
        super.onCardDisabled(passwordId);

        String prn = getCard().getPrn();
        Card found = null;
        for (Card lens : cards) {
            if (lens.getPrn().equals(prn)) {
                found = lens;
                found.setDisabled(getCard().isDisabled());
                break;
            }
        }
        if (null == found) {
            logger.warning("Disable/Enable debit card result arrived from server, but related card not found locally (prn: " + prn);
        }

        if (null != listFragment) {
            listFragment.notifyCardChanged(found);
        }
        cardFragment.setPreAuthState(getCard());
        // A non-negative passwordId names a back stack entry to pop inclusively; a negative one
        // pops nothing.
        if (passwordId >= 0) {
            fragmentManager().popBackStack(passwordId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }
    }

    @Override
    public void onDisabledChanged(boolean disabled) {
        // Compares against the card's current flag. Going from enabled to disabled asks for
        // confirmation first, unless a dialog is already up. Going from disabled to enabled asks
        // for the PIN at once, and no change does nothing.
        boolean oldValue = getCard().isDisabled();
        if (!oldValue && disabled) {
            if (!isDialogShown()) {
                showConfirmation(StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD_), StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLING_CARD_WILL_DENY), StringResources.getString(R.string.LORVAVIA_DEBITCARD_DISABLE_CARD), StringResources.getString(R.string.CANCEL));
            }
        } else if (oldValue && !disabled) {
            requestDisablePin(false);
        }
    }

    @Override
    public void onPositiveClick(int controllerId) {
        switch (controllerId) {
            case HMCIS_DIALOG:
                // return to previous screens.
                getFragment().requireActivity().onBackPressed();
                break;
            default:
                super.onPositiveClick(controllerId);
                break;
        }
    }

    @Override
    public void clearCardSelection() {
        ((DebitCardModel) model()).setPinListener(null);
    }

    @Override
    public void requestCards() {
        ((DebitCardModel) model()).setPinListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Stored under the same keys the constructor reads on recreation.
        outState.putParcelableArray(CARDS_KEY, cards);
        outState.putInt(HMCIS_BACKSTACK_ID_KEY, hmcisBackstackId);
    }

    @Override
    public void submit(ColorScheme selectedColorScheme, int selectedAmount, String amountInput) {
        // The validation result is always shown in the amount screen. Only when the validator
        // returns the NO_TEXT instance, compared by reference, is a new ONLINE payment built and
        // the authorization PIN requested. Example: amount 250 is stored as the string "250", and
        // a null color scheme leaves the scheme id null.
        RenderedValue renderedAmount = ((DebitCardModel) model()).getAmountValidator().validate(selectedAmount);
        selectAmountFragment.validateAmount(renderedAmount);
        if (renderedAmount == LorvaViaPresetText.NO_TEXT) {
            AccountRelatedDataSubscription state = new AccountRelatedDataSubscription(PaymentType.ONLINE);
            setPayment(state);

            String resource = null;
            if (selectedColorScheme != null) {
                resource = selectedColorScheme.getId();
            }
            getPayment().setColorSchemeId(resource);
            getPayment().setAmount(Integer.toString(selectedAmount));
            getPayment().setCurrency(amountInput);
            requestAuthorizationPin(1, true, 0, R.string.LORVAVIA_DEBITCARD_PRE_AUTHORIZATION_AMOUNT, R.string.LORVAVIA_DEBITCARD_AUTHORIZE,
                    true, null
            );
        }
    }

    /**
     * Both modes allow check deposit, check history and direct debit, and they differ only in
     * showInfo, which is passed to the check and direct-debit activities. Modes are stored by
     * ordinal, so reordering the constants changes what saved arguments mean.
     */
    public enum LorvaViaCardPreAuthMode {
        FULL_MODE(true, true, true, false),
        LEAF_MODE(true, true, true, true);

        final boolean m_hasCheckDeposit;
        final boolean m_hasCheckHistory;
        final boolean m_hasDirectDebit;
        private final boolean m_showInfo;

        LorvaViaCardPreAuthMode(boolean hasCheckDeposit,
                             boolean hasCheckHistory,
                             boolean hasDirectDebit,
                             boolean showInfo) {
            this.m_hasCheckDeposit = hasCheckDeposit;
            this.m_hasCheckHistory = hasCheckHistory;
            this.m_hasDirectDebit = hasDirectDebit;
            this.m_showInfo = showInfo;
        }

        public static boolean shouldShowInfo(LorvaViaCardPreAuthMode preAuthMode) {
            return preAuthMode.m_showInfo;
        }

        public boolean hasCheckDeposit() {
            return m_hasCheckDeposit;
        }

        public boolean hasCheckHistory() {
            return m_hasCheckHistory;
        }

        public boolean hasDirectDebit() {
            return m_hasDirectDebit;
        }
    }
}
