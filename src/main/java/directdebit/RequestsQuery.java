/*
 * Fetches the accounts with their direct debit requests and deposited checks, limited to the types
 * asked for and to at most count rows, and builds Account objects from the reply.
 * DirectDebitModel.getRequests keeps the outcome in requestsResult. Each Account links its own
 * requests and checks back to itself as it is built.
 */
package directdebit;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import ddmodel.DirectDebitHostModel;

import java.util.function.Consumer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The accounts with their direct debit requests and deposited checks: of the types asked for (1
 * requests, 2 checks), at most count rows.
 */
public class RequestsQuery implements DirectDebitHostModel.Query {
    private final int types;
    private final int count;

    public RequestsQuery(int types, int count) {
        this.types = types;
        this.count = count;
    }

    @Override
    public void send(LorvaViaClient api, boolean busy, String pin, String session, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        api.requestDirectDebits(busy, pin, session, types, count, onReply, onError);
    }

    public RequestsResult parse(JSONObject reply) {
        JSONArray json = reply.optJSONArray("accounts");
        // A missing accounts array gives an empty array rather than an error, so such a reply
        // reads as a successful result with no accounts.
        Account[] accounts = new Account[json == null ? 0 : json.length()];
        for (int i = 0; i < accounts.length; i++) {
            JSONObject account = json.optJSONObject(i);
            // A non-object element becomes an Account built from empty JSON. This keeps the array
            // as long as the reply's list, and that account has no requests or checks.
            accounts[i] = new Account(account != null ? account : new JSONObject());
        }
        return new RequestsResult(accounts);
    }

    public static class RequestsResult extends DirectDebitHostModel.QueryResult {
        private final Account[] accounts;

        public RequestsResult(Account[] accounts) {
            this.accounts = accounts;
        }

        public RequestsResult(KeyCallbackError error) {
            super(error);
            // On failure, getAccounts returns null rather than an empty array.
            this.accounts = null;
        }

        public Account[] getAccounts() {
            return accounts;
        }
    }
}
