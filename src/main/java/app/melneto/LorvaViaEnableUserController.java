/*
 * Drives a user activation screen that takes a session id and a PIN and hands them to the
 * SessionActivation model. Starter arguments may carry the session id, either directly or from a
 * URI's QR_CODE_SID query parameter, and its presence decides whether the fragment asks for one.
 * bindView and detachView set and clear the model's activation listener, so onActivated reaches
 * this controller only while a view is bound. A QR scan started with request code 0 fills the code
 * field. Success clears the pending-activation flag and shows dialog 4, whose positive button goes
 * back.
 */
package app.melneto;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import app.action.BaseModel;
import atws.activity.barcodedetection.BarcodeScanningActivity;
import atws.activity.lorvavia.LorvaViaHostFragment;
import atws.activity.lorvavia.enableuser.LorvaViaEnableUserActivationFragment;
import atws.app.R;
import atws.lorvavia.LorvaViaPresetText;
import atws.shared.persistent.ConfigStorage;
import app.lorvavia2.LorvaViaFragmentSetup;
import l10n.L10nStrings;
import app.session.SessionActivation;
import keyapi.callback.RenderedValue;
import core.ObservableString;
import utils.CommonUtils2;

public class LorvaViaEnableUserController extends LorvaViaFragmentSetup implements SessionActivation.ActivationListener, LorvaViaEnableUserActivationFragment.ActivationListener {
    /**
     * Key for the session id in the starter args; when present, createFragment picks
     * ActivationMode.NONE and submitCredentials uses the stored id instead of the typed one.
     */
    public static final String SESSION_ID = "atws.activity.lorvavia.enableuser.sessionid.SESSION_ID";
    /**
     * Set by onActivityResult4 when the scanner returns result code 1; onResume4 shows the camera
     * error once and resets it.
     */
    public boolean cameraFailed = false;

    public LorvaViaEnableUserController(Bundle args, LorvaViaHostFragment lorvaViaHostFragment, int id, Bundle extras) {
        super(args, lorvaViaHostFragment, id, extras);
    }

    /**
     * A null id yields an empty bundle, which later makes createFragment choose SESSION_ID mode so
     * the user must type the id.
     */
    public static Bundle createStarterArgs(String sessionId) {
        Bundle bundle = new Bundle();
        if (sessionId != null) {
            bundle.putString(SESSION_ID, sessionId);
        } else {
            CommonUtils2.logDebug("LorvaViaSIdEnableUserController - creating starter arg Bundle without Session ID.");
        }
        return bundle;
    }

    /**
     * Returns null, not an empty bundle, when the URI is null or lacks QR_CODE_SID, so callers
     * must handle null; for a URI ending in ?QR_CODE_SID=abc the bundle holds "abc" under
     * SESSION_ID.
     */
    public static Bundle createStarterArgsFromUri(Uri uri) {
        String missingIdMessage = "LorvaViaSIdEnableUserController - creating starter arg Bundle from URI, but Session ID is missing. uri = ";
        if (uri != null) {
            String queryParameter = uri.getQueryParameter("QR_CODE_SID");
            if (queryParameter != null) {
                return createStarterArgs(queryParameter);
            }
            StringBuilder sb = new StringBuilder();
            sb.append(missingIdMessage);
            sb.append(uri);
            CommonUtils2.logWarning(sb.toString());
        } else {
            CommonUtils2.logWarning("LorvaViaSIdEnableUserController - creating starter arg Bundle from URI, but URI is null.");
        }
        return null;
    }

    /**
     * Registering as the fragment's listener is what routes onReaderRequested and
     * submitCredentials from the fragment to this controller.
     */
    public void attachToFragment(LorvaViaEnableUserActivationFragment lorvaViaEnableUserActivationFragment, Bundle bundle) {
        lorvaViaEnableUserActivationFragment.setListener(this);
    }

    @Override
    public LorvaViaEnableUserActivationFragment createFragment() {
        LorvaViaEnableUserActivationFragment lorvaViaEnableUserActivationFragment = new LorvaViaEnableUserActivationFragment();
        boolean showPinGuidelines = true;
        // A session id handed in with the starter args needs no manual entry
        LorvaViaEnableUserActivationFragment.ActivationMode activationMode = getStarterArgs().containsKey(SESSION_ID) ? LorvaViaEnableUserActivationFragment.ActivationMode.NONE : LorvaViaEnableUserActivationFragment.ActivationMode.SESSION_ID;
        boolean enhancedPin = ((SessionActivation) getModel()).isEnhancedPinRequired();
        // The PIN guidelines text is passed only when the model requires an enhanced PIN;
        // otherwise the guideline resource argument is 0.
        if (!enhancedPin) {
            showPinGuidelines = false;
        }
        lorvaViaEnableUserActivationFragment.setArguments(LorvaViaEnableUserActivationFragment.createArgumentsWithEnhancedPin(0, activationMode, enhancedPin, R.string.ACTIVATE, showPinGuidelines ? R.string.LORVAVIA_PIN_GUIDELINES_CONTENT_ : 0, 0));
        return lorvaViaEnableUserActivationFragment;
    }

    @Override
    public SessionActivation createModel() {
        // Fetches the model from the model storage under this controller's key instead of
        // constructing one.
        return getModelStorage().obtain(getModelKey());
    }

    @Override
    public void onPositiveClick(int dialogId) {
        // Dialog 4 is the success dialog from onActivationSuccess; confirming it leaves the screen
        // through the activity's back handling, and other dialogs fall through to the superclass.
        if (dialogId == 4) {
            getHost().requireActivity().onBackPressed();
        } else {
            super.onPositiveClick(dialogId);
        }
    }

    @Override
    public void onActivityResult4(int requestCode, int resultCode, Intent data) {
        super.onActivityResult4(requestCode, resultCode, data);
        // Request code 0 is the one onReaderRequested starts the scanner with; -1 is RESULT_OK, 0
        // is RESULT_CANCELED and 1 (RESULT_FIRST_USER) is handled as a camera failure.
        if (requestCode == 0) {
            // The scanned text is parsed as a URI and only its QR_CODE_SID parameter goes into the
            // activation code field, the same parameter createStarterArgsFromUri reads.
            if (resultCode == -1) {
                ((LorvaViaEnableUserActivationFragment) getContentFragment()).setActivationCodeText(Uri.parse(BarcodeScanningActivity.readBarcodeText(data)).getQueryParameter("QR_CODE_SID"));
            } else if (resultCode == 0) {
                logger.log("startActivityForResult REQUEST_QR_SCANNING returned with RESULT_CANCELED", true);
            } else if (resultCode != 1) {
                StringBuilder sb = new StringBuilder();
                sb.append("Unknown ResultCode = ");
                sb.append(resultCode);
                sb.append(" arrived for RequestCode = REQUEST_QR_SCANNING(0).");
                logger.error(sb.toString());
            } else {
                this.cameraFailed = true;
            }
        }
    }

    @Override
    public void onResume4() {
        super.onResume4();
        // The error shown for a camera failure is raised on resume and the flag is cleared right
        // after, so it appears once per failure.
        if (this.cameraFailed) {
            showErrorMessage(L10nStrings.get(R.string.LORVAVIA_ENABLEUSER_SESSIONID_CAMERAFAILURE));
            this.cameraFailed = false;
        }
    }

    @Override
    public void bindView() {
        ((SessionActivation) getModel()).setActivationListener(this);
    }

    @Override
    public void detachView() {
        ((SessionActivation) getModel()).setActivationListener(null);
    }

    @Override
    public void onActivated(BaseModel.ActionResult actionResult) {
        // A non-null result whose hasResult is true carries a failure and goes to onActionFailed;
        // one without a result counts as success.
        if (actionResult != null) {
            hideProgress();
            if (actionResult.hasResult()) {
                onActionFailed(actionResult.getResult());
            } else {
                onActivationSuccess();
            }
        }
    }

    public final void onActivationSuccess() {
        // Clears the pending-activation flag before the success dialog, whose format arguments are
        // the "${companyNameShort}" and "${keyApp}" placeholders.
        ConfigStorage.INSTANCE.setActivationPending(false);
        showMessageDialog(4, L10nStrings.format(R.string.LORVAVIA_ACTIVATED, "${companyNameShort}", "${keyApp}"));
    }

    @Override
    public String getPageTitle() {
        return SessionActivation.PAGE_TITLE;
    }

    @Override
    public void onFragmentCreated(Fragment fragment, Bundle bundle) {
        attachToFragment((LorvaViaEnableUserActivationFragment) fragment, bundle);
    }

    @Override
    public void onReaderRequested() {
        // Request code 0 ties the scanner's result back to the branch in onActivityResult4.
        BarcodeScanningActivity.startScanner(getHost(), 0);
    }

    @Override
    public void submitCredentials(String sessionId, String pin) {
        String activationId;
        RenderedValue sessionIdError;
        // A session id from the starter args is taken as-is and counts as error-free (NO_TEXT), so
        // the typed sessionId is ignored; without one, the typed id is validated. The PIN is
        // validated in both cases.
        String string = getStarterArgs().getString(SESSION_ID);
        if (string != null) {
            sessionIdError = LorvaViaPresetText.NO_TEXT;
            activationId = string;
        } else {
            SessionActivation sessionActivation = (SessionActivation) getModel();
            sessionIdError = sessionActivation.getValidator().validateSessionId(sessionId);
            activationId = sessionId;
        }
        RenderedValue pinError = ((SessionActivation) getModel()).getValidator().validatePin(pin);
        // Errors are compared by identity with NO_TEXT; if either field fails, both are pushed to
        // the fragment, so the passing field receives NO_TEXT. Otherwise activate runs with the
        // PIN wrapped in ObservableString, and progress shows only when it starts; onActivated
        // hides it.
        if (sessionIdError != LorvaViaPresetText.NO_TEXT || pinError != LorvaViaPresetText.NO_TEXT) {
            ((LorvaViaEnableUserActivationFragment) getContentFragment()).setActivationCodeError(sessionIdError);
            ((LorvaViaEnableUserActivationFragment) getContentFragment()).setPinError(pinError);
        } else if (((SessionActivation) getModel()).activate(new ObservableString(pin), activationId)) {
            showProgress();
        } else {
            logger.error("LorvaViaSIdEnableUserModel.activate(...) is not stared, so another Action is running in the Model, but Model is brand new. Something is not ok.");
        }
    }
}
