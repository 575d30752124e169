/*
 * Runs a check deposit through a sequence of screens hosted in one fragment container. The
 * constructor sets up a retained image fragment that holds the front and back capture bytes. It
 * then either starts fresh with the disclaimer or the deposit form, or reattaches listeners to the
 * fragments the FragmentManager restored by tag. Capture results arrive through onActivityResult,
 * and the deposit PIN starts depositCheck on the model. The model's callbacks then move the
 * processing screen from updating to scanning and on to an accepted or failed screen. A key from
 * the model that passes checkLicense is kept in the pin field and passed to every capture; when it
 * is absent or expired, a reporting PIN starts a reporting run whose broadcast refreshes it.
 */
package atws.activity.lorvavia.depositcheck;

import AlvoVik.KeyCallbackError;

import depositcheck.DepositCheck;
import ibkeycheck.DepositCheckAction;
import ibkeycheck.LorvaViaCheckModel;

import directdebit.Account;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaCallbackErrorInfo;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.persistent.ConfigStorage;

import app.action.BaseModel;

import com.ib.TwsRenbeDexActivity;
import com.ib.lorvavia.LorvaViaReportingBroadcastReceiver;

import ibkeytext.DisplayText;

import core.ObservableString;

import callback.ModelFunction;

import renbedex.RenbeDexError;

/**
 * Drives the check deposit flow: disclaimer, deposit form, front and back capture through
 * TwsRenbeDexActivity, PIN entry, processing (update, then scan) and the accepted or failed result.
 * Listener links to recreated fragments are restored in the constructor.
 */
public class LorvaViaCheckController extends LorvaViaFragmentController implements LorvaViaCheckDisclaimerFragment.ReviewListener, LorvaViaCheckDepositFragment.DepositActions, LorvaViaCheckModel.DepositListener {

    /**
     * Request code for the front capture; it and CHECK_BACK_REQUEST are the only activity results
     * handled in onActivityResult.
     */
    private static final int CHECK_FRONT_REQUEST = 0;

    private static final int CHECK_BACK_REQUEST = 1;

    /**
     * PIN request codes dispatched in onRequestPinResult and onPinCancelled; they stay distinct
     * from the capture codes 0 and 1.
     */
    private static final int DEPOSIT_PIN_REQUEST = 11;

    private static final int REPORTING_PIN_REQUEST = 13;

    /**
     * Deposit amount chosen in the form; NaN means none is pending, and onSaveInstanceState then
     * skips saving it.
     */
    private double amount;

    /**
     * Account chosen together with the amount; it is attached to checkDetails whenever a result is
     * shown or restored, since the two are saved separately.
     */
    private Account account;

    /**
     * Non-null only while a reporting result is awaited; while it is set, onRequestPinResult
     * refuses to register a second one.
     */
    private BroadcastReceiver reportingReceiver;

    private LorvaViaCheckProcessingFragment processingFragment;

    private LorvaViaCheckDepositFragment depositFragment;

    private LorvaViaCheckLimitFragment limitFragment;

    private LorvaViaCheckAcceptedFragment acceptedFragment;

    private LorvaViaCheckFailedFragment failedFragment;

    /**
     * Details of an accepted check; a null value after a deposit result means the failed screen is
     * shown instead.
     */
    private DepositCheck checkDetails;

    /**
     * Retained headless fragment tagged image that keeps the front image bytes and the back bytes
     * (stored as its thumbnail) across recreation.
     */
    private ImageFragment imageFragment;

    /**
     * Key from getValidPin that is handed to the capture activity; it stays null until a reporting
     * run succeeds.
     */
    private String pin;

    public LorvaViaCheckController(Bundle data, LorvaViaHostFragment hostFragment, int containerViewId, Bundle args) {
        super(data, hostFragment, containerViewId, args);

        FragmentManager fm = fragmentManager();
        imageFragment = (ImageFragment) fm.findFragmentByTag("image");
        // On first creation the retained fragment is added. After recreation the fragment may
        // exist but have lost its bytes, and the copies stashed in the model by
        // onSaveInstanceState are then restored.
        if (imageFragment == null) {
            imageFragment = new ImageFragment();
            imageFragment.setRetainInstance(true);
            fm.beginTransaction().add(imageFragment, "image").commit();
        } else {
            if (imageFragment.getImageBytes() == null && ((LorvaViaCheckModel) model()).getSavedImage() != null) {
                imageFragment.setImageBytes(((LorvaViaCheckModel) model()).getSavedImage());
            }
            ((LorvaViaCheckModel) model()).setSavedImage(null);
            if (imageFragment.getThumbnailBytes() == null && ((LorvaViaCheckModel) model()).getSavedThumbnail() != null) {
                imageFragment.setThumbnailBytes(((LorvaViaCheckModel) model()).getSavedThumbnail());
            }
            ((LorvaViaCheckModel) model()).setSavedThumbnail(null);
        }

        // No saved state means a first start. An earlier accepted disclaimer skips straight to the
        // deposit form, which is added rather than replaced because the container is still empty.
        if (data == null) {
            if( ((LorvaViaCheckModel) model()).isDisclaimerAccepted() ) {
                showDepositCheck(true);
            } else {
                LorvaViaCheckDisclaimerFragment disclaimerFragment = LorvaViaCheckDisclaimerFragment.newInstance(((LorvaViaCheckModel) model()).getDisclaimer());
                disclaimerFragment.setListener(this);
                fm.beginTransaction().add(containerViewId, disclaimerFragment, "disclaimerCheck").commit();
            }
        } else {
            // On restore the fragments already exist, so only listeners, callbacks and bitmaps are
            // reattached. The amount falls back to NaN when none was saved.
            amount = data.getDouble("LorvaViaCheckController.amount", Double.NaN);
            account = data.getParcelable("LorvaViaCheckController.account");
            checkDetails = data.getParcelable("LorvaViaCheckController.checkDetails");

            // The account is saved apart from the check details and is reattached here, in the
            // same way as in showCheckResult.
            if (checkDetails != null) {
                checkDetails.setAccount(account);
            }

            LorvaViaCheckDisclaimerFragment disclaimerFragment = (LorvaViaCheckDisclaimerFragment) fm.findFragmentByTag("disclaimerCheck");
            if (disclaimerFragment != null) {
                disclaimerFragment.setListener(this);
            }

            depositFragment = (LorvaViaCheckDepositFragment) fm.findFragmentByTag("depositCheck");
            if (depositFragment != null) {
                depositFragment.setCallback(this);
                refreshCheckImages();
            }

            limitFragment = (LorvaViaCheckLimitFragment) fm.findFragmentByTag("limitCheck");
            processingFragment = (LorvaViaCheckProcessingFragment) fm.findFragmentByTag("processingCheck");

            acceptedFragment = (LorvaViaCheckAcceptedFragment) fm.findFragmentByTag("acceptedCheck");
            if (acceptedFragment != null) {
                acceptedFragment.setCheck(checkDetails, imageFragment.getFullBitmap());
            }

            failedFragment = (LorvaViaCheckFailedFragment) fm.findFragmentByTag("failedCheck");
            if (failedFragment != null) {
                failedFragment.setResultBitmap(imageFragment.getFullBitmap());
            }
        }

        // without a valid RenbeDex key a reporting PIN is requested first
        pin = getValidPin();
        // This runs on every construction, restores included, so a missing or invalid key prompts
        // for a reporting PIN each time.
        if (pin == null) {
            requestPin(REPORTING_PIN_REQUEST, true, R.string.LORVAVIA_DEPOSITCHECK_REPORTING_PIN_TITLE, R.string.UPDATE, true, null);
        }
    }

    /**
     * Builds the controller arguments; showInfo is read back in showDepositCheck and passed on to
     * the deposit form.
     */
    public static Bundle createArguments(boolean showInfo) {
        Bundle args = new Bundle();
        args.putBoolean("LorvaViaCheckController.showInfo", showInfo);
        return args;
    }

    @Override
    public LorvaViaCheckModel obtainModel() {
        return modelCache().getModel(modelKey());
    }

    /**
     * Called by the disclaimer fragment. On success the form replaces the disclaimer via
     * showFragment; otherwise a generic error is shown and the disclaimer stays.
     */
    @Override
    public void onReview() {
        if (((LorvaViaCheckModel) model()).reviewDisclaimer()) {
            showDepositCheck(false);
        } else {
            log.err("LorvaViaCheckController review of disclaimer didn't succeeded.");
            showError(new LorvaViaCallbackErrorInfo(KeyCallbackError.ERROR));
        }
    }

    /**
     * Returns -1 after showing an error when the model offers no accounts (null or empty);
     * otherwise it returns the commit or showFragment result. The default account stored in
     * ConfigStorage preselects the form's choice.
     */
    private int showDepositCheck(boolean isCreating) {
        Account[] accounts = ((LorvaViaCheckModel) model()).getAccounts();
        if (accounts == null || accounts.length <= 0) {
            log.err("LorvaViaCheckController is created while accounts returned by IB Key lib is " + accounts);
            showError(new LorvaViaCallbackErrorInfo(KeyCallbackError.ERROR));
            return -1;
        }

        depositFragment = LorvaViaCheckDepositFragment.newInstance(accounts, ConfigStorage.instance.getLorvaViaCheckDefaultAccount(), arguments().getBoolean("LorvaViaCheckController.showInfo"));
        depositFragment.setCallback(this);

        if (isCreating) {
            return fragmentManager().beginTransaction().add(containerId(), depositFragment, "depositCheck").commit();
        } else {
            return showFragment(depositFragment, "depositCheck");
        }
    }

    @Override
    public void bindModel() {
        ((LorvaViaCheckModel) model()).setListener(this);
    }

    @Override
    public void unbindModel() {
        ((LorvaViaCheckModel) model()).setListener(null);
    }

    /**
     * Reuses an existing limit dialog, such as one restored by tag in the constructor, and updates
     * its text before showing it again.
     */
    private void showLimitDialog(String limit) {
        if (limitFragment != null) {
            limitFragment.setContent(limit);
        } else {
            limitFragment = new LorvaViaCheckLimitFragment();
            limitFragment.setContent(limit);
        }
        limitFragment.show(fragmentManager(), "limitCheck");
    }

    /**
     * A new processing fragment replaces the field each time, so later step updates go to the
     * newest one.
     */
    private int showProcessingCheck() {
        processingFragment = new LorvaViaCheckProcessingFragment();
        return addFragment(processingFragment, "processingCheck", false);
    }

    /**
     * A result with check details counts as accepted: the account is attached and the accepted
     * screen gets the full front bitmap. Without details, the failure reason and the same bitmap
     * go to the failed screen.
     */
    private int showCheckResult(DepositCheckAction.Result result) {
        checkDetails = result.getCheckDetails();
        if (checkDetails != null) {
            checkDetails.setAccount(account);
            acceptedFragment = LorvaViaCheckAcceptedFragment.newInstance();
            acceptedFragment.setCheck(checkDetails, imageFragment.getFullBitmap());
            return showFragment(acceptedFragment, "acceptedCheck");
        } else {
            failedFragment = LorvaViaCheckFailedFragment.newInstance(result.getFailureReason());
            failedFragment.setResultBitmap(imageFragment.getFullBitmap());
            return showFragment(failedFragment, "failedCheck");
        }
    }

    /**
     * The front uses the half-size bitmap and the back uses the thumbnail bitmap, the same pairing
     * as in onActivityResult.
     */
    private void refreshCheckImages() {
        depositFragment.setFrontBitmap(imageFragment.getHalfBitmap());
        depositFragment.setBackBitmap(imageFragment.getThumbnailBitmap());
    }

    /**
     * Validates the amount and checks both images, pushing each outcome to the form so every
     * problem is marked at once. Only when the validator returns NO_TEXT and both images exist are
     * the choices stored and a deposit PIN requested. Example: a valid amount with no back image
     * marks the back invalid and requests nothing.
     */
    @Override
    public void onDepositRequested(Account account, double amount, String defaultAccount) {
        DisplayText errorDetails = ((LorvaViaCheckModel) model()).getAmountValidator().validate(amount);
        depositFragment.showResult(errorDetails);

        boolean isFrontValid = imageFragment.getImageBytes() != null;
        depositFragment.setFrontValid(isFrontValid);
        boolean isBackValid = imageFragment.getThumbnailBytes() != null;
        depositFragment.setBackValid(isBackValid);

        if (errorDetails == LorvaViaPresetText.NO_TEXT && isFrontValid && isBackValid) {
            // The default account is saved before the PIN is requested, so it persists even if the
            // PIN is later cancelled.
            ConfigStorage.instance.setLorvaViaCheckDefaultAccount(defaultAccount);
            this.account = account;
            this.amount = amount;
            requestPin(DEPOSIT_PIN_REQUEST, true, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_PIN_TITLE, R.string.LORVAVIA_DEPOSITCHECK_DEPOSIT_TITLE, true, null);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // The superclass is called first for every code; codes other than the two capture ones are
        // ignored here.
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {

            case CHECK_FRONT_REQUEST:
                byte[] frontImage = extractCheckImage(resultCode, intent);
                // A null image means a cancel or failure, already handled inside
                // extractCheckImage, so the form keeps its previous image and state.
                if (frontImage != null) {
                    imageFragment.setImageBytes(frontImage);
                    depositFragment.setFrontBitmap(imageFragment.getHalfBitmap());
                    depositFragment.setFrontValid(true);
                }
                break;

            case CHECK_BACK_REQUEST:
                byte[] backImage = extractCheckImage(resultCode, intent);
                if (backImage != null) {
                    imageFragment.setThumbnailBytes(backImage);
                    depositFragment.setBackBitmap(imageFragment.getThumbnailBitmap());
                    depositFragment.setBackValid(true);
                }
                break;
        }
    }

    /**
     * Returns the JPEG bytes only for RESULT_OK with an image present; every other case returns
     * null. A cancel with an expired-key error asks for a reporting PIN to renew the key, other
     * errors are shown, and a cancel without an error is treated as plain back navigation. Other
     * result codes return null silently.
     */
    private byte[] extractCheckImage(int resultCode, Intent captureResult) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                byte[] checkImage = TwsRenbeDexActivity.getCheckJpegImage(captureResult);
                if (checkImage != null) {
                    log.info("onRenbeDexResult() - RESULT_OK, check image arrived.", true);
                    return checkImage;
                }
                log.err("onRenbeDexResult() - RESULT_OK, but missing check image.");
                return null;

            case Activity.RESULT_CANCELED:
                RenbeDexError error = TwsRenbeDexActivity.getRenbeDexError(captureResult);
                if (error != null) {
                    log.err("onRenbeDexResult() - RESULT_CANCELED, error = " + error);
                    if( error.isKeyExpired() ) {
                        requestPin(REPORTING_PIN_REQUEST, true, R.string.LORVAVIA_DEPOSITCHECK_REPORTING_PIN_TITLE, R.string.UPDATE, true, null);
                    } else {
                        showError(error);
                    }
                } else {
                    log.info("onRenbeDexResult() - RESULT_CANCELED, no errorReason (most probably back navigation).", true);
                }
                // Leaves the switch to reach the shared null return.
                break;
        }
        return null;
    }


    @Override
    public void onCheckFrontClicked() {
        final int requestCode = CHECK_FRONT_REQUEST;

        startRenbeDexCapture( requestCode, TwsRenbeDexActivity.RenbeDexUseCase.CHECK_FRONT );
    }


    @Override
    public void onCheckBackClicked() {
        final int requestCode = CHECK_BACK_REQUEST;

        startRenbeDexCapture(requestCode, TwsRenbeDexActivity.RenbeDexUseCase.CHECK_BACK);
    }

    private void startRenbeDexCapture(int requestCode, TwsRenbeDexActivity.RenbeDexUseCase useCase) {
        // pin here is the field, which holds the RenbeDex key from getValidPin, not the user's PIN.
        Intent intent = TwsRenbeDexActivity.createIntent(hostFragment().requireContext(), useCase, pin);
        // Starting through the host fragment delivers the result to that fragment with this
        // request code.
        hostFragment().startActivityForResult(intent, requestCode);
    }

    @Override
    public void onLimitClicked(Account account) {
        showLimitDialog(account.getLimit());
    }

    @Override
    public String modelName() {
        return LorvaViaCheckModel.NAME;
    }

    /**
     * Amount, account and check details go into the bundle that the constructor reads. The image
     * bytes go to the model instead, where the constructor picks them up if the retained fragment
     * lost them.
     */
    @Override
    public void onSaveInstanceState(Bundle data) {
        super.onSaveInstanceState(data);
        if (!Double.isNaN(amount)) {
            data.putDouble("LorvaViaCheckController.amount", amount);
        }
        if (account != null) {
            data.putParcelable("LorvaViaCheckController.account", account);
        }
        if (checkDetails != null) {
            data.putParcelable("LorvaViaCheckController.checkDetails", checkDetails);
        }
        ((LorvaViaCheckModel) model()).setSavedImage(imageFragment.getImageBytes());
        ((LorvaViaCheckModel) model()).setSavedThumbnail(imageFragment.getThumbnailBytes());
    }

    @Override
    public void onRequestPinResult(int requestCode, int targetFragmentId, String pin) {
        switch (requestCode) {

            case DEPOSIT_PIN_REQUEST:
                // Rebinds this controller as the model's listener through applyToModel and stores
                // the returned model before the deposit starts.
                setModel(applyToModel((LorvaViaCheckModel) model(), new ModelFunction<LorvaViaCheckModel, Boolean>() {
                    @Override
                    public Boolean apply(LorvaViaCheckModel model) {
                        model.setListener(LorvaViaCheckController.this);
                        return true;
                    }
                }));
                // The PIN is wrapped in an ObservableString. A false return means the model
                // refused to start, and in that case no processing screen is shown.
                boolean ok = ((LorvaViaCheckModel) model()).depositCheck(new ObservableString(pin), account.getId(), amount, imageFragment.getImageBytes(), imageFragment.getThumbnailBytes());
                if (ok) {
                    showProcessingCheck();
                    processingFragment.setUpdatingState(LorvaViaCheckProcessingFragment.StepState.IN_PROGRESS);
                    // Clearing the amount marks the deposit as sent, so a later state save stores
                    // no amount.
                    amount = Double.NaN;
                } else {
                    log.err("LorvaViaCheckModel.depositCheck(...) is not stared, so another Action is running in the Model, but Model is brand new.  Something is not ok.");
                }
                // falls through to the reporting PIN handling

            case REPORTING_PIN_REQUEST:
                // A non-negative id pops the back stack down to and including the entry with that
                // id.
                if (targetFragmentId >= 0) {
                    fragmentManager().popBackStack(targetFragmentId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }
                if (reportingReceiver == null) {
                    // skipped while a progress fragment already exists
                    if (showProgress()) {
                        // The receiver is created only once showProgress succeeds, and it is
                        // registered before reporting starts so the result broadcast is not
                        // missed.
                        reportingReceiver = new ReportingReceiver();
                        LorvaViaReportingBroadcastReceiver.register(hostFragment().requireContext(), reportingReceiver);
                        ((LorvaViaCheckModel) model()).startReporting(pin);
                    } else {
                        log.debug("LorvaViaCheckController.onRequestPinResult() for camera module is ignored - progressFragment exist. fast clicks?");
                    }
                } else {
                    log.err("PIN arrived to execute an IB_Key/Reporting to receive RenbeDex Key, but BroadcastReceiver listening for the Reporting result already exists. This should not be the case. Check deposit workflwo is closed.");
                    hostFragment().requireActivity().finish();
                }
                break;

            default:
                super.onRequestPinResult(requestCode, targetFragmentId, pin);
                return;
        }

        // Both PIN cases reach this super call after the break; the default case calls super
        // itself and returns, so super runs once per call.
        super.onRequestPinResult(requestCode, targetFragmentId, pin);
    }

    /**
     * Only a cancelled reporting PIN is handled here, returning true; other codes go to the
     * superclass.
     */
    @Override
    public boolean onPinCancelled(int requestCode) {
        switch (requestCode) {
            // Without a reporting PIN no RenbeDex key can be obtained and capture is impossible, so
            // the flow ends.
            case REPORTING_PIN_REQUEST:
                hostFragment().requireActivity().finish();
                return true;
        }
        return super.onPinCancelled(requestCode);
    }

    @Override
    public void onUpdateResult(BaseModel.ActionResult actionResult) {
        // A null result is ignored.
        if (actionResult == null) {
            return;
        }

        // Marks the update step done. On success scanning starts, and its outcome arrives in
        // onDepositResult.
        processingFragment.setUpdatingState(LorvaViaCheckProcessingFragment.StepState.COMPLETED);
        if (actionResult.isError()) {
            showError(actionResult.getError());
        } else {
            processingFragment.setScanningState(LorvaViaCheckProcessingFragment.StepState.IN_PROGRESS);
            ((LorvaViaCheckModel) model()).scanCheck();
        }
    }

    @Override
    public void onDepositResult(DepositCheckAction.Result result) {
        if (result == null) {
            return;
        }

        // Marks scanning done, then shows either the error or the accepted or failed outcome.
        processingFragment.setScanningState(LorvaViaCheckProcessingFragment.StepState.COMPLETED);
        if (result.isError()) {
            showError(result.getError());
        } else {
            showCheckResult(result);
        }
    }

    @Override
    public BackPressedResult onBackPressed() {
        // The superclass gets the first chance. If it did not handle the press and a processing,
        // accepted or failed screen is visible, or getState() returns 1, back closes the whole
        // activity instead of returning to the form.
        BackPressedResult result = super.onBackPressed();
        if (!result.m_handled) {
            if ((processingFragment != null && processingFragment.isVisible()) ||
                    (acceptedFragment != null && acceptedFragment.isVisible()) ||
                    (failedFragment != null && failedFragment.isVisible()) ||
                    getState() == 1) {
                hostFragment().requireActivity().finish();
                result = BackPressedResult.HANDLED_AND_NOTBACK;
            }
        }
        return result;
    }

    @Override
    public void onDestroy(boolean shown) {
        // Unregisters a pending reporting receiver so its result cannot arrive after destruction,
        // and clears the field as the receiver itself would.
        if (reportingReceiver != null) {
            LocalBroadcastManager.getInstance(hostFragment().requireContext()).unregisterReceiver(reportingReceiver);
            reportingReceiver = null;
        }
        super.onDestroy(shown);
    }

    /**
     * Returns the model's key only when it is non-null and passes
     * TwsRenbeDexActivity.checkLicense; otherwise it returns null, which callers treat as needing
     * a reporting run.
     */
    private String getValidPin() {
        String mkey = ((LorvaViaCheckModel) model()).getRenbeDexKey();
        if (mkey != null && TwsRenbeDexActivity.checkLicense(mkey)) {
            return mkey;
        }
        return null;
    }

    /**
     * Receives the reporting result broadcast and unregisters itself as soon as a result arrives.
     */
    private class ReportingReceiver extends LorvaViaReportingBroadcastReceiver {
        @Override
        public void onReportingResult(Context context, Intent intent, boolean isSuccess) {
            LocalBroadcastManager.getInstance(hostFragment().requireContext()).unregisterReceiver(this);

            // Only the receiver currently stored in the field acts on the result; any other
            // instance is just logged and ignored.
            if (reportingReceiver == this) {
                reportingReceiver = null;
                hideProgress();
                // Success still needs a valid key afterwards: a key that fails checkLicense leaves
                // pin null and shows an error.
                if (isSuccess) {
                    pin = getValidPin();
                    if (pin == null) {
                        log.err("CheckController Reporting completed with expired MS key.");
                        showError(new LorvaViaCallbackErrorInfo(KeyCallbackError.ERROR));
                    }
                } else {
                    log.err("CheckController Reporting completed with failure.");
                    showError(new LorvaViaCallbackErrorInfo(KeyCallbackError.ERROR));
                }
            } else {
                log.err("This Reporting BroadCastReceiver of CheckController (" + this + ") received data, BUT the CheckController has another one (" + reportingReceiver + "). It should not happen. This onReceive(...) call is skipped.");
            }
        }
    }

}
