package phone;

import AlvoVik.KeyCallbackError;

import app.action.BaseModel;

import core.ObservableString;

import keyapi.callback.KeyErrorInfo;

/**
 * The answer to a login challenge made on this device.
 */
public final class ChallengeModel {
    private ChallengeModel() {
    }

    /**
     * The response to a challenge, or the error that kept it from being made. The challenge screen
     * reads isSuccess() as "the response failed" (it then shows getError()) and takes the response
     * from getErrorMessage() or getResponse(); the methods answer in that sense.
     */
    public static class ChallengeResult extends BaseModel.ActionResult {
        private final ObservableString response = new ObservableString();

        public ChallengeResult(String response) {
            this.response.set(response);
        }

        public ChallengeResult(KeyCallbackError error) {
            super(error);
        }

        public boolean isSuccess() {
            return hasResult();
        }

        public KeyErrorInfo getError() {
            return getResult();
        }

        public String getErrorMessage() {
            return response.get();
        }

        public ObservableString getResponse() {
            return response;
        }
    }
}
