/*
 * Runs the second-factor challenge screen. It picks a challenge mode once from the supplied
 * params, adds the challenge fragment, and asks for a PIN or for seamless approval at once or
 * after a challenge arrives through onGenerate. The PIN and the challenge go to the PhoneModel,
 * which reports back through the PhoneModelListener callbacks. Those callbacks hide the progress
 * and then show an error, return extras to the calling activity, hand off to ADsaManager or finish
 * the activity. The challenge held in a PasswordData is saved in the instance state so it survives
 * recreation.
 */
package atws.activity.lorvavia.challenge;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import atws.activity.config.LoginOptionsActivity;
import atws.activity.lorvavia.LorvaViaFragmentController;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.changepin.LorvaViaChangePinActivity;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivity;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.activity.base.StateBoundSubscription;
import atws.shared.auth.ADsaManager;
import atws.shared.auth.AuthLogic;
import atws.shared.persistent.ConfigStorage;

import app.attrs.Client;

import control.Control;

import ibkeydata.PasswordData;

import timing.Transformer;

import keyapi.callback.RenderedValue;

import app.action.BaseModel;

import app.nav.AppFacade;

import app.options.ConfigBuilder;

import phone.ChallengeModel;
import phone.PhoneModel;
import phone.PhoneModelListener;

import resources.StringResources;

import app.logging.StringUtils;

import utils.CommonUtils2;
import utils.ThresholdCounter;

public class LorvaViaChallengeController extends LorvaViaFragmentController implements PhoneModelListener,
        LorvaViaChallengeFragment.Listener, ADsaManager.DsaAuthCallback {

    /**
     * Bundle key for saving and restoring the challenge PasswordData across recreation.
     */
    private static final String CHALLENGE_KEY = "LorvaViaChallengeController.challenge";
    /**
     * Fragment tag used to find the existing challenge fragment again after recreation.
     */
    private static final String CHALLENGE_TAG = "ChallengeTag";

    /**
     * Marks the seamless approval dialog so the dialog callbacks can handle it here; other tags go
     * to the superclass.
     */
    private static final int SEAMLESS_AUTH_DIALOG_TAG = 1;

    public ThresholdCounter namePlateClicks;
    /**
     * Holds a challenge set by onGenerate; getChallengeForAuth reads it only in modes where the
     * challenge is not delivered from the server.
     */
    public final PasswordData challenge;
    public LorvaViaChallengeFragment challengeFragment;
    public ConfigBuilder params;
    public final LorvaViaChallengeMode challengeMode;

    public LorvaViaChallengeController(Bundle savedInstanceState, LorvaViaHostFragment host, int containerId, ConfigBuilder params) {
        super(savedInstanceState, host, containerId);
        // Five quick taps on the name plate open the login options
        namePlateClicks = new ThresholdCounter(5, new Runnable() {
            @Override
            public void run() {
                getHostFragment().startActivity(new Intent(getHostFragment().requireContext(), LoginOptionsActivity.class));
            }
        }, 2000L);
        // params must be set before defineChallengeMode2 runs, because that method reads it.
        this.params = params;
        challengeMode = defineChallengeMode2();
        // A null state means a first start, so the fragment is created and added here; otherwise
        // the FragmentManager has already restored it.
        if (savedInstanceState == null) {
            challenge = new PasswordData();
            challengeFragment = new LorvaViaChallengeFragment();
            Bundle args = LorvaViaChallengeFragment.createArguments(challengeMode, params.isMultipleSecondFactor(), params.isReadOnly());
            challengeFragment.setArguments(args);
            getFragmentManager().beginTransaction().add(containerId, challengeFragment, CHALLENGE_TAG).commit();
            challengeFragment.setListener(this);

            // Modes that have no local challenge to wait for prompt right away; the other modes
            // wait for onGenerate to deliver a challenge before showing the PIN dialog.
            if (challengeMode.challengeDeliveredFromServer() || challengeMode == LorvaViaChallengeMode.CONTACT_US_PIN) {
                if (challengeMode != LorvaViaChallengeMode.PIN_SEAMLESS) {
                    showPinDialog();
                } else {
                    showQuestionDialog(SEAMLESS_AUTH_DIALOG_TAG, StringResources.getString(R.string.LORVAVIA_CHALLENGE_SEAMLESS_APPROVAL_TITLE), StringResources.getString(R.string.LORVAVIA_CHALLENGE_SEAMLESS_APPROVAL_MESSAGE), StringResources.getString(R.string.APPROVE), StringResources.getString(R.string.DENY));
                }
            }
        } else {
            // This controller is a new instance after recreation, so the restored fragment must be
            // given it as its listener again.
            challenge = savedInstanceState.getParcelable(CHALLENGE_KEY);
            challengeFragment = (LorvaViaChallengeFragment) getFragmentManager().findFragmentByTag(CHALLENGE_TAG);
            if (challengeFragment != null) {
                challengeFragment.setListener(this);
            }
        }
    }

    /**
     * Hands the passcode to the dialog manager of the current subscription, which must be a
     * StateBoundSubscription or the cast fails.
     */
    public final void sendPasscode(final String passcode) {
        ((StateBoundSubscription) atws.shared.app.BaseClient.getInstance().getSubscription()).getDialogManager().onPasscodeEntered(passcode);
    }

    /**
     * Checks in priority order: contact-us, then pushless, then a non-empty seamless URL, then a
     * user the model validates; otherwise PIN_AND_CHALLENGE. For example, with an empty seamless
     * URL, challenge "u1", server "s1" and validateUser true, the result is PIN.
     */
    public final LorvaViaChallengeMode defineChallengeMode2() {
        if (params.isContactUs()) {
            return LorvaViaChallengeMode.CONTACT_US_PIN;
        }
        if (params.isPushless()) {
            return LorvaViaChallengeMode.PUSHLESS_CHALLENGE;
        }
        LorvaViaChallengeMode challengeMode = LorvaViaChallengeMode.PIN_AND_CHALLENGE;
        final String seamlessAuthUrl = params.getSeamlessAuthUrl();
        log.info("defineChallengeMode() m_params=" + params + " seamlessAuthUrl=" + seamlessAuthUrl);
        if (StringUtils.isNotEmpty(seamlessAuthUrl)) {
            challengeMode = LorvaViaChallengeMode.PIN_SEAMLESS;
        } else if (!params.isChallengeDisabled() && !params.getChallenge().isEmpty()) {
            // The challenge value from params is used here as the user id for validation.
            String userId = params.getChallenge();
            String server = params.getServer();
            if (StringUtils.isNotEmpty(userId) && StringUtils.isNotEmpty(server)) {
                if (((PhoneModel) getModel()).validateUser(userId, server)) {
                    challengeMode = LorvaViaChallengeMode.PIN;
                }
            }
        }
        log.info("challengeMode=" + challengeMode);
        return challengeMode;
    }


    /**
     * Cancelling the seamless approval dialog closes the screen.
     */
    @Override
    public void onDialogCancelled(final int dialogTag, final DialogInterface dialog) {
        if (dialogTag == SEAMLESS_AUTH_DIALOG_TAG) {
            getHostFragment().requireActivity().finish();
        } else {
            super.onDialogCancelled(dialogTag, dialog);
        }
    }

    @Override
    public void onDialogButtonClicked(final int dialogTag, final DialogInterface dialog, final int whatClicked) {
        if (dialogTag == SEAMLESS_AUTH_DIALOG_TAG) {
            // Approve starts seamless authentication; Deny or any other button closes the screen.
            if (whatClicked == DialogInterface.BUTTON_POSITIVE) {
                startSeamlessAuth();
            } else {
                getHostFragment().requireActivity().finish();
            }
        } else {
            super.onDialogButtonClicked(dialogTag, dialog, whatClicked);
        }

    }

    /**
     * Does nothing outside PIN_SEAMLESS. The listener is attached before the model starts, so
     * onStartSeamlessResult reaches this controller.
     */
    public final void startSeamlessAuth() {
        log.info("LorvaViaChallengeController.startSeamless() challengeMode=" + challengeMode);
        if (challengeMode == LorvaViaChallengeMode.PIN_SEAMLESS) {
            final String seamlessAuthUrl = params.getSeamlessAuthUrl();
            long arrivalTime = params.getSeamlessArrivalTime();
            log.info(" seamlessAuthUrl=" + seamlessAuthUrl + "; seamlessArrivalTime=" + arrivalTime);
            showProgress();
            ensureChallengeListener().startSeamless(seamlessAuthUrl, arrivalTime);
        }
    }

    public final void showPinDialog() {
        // Tag 12 is the value onPasscodeSubmitted checks to recognise this PIN dialog.
        showPasscodeDialog(12, true, R.string.INVALID, R.string.LORVAVIA_CHALLENGE_PIN_TITLE, R.string.SUBMIT, true, null);
    }

    @Override
    public void onPasscodeSubmitted(final int tag, final int dialogId, final String passcode) {
        if (tag == 12) {
            // In contact-us mode the PIN is only passed on and the screen closes; no passcode is
            // generated.
            if (LorvaViaChallengeMode.CONTACT_US_PIN == challengeMode) {
                sendPasscode(passcode);
                getHostFragment().requireActivity().finish();
            } else {

                // A negative dialog id means there is no back stack entry to pop.
                if (dialogId >= 0) {
                    getFragmentManager().popBackStack(dialogId, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                }

                // According to the debug message below, false means a progress fragment already
                // exists, so a repeated fast submit is dropped.
                if (showProgress()) {
                    PhoneModel phone = ensureChallengeListener();
                    String challengeFromMessage = getChallengeForAuth(phone);
                    if (ConfigStorage.instance.isExtendedLog()) {
                        log.info("LorvaViaChallengeController - Generating passcode. challengeMode=" + challengeMode + "; challengeForAuth=" + challengeFromMessage);
                    }
                    // The outcome comes back through onChallengeResult.
                    phone.generatePasscode(passcode, challengeFromMessage);
                } else {
                    log.debug("LorvaViaChallengeController - Passcode generation is dropped, because progressFragment exists. Fast clicks?");
                }
            }
        } else {
            super.onPasscodeSubmitted(tag, dialogId, passcode);
        }
    }

    @Override
    public void onResume2() {
        super.onResume2();
        if (challengeFragment != null) {
            // Refreshed on every resume so the fragment reflects the model's current first-user
            // state.
            boolean isFirstUser = ((PhoneModel) getModel()).isFirstUser();
            challengeFragment.setFirstUser(isFirstUser);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putParcelable(CHALLENGE_KEY, challenge);
    }

    @Override
    public String getControllerTag() {
        return PhoneModel.CONTROLLER_ID;
    }

    @Override
    public BackPressedResult handleBackPressed() {
        LorvaViaFragmentController.BackPressedResult result = super.handleBackPressed();
        // In PIN mode, a back press the superclass did not handle ends authentication and is
        // reported as handled with back.
        if (!result.m_handled && LorvaViaChallengeMode.PIN == challengeMode) {
            AuthLogic.finishAuth(true);
            result = LorvaViaFragmentController.BackPressedResult.HANDLED_AND_BACK;
        }
        return result;
    }

    @Override
    public void onEnableUser() {
        // The typed passcode is cleared before leaving for another screen.
        challengeFragment.resetPasscode();
        LorvaViaEnableUserActivity.launchFromFragment(getHostFragment(), false);
    }

    @Override
    public void onChangePin() {
        challengeFragment.resetPasscode();
        LorvaViaChangePinActivity.start(getHostFragment());
    }

    public void onHelpClicked() {
        if (challengeFragment != null) {
            challengeFragment.resetPasscode();
        }
        Fragment host = getHostFragment();
        host.startActivity(new Intent(host.requireContext(), LorvaViaHelpActivity.class));
    }

    @Override
    public void onReadOnly() {
        // Only PIN mode supports read-only entry: the screen closes, the session is reset and
        // login is shown again.
        if (challengeMode == LorvaViaChallengeMode.PIN) {
            getHostFragment().requireActivity().finish();
            Control.getInstance().getConnection().getSession().reset();
            Client.getInstance2().getAuthController().showLogin();
        } else {
            CommonUtils2.logError("LorvaViaChallengeController.onEnterReadOnlyClicked(), but m_challengeMode is not PIN. Something is wrong, because it should not happened.");
        }
    }

    @Override
    public void onChangeDevice2() {
        // Hands the passcode off to ADsaManager with true and no message, then closes this screen.
        ADsaManager.handlePasscode(true, null, this);
        getHostFragment().requireActivity().finish();
    }

    @Override
    public void submitPasscode(String passcode) {
        Client.getInstance2().getAuthController().submitPasscode(passcode);
    }

    @Override
    public void onChangeDevice() {
        Control.getInstance().changeDevice();
    }

    @Override
    public void onNamePlateClick() {
        // Each tap is recorded; reaching the threshold runs the login options Runnable set up in
        // the constructor.
        namePlateClicks.recordHit();
        log.info("Challenge/namePlate is clicked. count = " + namePlateClicks.getCount());
    }

    @Override
    public void onPositiveClick(int dialogTag) {
        // The positive button acts as a back press; the negative button does nothing.
        getHostFragment().requireActivity().onBackPressed();
    }

    @Override
    public void onNegativeClick(int dialogTag) {
    }

    @Override
    public void registerListener() {
        ((PhoneModel) getModel()).setChallengeListener(this);
    }

    @Override
    public void unregisterListener() {
        ((PhoneModel) getModel()).setChallengeListener(null);
    }

    /**
     * Shows the rendered value. Only NO_TEXT stores the challenge and asks for the PIN, which
     * happens in every server-delivered or contact-us mode because getChallengeResult returns
     * NO_TEXT there.
     */
    @Override
    public void onGenerate(String challenge) {
        RenderedValue result = getChallengeResult(challenge);
        this.challengeFragment.showChallenge(result);
        if (result == LorvaViaPresetText.NO_TEXT) {
            this.challenge.setChallenge(challenge);
            showPinDialog();
        }
    }

    /**
     * Only modes with a locally generated challenge look it up in the model's challenge store.
     */
    public final RenderedValue getChallengeResult(String challenge) {
        if (!challengeMode.challengeDeliveredFromServer() && challengeMode != LorvaViaChallengeMode.CONTACT_US_PIN) {
            PhoneModel phone = (PhoneModel) getModel();
            return phone.getChallengeStore().findRenderedValue(challenge);
        } else {
            return LorvaViaPresetText.NO_TEXT;
        }
    }

    @Override
    public void onChallengeResult(final ChallengeModel.ChallengeResult result) {
        log.info("onChallengeResult challengeMode=" + challengeMode + "; result=" + result);
        // A null result is ignored and the progress stays visible.
        if (result == null) {
            return;
        }
        hideProgress();
        boolean success = result.isSuccess();
        if (challengeMode.doLogin()) {
            if (challengeMode == LorvaViaChallengeMode.PIN_SEAMLESS) {
                if (success) {
                    showError(result.getError());
                } else {
                    finishSeamless(result.getErrorMessage());
                }
            } else {
                Activity activity = getHostFragment().requireActivity();
                // In pushless mode the outcome goes back to the calling activity as an extra under
                // RESULT_OK in both branches, and the activity then finishes.
                if (challengeMode == LorvaViaChallengeMode.PUSHLESS_CHALLENGE) {
                    Intent intent = new Intent();
                    if (success) {
                        intent.putExtra("atws.auth.challenge_error", result.getError().toString());
                    } else {
                        intent.putExtra("atws.auth.challenge_response", result.getResponse().getValue());
                    }
                    activity.setResult(Activity.RESULT_OK, intent);

                } else {
                    if (success) {
                        // ADsaManager gets a null message in one branch and the result's error
                        // message in the other.
                        ADsaManager.handlePasscode(false, null, this);
                    } else {
                        ADsaManager.handlePasscode(false, result.getErrorMessage(), this);
                    }
                }
                // Every doLogin mode except PIN_SEAMLESS closes the screen once the result is
                // handled.
                activity.finish();
            }
        } else {
            if (success) {
                showError(result.getError());
            } else {
                // In modes that do not log in, this branch shows the passcode view again with the
                // error message.
                challengeFragment.showPasscode(result.getErrorMessage());
            }
        }
    }

    @Override
    public void onStartSeamlessResult(final PhoneModel.SeamlessResult seamlessResult) {
        log.info("onStartSeamlessResult result=" + seamlessResult);
        // A null result is ignored and the progress stays visible.
        if (seamlessResult == null) {
            return;
        }
        hideProgress();
        boolean ignoreSeamless = seamlessResult.isIgnored();
        // An ignored seamless request closes the screen; the other branches show the returned
        // challenge or fall back to the PIN dialog.
        if (ignoreSeamless) {
            log.debug("onStartSeamlessResult ignoreSeamless=" + ignoreSeamless + "; closing challenge screen");
            getHostFragment().requireActivity().finish();
        } else if (seamlessResult.isSuccess()) {
            showError(seamlessResult.getChallenge());
        } else {
            showPinDialog();
        }
    }

    @Override
    public void onFinishSeamless(final BaseModel.ActionResult result) {
        log.info("onFinishSeamlessResult result=" + result);
        if (result == null) {
            return;
        }
        hideProgress();
        // A result with content is shown; an empty result closes the screen.
        if (result.hasResult()) {
            showError(result.getResult());
        } else {
            getHostFragment().requireActivity().finish();
        }
    }

    public final void finishSeamless(String passcode) {
        log.info("finishSeamless");
        // The progress shown here is hidden again by the result callbacks when the model reports
        // back.
        showProgress();
        ((PhoneModel) getModel()).submitPasscode(passcode);
    }

    /**
     * Server-delivered modes read the challenge from params (PIN, PUSHLESS_CHALLENGE) or from the
     * model (PIN_SEAMLESS); any other server-delivered mode logs an error and returns null. All
     * other modes use the challenge stored by onGenerate.
     */
    public final String getChallengeForAuth(PhoneModel phone) {
        if (challengeMode.challengeDeliveredFromServer()) {
            switch (challengeMode) {
                case PIN:
                case PUSHLESS_CHALLENGE:
                    return params.getChallenge();
                case PIN_SEAMLESS:
                    return phone.getChallenge();
                default:
                    log.error(getClass().getSimpleName() + "getChallenge() - challengeMode.challengeDeliveredFromServer() is true, but it is " +
                            "unspecified how to get the challenge for current challengeMode = " + challengeMode);
                    return null;
            }
        } else {
            return challenge.getChallenge();
        }
    }

    @Override
    public PhoneModel getChallengeHandler() {
        // Looks up the model registered under this controller's model key.
        return getModelStorage().lookup(getModelKey());
    }

    /**
     * Attaches this controller as the model's challenge listener and registers the model before
     * any request starts, so the callbacks reach this controller.
     */
    public final PhoneModel ensureChallengeListener() {
        PhoneModel phone = applyToModel((PhoneModel) getModel(), new Transformer<PhoneModel, Boolean>() {
            @Override
            public Boolean apply(PhoneModel phone) {
                phone.setChallengeListener(LorvaViaChallengeController.this);
                return Boolean.TRUE;
            }
        });
        registerModel(phone);
        return phone;
    }
}
