package atws.lorvavia;

import AlvoVik.KeyCallbackError;

import atws.app.R;

import keyapi.KeyError;

import resources.StringResources;

/**
 * The app's wording of a key-service error. Errors about the device key or its identity end the
 * flow; the others let the user try again.
 */
public class LorvaViaCallbackErrorInfo extends KeyError {
    public LorvaViaCallbackErrorInfo(KeyCallbackError error) {
        super(error);
    }

    @Override
    public String computeLabel(KeyCallbackError error) {
        return StringResources.getString(R.string.ERROR);
    }

    @Override
    public String computeMessage(KeyCallbackError error) {
        switch (error) {
            case NO_NETWORK_CONNECTIVITY:
            case SE_WEB_SERVER_ERROR:
            case INVALID_RESPONSE:
                return StringResources.getString(R.string.ERROR_COMMUNICATING_WITH_SERVER);
            default:
                return error.getDescription();
        }
    }

    @Override
    public boolean computeFinal(KeyCallbackError error) {
        switch (error) {
            case DEVICE_LOCKED:
            case NOT_ACTIVATED:
            case UUID_CHANGED:
            case KEY_STORE_ERROR:
            case NO_SERVER_ADDRESS:
            case SESSION_EXPIRED:
                return true;
            default:
                return false;
        }
    }
}
