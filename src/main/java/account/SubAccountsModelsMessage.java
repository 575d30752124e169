package account;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

/**
 * Requests for the models and sub-accounts of an account (message type AL): REQUEST_TYPE M asks for
 * models (all of them without PARENT_ID), S for sub-accounts. The answers come as account-list
 * messages of type M and S with the PARENT_ID asked for.
 */
public final class SubAccountsModelsMessage {

    public static final String MESSAGE_TYPE = "AL";
    public static final String MODELS = "M";
    public static final String SUB_ACCOUNTS = "S";

    private SubAccountsModelsMessage() {
    }

    public static FixMessage globalModelsRequest() {
        return request(MODELS, null);
    }

    public static FixMessage subModelsRequest(String accountId) {
        return request(MODELS, accountId);
    }

    public static FixMessage subAccountsRequest(String accountId) {
        return request(SUB_ACCOUNTS, accountId);
    }

    private static FixMessage request(String type, String parentId) {
        FixMessage message = new FixMessage(MESSAGE_TYPE);
        message.addNewId();
        message.addField(AlertFieldIds.REQUEST_TYPE.create(type));
        if (parentId != null) {
            message.addField(AlertFieldIds.PARENT_ID.create(parentId));
        }
        return message;
    }

    public static boolean isModelUpdate(String type) {
        return MODELS.equals(type);
    }

    public static boolean isSubAccountUpdate(String type) {
        return SUB_ACCOUNTS.equals(type);
    }
}
