/*
 * Builds an "AP"-typed FIX message that carries a contract id and an account id, using the CONID
 * and ACCOUNT field descriptors.
 */
package orders;

import account.Account;
import app.xml.tags.AlertFieldIds;
import app.fix.FixMessage;

public class AccountPositionRequest extends FixMessage {
    public AccountPositionRequest() {
        super("AP");
    }

    public static AccountPositionRequest create(String str, Account account) {
        AccountPositionRequest accountPositionRequest = new AccountPositionRequest();
        accountPositionRequest.init();
        accountPositionRequest.add(AlertFieldIds.CONID.createField(str));
        // A null account gives a null value for the ACCOUNT field instead of failing on
        // getAccountId.
        accountPositionRequest.add(AlertFieldIds.ACCOUNT.createField(account != null ? account.getAccountId() : null));
        return accountPositionRequest;
    }
}
