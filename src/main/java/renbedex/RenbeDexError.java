package renbedex;

import AlvoVik.KeyCallbackError;

import atws.app.R;

import keyapi.callback.KeyErrorInfo;

import resources.StringResources;

/**
 * Why a check capture ended without an image (the name of the capture's failure reason, for
 * example "LICENSE"), shown like the authenticator's errors: it ends the capture.
 */
public class RenbeDexError extends KeyErrorInfo {

    /**
     * The reason given when the capture licence key can't be read or has expired.
     */
    public static final String REASON_LICENSE = "LICENSE";

    private final String reason;

    public RenbeDexError(String reason) {
        super(KeyCallbackError.ERROR);
        this.reason = reason;
    }

    public String getReason() {
        return reason;
    }

    /**
     * The capture key has to be renewed before another capture can run.
     */
    public boolean isKeyExpired() {
        return REASON_LICENSE.equals(reason);
    }

    @Override
    public String computeLabel(KeyCallbackError error) {
        return StringResources.getString(R.string.ERROR);
    }

    @Override
    public String computeMessage(KeyCallbackError error) {
        return error.getDescription();
    }

    @Override
    public boolean computeFinal(KeyCallbackError error) {
        return true;
    }

    @Override
    public String getMessage() {
        return reason != null ? super.getMessage() + " (" + reason + ")" : super.getMessage();
    }

    @Override
    public String toString() {
        return "RenbeDexError[" + reason + "]";
    }
}
