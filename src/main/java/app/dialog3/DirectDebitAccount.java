package app.dialog3;

import app.nav.AppFacade;

import atws.shared.persistent.PersistentStorage;

/**
 * The app-wide store of the options chosen in button message dialogs whose choice is not kept in
 * the user's settings: each choice is a message of the shared storage, keyed by the message id.
 */
public class DirectDebitAccount {

    private static final DirectDebitAccount INSTANCE = new DirectDebitAccount();
    private static final String KEY_PREFIX = "MESSAGE_SELECTION_";

    public static DirectDebitAccount instance() {
        return INSTANCE;
    }

    /**
     * The option stored for the message, null when none is stored or there is no storage.
     */
    public String getMessageSelection(String msgId) {
        PersistentStorage storage = AppFacade.getPersistentStore();
        return storage != null ? storage.getMessage(KEY_PREFIX + msgId) : null;
    }

    /**
     * Stores (and saves) the option chosen for the message.
     */
    public void saveMessageSelection(String msgId, String selectedKey) {
        PersistentStorage storage = AppFacade.getPersistentStore();
        if (storage != null) {
            storage.putMessage(KEY_PREFIX + msgId, selectedKey);
        }
    }
}
