/*
 * Confirms the user through the device's own lock screen credential instead of a fingerprint. The
 * confirm screen is launched only when the fragment is first created, and its result comes back in
 * onActivityResultGuarded3. Success calls onPinSucceeded on the session component's callback. Any
 * other outcome is reported as a failure that lets login continue. The dialog closes either way.
 */
package atws.shared.auth.token;

import resources.StringResources;

import app.resources.StringIds;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import atws.shared.util.ActivityRequestCodes;

import auth.AuthCallback;

import utils.CommonUtils2;

public class PinAuthDialogFragment extends TstBaseFragment {

    private void startKeyguardConfirm() {
        KeyguardManager km = (KeyguardManager) getActivity().getSystemService(Activity.KEYGUARD_SERVICE);
        // Without a secure lock screen there is nothing to confirm, so it reports a failure and
        // closes the dialog.
        if (km.isKeyguardSecure()) {
            Intent i = km.createConfirmDeviceCredentialIntent(
                    StringResources.getString(StringIds.confirm_credential_title),
                    StringResources.getStringWithArg(StringIds.confirm_credential_description, "${mobileTws}"));
            startActivityForResult(i, ActivityRequestCodes.confirmDeviceCredential);
            logInfo("Started");
        } else {
            failWithMessage(StringResources.getString(StringIds.keyguard_not_secure));
            logInfo("Failed: Keyguard is not secure");
            dismiss();
        }
    }

    public final void notifyAuthSucceeded() {
        // Reads the callback straight from the session component. A missing callback is only
        // logged.
        AuthCallback callback = TstBaseFragment.getSessionComponent().getCallback();
        if (callback != null) {
            callback.onPinSucceeded(getUid());
        } else {
            CommonUtils2.logError("PinAuthDialogFragment.authSucceedWithPin ignored since callback is missing");
        }
    }

    @Override
    public String getLogTag() {
        return "Pin fragment";
    }

    @Override
    public View onCreateViewGuarded2(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A saved state means the fragment was recreated and the confirm screen already started,
        // so it is not launched a second time.
        if (savedInstanceState == null) {
            startKeyguardConfirm();
        }
        setCancelable(false);
        // No view of its own is inflated.
        return null;
    }

    @Override
    public void onActivityResultGuarded3(int requestCode, int resultCode, Intent data) {
        // A different request code or a result other than RESULT_OK counts as a failure.
        if (requestCode == ActivityRequestCodes.confirmDeviceCredential && resultCode == Activity.RESULT_OK) {
            logInfo("Succeed");
            notifyAuthSucceeded();
        } else {
            logInfo("Failed");
            failWithMessage(StringResources.getString(StringIds.authentication_failed));
        }
        PinAuthDialogFragment.this.dismiss();
    }
}
