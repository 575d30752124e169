/*
 * Fetches one direct debit request again by its id and wraps it in a result.
 * DirectDebitModel.getRequestById keeps the parsed result, or an error result, in
 * requestByIdResult and then notifies its callbacks.
 */
package directdebit;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import ddmodel.DirectDebitHostModel;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * The current details of one direct debit request.
 */
public class RequestByIdQuery implements DirectDebitHostModel.Query {
    private final long id;

    public RequestByIdQuery(long id) {
        this.id = id;
    }

    @Override
    public void send(LorvaViaClient api, boolean busy, String pin, String session, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        api.requestDirectDebit(busy, pin, session, id, onReply, onError);
    }

    public RequestByIdResult parse(JSONObject reply) {
        JSONObject request = reply.optJSONObject("request");
        // A reply without a request object becomes an INVALID_RESPONSE error result, so callers
        // see a failure instead of a request built from empty JSON.
        if (request == null) {
            return new RequestByIdResult(KeyCallbackError.INVALID_RESPONSE);
        }
        // The new request has no account and no payload set, because Account.adopt is what links a
        // request to its account.
        return new RequestByIdResult(new AuthRequest(request));
    }

    public static class RequestByIdResult extends DirectDebitHostModel.QueryResult {
        private final AuthRequest request;

        public RequestByIdResult(AuthRequest request) {
            this.request = request;
        }

        public RequestByIdResult(KeyCallbackError error) {
            super(error);
            this.request = null;
        }

        public AuthRequest getRequest() {
            return request;
        }
    }
}
