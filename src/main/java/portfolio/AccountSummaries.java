package portfolio;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * The summary values of a contract's position in each account, by account id.
 */
public class AccountSummaries {
    private final Map<String, AccountSummaryData> byAccount;

    public AccountSummaries(Map<String, AccountSummaryData> byAccount) {
        this.byAccount = Collections.unmodifiableMap(new HashMap<>(byAccount));
    }

    public AccountSummaryData getAccountSummary(String accountId) {
        return byAccount.get(accountId);
    }
}
