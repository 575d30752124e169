/*
 * Base of the TST dialog fragments. It finds the AuthCallback through BaseClient's
 * TstAccessController, logs through a logger prefixed with the subclass's tag, reports failures to
 * the callback, and reads the user id from the "atws.uid" argument.
 */
package atws.shared.auth.token;

import atws.shared.activity.launcher.BaseDialogFragment;
import atws.shared.app.BaseClient;

import auth.AuthCallback;

import app.tst.access.TstAccessController;

import utils.CommonUtils2;
import utils.PrefixedLogger2;

/**
 * Base of the TST authentication dialog fragments.
 */
public abstract class TstBaseFragment extends BaseDialogFragment {

    @Override
    public abstract String getLogTag();

    public static TstAccessController getSessionComponent() {
        return BaseClient.getInstance().getTstAccessController();
    }

    public AuthCallback getAuthCallback() {
        return getSessionComponent().getCallback();
    }

    /**
     * The initializer calls the abstract getLogTag during construction, before subclass fields
     * exist, so implementations must return a value that does not depend on their own fields, as
     * the constant strings here do.
     */
    public PrefixedLogger2 logger = new PrefixedLogger2("TST:  " + getLogTag() + ": ");

    public PrefixedLogger2 getLogger() {
        return logger;
    }

    public void logMessage(String str, boolean su) {
        logger.logMessage(str, su);
    }

    @Override
    public void dismiss() {
        logInfo("dismiss on " + this);
        super.dismiss();
    }

    public void logInfo(String st) {
        logMessage(st, true);
    }

    @Override
    public void onResume() {
        logInfo("onResume on " + this);
        super.onResume();
    }

    public void notifyAuthFailed(int errorCode, String errMessage, boolean continueLogin) {
        long uid = getUid();
        AuthCallback callBack = getAuthCallback();
        if (callBack != null) {
            callBack.onAuthFailed(errorCode, errMessage, uid, continueLogin);
        } else {
            CommonUtils2.logError("TstBaseFragment.authFailed ignored since callback is missing");
        }
    }

    public void failWithMessage(String errMessage) {
        failWithError(errMessage, true);
    }

    /**
     * Integer.MAX_VALUE is the error code for failures raised by these fragments, as opposed to
     * fingerprint error ids.
     */
    public void failWithError(String errMessage, boolean continueLogin) {
        notifyAuthFailed(Integer.MAX_VALUE, errMessage, continueLogin);
    }

    public long getUid() {
        // A missing key yields 0, the Bundle default for getLong.
        return getArguments().getLong("atws.uid");
    }
}
