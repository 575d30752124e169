package account;

import app.fix.FixMessage;
import app.xml.tags.AlertFieldIds;

/**
 * The request for the allocation groups and profiles of the user (message type AL, REQUEST_TYPE G).
 * Their list arrives as an account-list message of type G (groups) or P (profiles).
 */
public class GroupsProfilesMessage extends FixMessage {

    public static final String GROUPS = "G";
    public static final String PROFILES = "P";

    public GroupsProfilesMessage() {
        super(SubAccountsModelsMessage.MESSAGE_TYPE);
        addNewId();
        addField(AlertFieldIds.REQUEST_TYPE.create(GROUPS));
    }

    public static boolean isGroupsProfilesUpdate(String type) {
        return GROUPS.equals(type) || PROFILES.equals(type);
    }
}
