package account;

/**
 * An account id and the group or model that it is allocated through, if any.
 */
public class AccountInfo {
    private final String accountId;
    private final String groupId;

    public AccountInfo(String accountId, String groupId) {
        this.accountId = accountId;
        this.groupId = groupId;
    }

    public String accountId() {
        return accountId;
    }

    public String groupId() {
        return groupId;
    }
}
