/*
 * Shows a dialog that runs fingerprint authentication through FingerprintHelper and reports the
 * outcome to an AuthCallback. onCreateGuarded must run first: it builds the Handler, the helper
 * and the callback, and onResume starts nothing while the Handler is null. onResume then posts a
 * delayed start. authenticate2 checks permission, hardware and enrolment, asking for the
 * permission if needed, and onRequestPermissionsResult re-enters it on a grant. The Cancel button,
 * onPause and the callback share canceledByUser and cancellationSignal, which decide whether a
 * CANCELED error is reported or retried once.
 */
package atws.shared.auth.token;

import resources.StringResources;

import app.resources.LayoutIds;
import app.resources.StringIds;
import app.resources.ViewIds;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.hardware.fingerprint.FingerprintManager;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.os.CancellationSignal;

import atws.shared.util.PermissionsManager;

import control.AppContext;

import javax.crypto.Cipher;

import auth.AuthCallback;
import fallback.FallbackAuth;
import fingerprint.FingerprintHelper;

import utils.CommonUtils2;

public class FingerprintAuthDialogFragment extends TstBaseFragment {
    /**
     * Created in onCreateGuarded; authenticate2 requests the permission instead of starting while
     * this is null.
     */
    public FingerprintHelper fingerprintManager;
    public TextView messageView;
    //inner Callback
    public FingerprintHelper.Callback fingerprintCallback;
    /**
     * Set by the Cancel button just before cancelling; the error callback reads it to report a
     * CANCELED error instead of retrying, then resets it to false.
     */
    public boolean canceledByUser = false;

    public Handler handler;
    /**
     * Replaced by a new signal on every start in authenticate2; a null signal tells
     * cancelAuthentication that authentication was never started.
     */
    public CancellationSignal cancellationSignal;

    /**
     * When set, getAuthCallback returns this instead of the session component's callback.
     */
    public AuthCallback authCallback;

    /**
     * Without the permission or the helper, it only asks for the permission. Missing hardware or
     * no enrolled finger reports a failure that lets login continue and closes the dialog. An
     * exception while starting reports a failure but leaves the dialog open.
     */
    public final void authenticate2() {
        logInfo("FingerprintAuthDialogFragment.authenticate()");
        Context context = getContext();
        if (FallbackAuth.hasFingerprintPermission(context) && fingerprintManager != null) {
            boolean hasNativeHardware = FallbackAuth.hasNativeHardware(context, fingerprintManager);
            boolean hasNativeEnrolledFingerprint = FallbackAuth.hasNativeEnrolledFingerprint(context, fingerprintManager);

            if (hasNativeHardware && hasNativeEnrolledFingerprint) {
                try {
                    // The signal is assigned inside the argument list so that later calls to
                    // cancelAuthentication reach this attempt.
                    fingerprintManager.authenticate(new FingerprintHelper.CryptoObject((Cipher) null),
                            /*flags						*/
                            0,
                            /*cancellationSignal		*/
                            cancellationSignal = new CancellationSignal(),
                            /*callback					*/
                            fingerprintCallback,
                            /*handler					*/
                            null
                    );
                    logMessage("Started", true);
                } catch (Exception ex) {
                    getLogger().logException("Failed!", ex);
                    failWithMessage(StringResources.getString(StringIds.authentication_failed));
                }
            } else {
                CommonUtils2.logError("unable to start authenticate() nativeHardwareDetected=" + hasNativeHardware + "; hasNativeEnrolledFingerprint=" + hasNativeEnrolledFingerprint);
                failWithMessage("unable to start authenticate");
                dismiss();
            }

        } else {
            // The answer arrives in onRequestPermissionsResult, which calls this method again when
            // the permission is granted.
            requestFingerprintPermission();
        }
    }

    /**
     * Used by the delayed task from onResume, so authentication does not start if the fragment
     * paused during the delay.
     */
    public final void authenticateIfResumed() {
        if (isResumed()) {
            authenticate2();
        }
    }

    public final void requestFingerprintPermission() {
        Context context = getContext();
        if (shouldShowRequestPermissionRationale(Manifest.permission.USE_FINGERPRINT)) {
            // Provide an additional rationale to the user. This would happen if the user denied the
            // request previously, but didn't check the "Don't ask again" checkbox.
            Toast.makeText(context, StringResources.getString(StringIds.fingerprint_permission_rationale), Toast.LENGTH_LONG).show();
        }
        // The secondary request code is what onRequestPermissionsResult matches to restart
        // authentication.
        requestPermissions(new String[]{Manifest.permission.USE_FINGERPRINT}, PermissionsManager.requestCodeSecondary);
    }

    public void setAuthCallback(AuthCallback authCallback) {
        this.authCallback = authCallback;
    }

    /**
     * Cancelling the signal makes isCanceled true, which stops the error callback from retrying.
     */
    private void cancelAuthentication() {
        if (cancellationSignal != null) {
            cancellationSignal.cancel();
        } else {
            CommonUtils2.logError("FingerprintAuthDialogFragment.cancel() is called, but m_cancellationSignal is null. Authentication was not started. Logging out.");
            // A failure with continueLogin false tells the callback to stop the login.
            failWithError(StringResources.getString(StringIds.fingerprint_not_started), false);
        }
    }

    public final void showMessage(String msg) {
        if (messageView != null) {
            messageView.setText(msg);
        }
    }

    @Override
    public AuthCallback getAuthCallback() {
        return authCallback == null ? super.getAuthCallback() : authCallback;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // messageView stays null until the dialog is built, so showMessage ignores text set
        // earlier.
        View root = getActivity().getLayoutInflater().inflate(LayoutIds.fingerprint_dialog, null);
        messageView = (TextView) root.findViewById(ViewIds.fingerprint_message);
        Dialog dialog = new AlertDialog.Builder(getActivity())
            .setTitle(StringIds.fingerprint_dialog_title)
            .setNegativeButton(StringIds.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The flag must be set before cancelling so the CANCELED error that may follow
                    // is reported as a user cancel rather than retried.
                    canceledByUser = true;
                    cancelAuthentication();
                }
            })
            .setView(root)
            .create();
        // Back presses and outside taps do not close the dialog; only the Cancel button or the
        // code does.
        setCancelable(false);
        return dialog;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Exceptions from cancelling on the hardware are logged and swallowed, so pausing cannot
        // crash the fragment.
        try {
            cancelAuthentication();
        } catch (Exception e) {
            CommonUtils2.logError("FingerPrintAuthDialog hardware issue in cancel");
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Any other request code is reported as a failure that lets login continue.
        if (requestCode == PermissionsManager.requestCodeSecondary) {
            // Check if the only required permission has been granted
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                authenticate2();
            }
        } else {
            failWithMessage(StringResources.getString(StringIds.permission_request_failed));
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (handler != null) {
            // Waits 200 ms, and authenticateIfResumed checks again that the fragment is still
            // resumed.
            handler.postDelayed(() -> authenticateIfResumed(), 200);
        }
    }

    @Override
    public String getLogTag() {
        return "Fingerprint fragment";
    }

    @Override
    public void onCreateGuarded(Bundle savedInstanceState) {
        CommonUtils2.logDebug("FingerprintAuthDialogFragment.onCreateGuarded()");
        handler = new Handler();
        fingerprintManager = FingerprintHelper.create(getContext());
        fingerprintCallback = new FingerprintHelper.Callback() {
            // retryCount allows one automatic retry per callback instance. failedAttempts counts
            // unrecognised reads while resumed and decides how a lockout is treated.
            public int retryCount = 0;
            public int failedAttempts = 0;

            @Override
            public void onAuthenticationError(int errMsgId, CharSequence errString) {
                boolean isResumed = isResumed();
                //we had an error during authenticate
                CommonUtils2.logWarning(String.format("FingerprintAuthDialogFragment.intCallback.onAuthenticationError: canceledByUser=%s; cancelSignalCanceled=%s; errMsgId=%s; errString=%s; resumed=%s", canceledByUser, cancellationSignal.isCanceled(), errMsgId, errString, isResumed));

                //change message text on error
                if (isResumed) {
                    callSetMessage(FingerprintAuthDialogFragment.this, StringResources.getString(StringIds.fingerprint_auth_error));
                }

                // Any error other than CANCELED is reported, and so is CANCELED after the user
                // pressed Cancel. A CANCELED error without the flag skips this block and goes to
                // the retry check.
                if (FingerprintManager.FINGERPRINT_ERROR_CANCELED != errMsgId || canceledByUser) {
                    canceledByUser = false;
                    boolean continueLogin = true;
                    // a lockout without any failed attempt in this dialog stops the login
                    if (FingerprintManager.FINGERPRINT_ERROR_LOCKOUT == errMsgId && failedAttempts <= 0) {
                        continueLogin = false;
                    }
                    // A null error string falls back to the "not recognized" text.
                    String errMessage = errString != null ? errString.toString() : StringResources.getString(StringIds.fingerprint_not_recognized);
                    notifyAuthFailed(errMsgId, errMessage, continueLogin);

                    if (isResumed) {
                        if (!continueLogin) {
                            Toast.makeText(getContext(), errMessage, Toast.LENGTH_SHORT).show();
                        }
                        // The callback is always notified, but the dialog closes only while
                        // resumed.
                        FingerprintAuthDialogFragment.this.dismiss();
                    }
                    String msg = String.format("onAuthenticationError msgId=%s , msg=%s, %s", errMsgId, errMessage,
                            continueLogin ? "Continue login(e.g. with PST)." : "Stop login.");
                    logMessage(msg, true);
                }

                // After a user cancel the flag was reset above, but the signal's isCanceled is
                // true, so no retry is made. Only a cancel that neither the user nor this fragment
                // issued gets through.
                if (FingerprintManager.FINGERPRINT_ERROR_CANCELED == errMsgId && !canceledByUser &&
                        cancellationSignal != null && !cancellationSignal.isCanceled()) {
                    // not cancelled by the user or by us: retry once after a short delay
                    if (retryCount == 0) {
                        retryCount++;
                        logInfo("FINGERPRINT_ERROR_CANCELED, wait a bit and retry...");
                        // The retry runs 500 ms later, and retryCount stays at 1, so a second such
                        // error is not retried.
                        handler.postDelayed(this::retryAuthentication, 500);
                    }
                }
            }

            @Override
            public void onAuthenticationSucceeded(FingerprintHelper.AuthResult result) {
                logInfo("FingerprintAuthDialogFragment.intCallback.onAuthenticationSucceeded()");
                // A success that arrives while the fragment is not resumed is dropped: no callback
                // is made and the dialog is not closed.
                if (isResumed()) {
                    AuthCallback callback = getAuthCallback();
                    if (callback != null) {
                        // The app-wide flag is set before the callback runs, so the callback
                        // already sees it.
                        AppContext.getInstance().setFingerprintAuthenticated(true);
                        callback.onFingerprintSucceeded(getUid());
                    } else {
                        CommonUtils2.logError("FingerprintAuthDialogFragment.onAuthenticationSucceeded ignored since callback is missing");
                    }

                    logMessage("Succeed", true);
                    dismiss();
                }
            }

            @Override
            public void onAuthenticationFailed() { //fingerprint read not recognized
                logInfo("FingerprintAuthDialogFragment.intCallback.onAuthenticationFailed()");
                if (isResumed()) {
                    // Counted only while resumed; the lockout rule above depends on this count.
                    failedAttempts++;
                    Toast.makeText(getContext(), StringResources.getString(StringIds.fingerprint_not_recognized), Toast.LENGTH_SHORT).show();
                    logMessage("onAuthenticationFailed", true);
                }
            }

            @Override
            public void onAuthenticationHelp(int helpMsgId, CharSequence helpString) {
                logInfo("FingerprintAuthDialogFragment.intCallback.onAuthenticationHelp() helpString=" + helpString);
                if (isResumed()) {
                    // A null help string clears the message instead of showing "null".
                    String helpTip = "";
                    if (helpString != null) {
                        helpTip = helpString.toString();
                    }
                    callSetMessage(FingerprintAuthDialogFragment.this, helpTip);
                    logMessage("Help: " + helpString, true);
                }
            }

            // Goes through authenticate2 again, which creates a fresh cancellation signal for the
            // new attempt.
            public final void retryAuthentication() {
                logInfo("start authenticate() again after delay");
                if (isResumed()) {
                    callAuthenticate(FingerprintAuthDialogFragment.this);
                }
            }
        };
    }

    /**
     * Static forwarders to the fragment's private or instance members, taking the fragment as an
     * explicit argument.
     */
    public static void callAuthenticate(FingerprintAuthDialogFragment f) {
        f.authenticate2();
    }

    public static void callSetMessage(FingerprintAuthDialogFragment f, String msg) {
        f.showMessage(msg);
    }

    public static void callCancel(FingerprintAuthDialogFragment f) {
        f.cancelAuthentication();
    }

    public static boolean isCanceledByUser(FingerprintAuthDialogFragment f) {
        return f.canceledByUser;
    }

    public static Handler getHandler(FingerprintAuthDialogFragment f) {
        return f.handler;
    }

    public static CancellationSignal getCancellationSignal(FingerprintAuthDialogFragment f) {
        return f.cancellationSignal;
    }

    public static void setCanceledByUser(FingerprintAuthDialogFragment f, boolean val) {
        f.canceledByUser = val;
    }
}
