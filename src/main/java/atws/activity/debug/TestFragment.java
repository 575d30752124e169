/*
 * Exercises several authentication paths from one screen. Two buttons open PIN and fingerprint
 * dialogs through AuthDialogHelper, and the results come back through the AuthCallback methods as
 * toasts. authType records which dialog is open and is saved to the bundle, so that dialog is
 * shown again after recreation. A third button runs an androidx BiometricPrompt, which
 * initBiometricPrompt builds only when strong biometrics are available. A PasskeyDebugLogic is
 * attached to the view and disposed when the root view is cleared.
 */
package atws.activity.debug;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import androidx.biometric.BiometricManager;
import androidx.biometric.BiometricPrompt;
import androidx.core.content.ContextCompat;

import atws.activity.base.BaseFragment;
import atws.app.R;
import atws.shared.activity.base.BaseSubscription;
import atws.shared.util.ActivityRequestCodes;

import java.util.concurrent.Executor;

import app.tst.access.AuthDialogHelper;

import auth.AuthCallback;

import utils.CommonUtils2;

public class TestFragment extends BaseFragment implements AuthCallback {

    public AuthDialogHelper authManager;
    /**
     * 0 when no dialog is pending, 1 for the PIN dialog and 2 for the fingerprint dialog. Every
     * result callback resets it to 0.
     */
    public int authType;
    /**
     * Stays null unless canAuthenticate reported success, which is why the biometric button checks
     * it before use.
     */
    public BiometricPrompt biometricPrompt;
    public PasskeyDebugLogic fingerprintHelper;
    public Executor executor;
    public BiometricPrompt.PromptInfo promptInfo;

    @Override
    public void onCreateGuarded2(Bundle savedInstanceState) {
    }

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.test, container, false);

        // The fragment itself is passed as the AuthCallback that receives the dialog results.
        authManager = new AuthDialogHelper(getActivity().getSupportFragmentManager(), this);
        BiometricManager bm = BiometricManager.from(v.getContext());
        // Only strong biometrics are checked, matching what the prompt built in initBiometricPrompt
        // accepts.
        int res = bm.canAuthenticate(BiometricManager.Authenticators.BIOMETRIC_STRONG);
        // Result codes other than these four leave the prompt unset and log nothing.
        switch (res) {
            case BiometricManager.BIOMETRIC_SUCCESS:
                initBiometricPrompt();
                CommonUtils2.logWarning("App can authenticate using biometrics.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NO_HARDWARE:
                CommonUtils2.logWarning("No biometric features available on this device.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_HW_UNAVAILABLE:
                CommonUtils2.logWarning("Biometric features are currently unavailable.");
                break;
            case BiometricManager.BIOMETRIC_ERROR_NONE_ENROLLED:
                // Prompts the user to create credentials that your app accepts.
                Intent enrollIntent = new Intent(Settings.ACTION_BIOMETRIC_ENROLL);
                // Enrollment allows either strong biometrics or the device credential, a wider set
                // than the canAuthenticate check above.
                enrollIntent.putExtra(Settings.EXTRA_BIOMETRIC_AUTHENTICATORS_ALLOWED,
                        BiometricManager.Authenticators.BIOMETRIC_STRONG | BiometricManager.Authenticators.DEVICE_CREDENTIAL);
                // Started for a result under the BIOMETRIC_ENROLL request code.
                // initBiometricPrompt is not called on this path, so the biometric button does
                // nothing for this view.
                startActivityForResult(enrollIntent, ActivityRequestCodes.BIOMETRIC_ENROLL);
                break;
        }

        v.findViewById(R.id.auth).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authManager.showPinDialog();
                // authType is set after the dialog is shown, so saveState records it while the
                // dialog is open.
                authType = 1;
            }
        });
        v.findViewById(R.id.auth2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                authManager.showFingerprintDialog();
                authType = 2;
            }
        });

        v.findViewById(R.id.authBiometric).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (biometricPrompt != null) {
                    biometricPrompt.authenticate(promptInfo);
                }
            }
        });

        fingerprintHelper = new PasskeyDebugLogic(v, this);

        // Restores the dialog that was open before recreation: 1 reopens the PIN dialog and 2 the
        // fingerprint dialog. A 0 or a missing key, which getInt returns as 0, reopens nothing.
        if (savedInstanceState != null) {
            int prevType = savedInstanceState.getInt("auth_type");
            if (prevType == 1) authManager.showPinDialog();
            else if (prevType == 2) authManager.showFingerprintDialog();
            authType = prevType;
        }

        return v;
    }

    @Override
    public void onPinSucceeded(long l) {
        Toast.makeText(getActivity(), "Pin auth succeed", Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public void onFingerprintSucceeded(long l) {
        Toast.makeText(getActivity(), "Fingerprint auth succeed", Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public void onAuthError(String s, long l, boolean b) {
        Toast.makeText(getActivity(), s, Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public long getUid() {
        // A fixed uid of 0. The uid values passed to the callbacks are not used.
        return 0;
    }

    @Override
    public void onLoadError(int errorMessageId, String errorMessage, long uid, boolean silentError) {
        Toast.makeText(getActivity(), errorMessage, Toast.LENGTH_LONG).show();
        authType = 0;
    }

    @Override
    public void onTstTokenLoaded(long uid) {
        // A loaded token counts as a successful fingerprint login and ends in the same toast and
        // reset.
        onFingerprintSucceeded(uid);
    }

    @Override
    public void onTstPinTokenLoaded(long uid) {
        // A loaded PIN token ends in the PIN success toast and reset.
        onPinSucceeded(uid);
    }

    public long getAuthTimeout() {
        return 0;
    }


    @Override
    public void clearRootView() {
        super.clearRootView();
        if (fingerprintHelper != null) {
            fingerprintHelper.dispose();
        }
    }

    @Override
    public void saveState(Bundle bundle) {
        super.saveState(bundle);

        bundle.putInt("auth_type", authType);
    }


    /**
     * The main-thread executor delivers the prompt callbacks on the UI thread, where the toasts
     * are shown. Only biometric authentication is used, so the prompt carries a Cancel button as
     * its negative action.
     */
    public final void initBiometricPrompt() {
        executor = ContextCompat.getMainExecutor(getContext());
        biometricPrompt = new BiometricPrompt(TestFragment.this,
                executor, new BiometricPrompt.AuthenticationCallback() {
            @Override
            public void onAuthenticationError(int errorCode,
                                              CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                Toast.makeText(getContext(),
                        "Authentication error: " + errString, Toast.LENGTH_SHORT)
                        .show();
            }

            @Override
            public void onAuthenticationSucceeded(
                    BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                Toast.makeText(getContext(),
                        "Authentication succeeded!", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                Toast.makeText(getContext(), "Authentication failed",
                        Toast.LENGTH_SHORT)
                        .show();
            }
        });
        promptInfo = new BiometricPrompt.PromptInfo.Builder()
                .setTitle("Biometric login for my app")
                .setSubtitle("Log in using your biometric credential")
                .setNegativeButtonText("Cancel")
                .build();
    }

    @Override
    public String toString() {
        return "Authentication";
    }

    @Override
    public BaseSubscription createSubscription(BaseSubscription.SubscriptionKey key, Object... optionalData) {
        // No data subscription is needed. Everything happens through the dialogs and the biometric
        // prompt.
        return BaseSubscription.NO_SUBSCRIPTION;
    }

    @Override
    public String getSubscriptionName() {
        return "TestFragment";
    }
}
