/*
 * Sends one decision on a direct debit request, to authorise it or deny it, through the client. It
 * turns the reply into a result that only says whether the decision waits for a customer service
 * review. DirectDebitModel.authorizeDenyRequest builds the query and stores either the parsed
 * result or an error result in authorizeResult.
 */
package directdebit;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import ddmodel.DirectDebitHostModel;

import java.util.function.Consumer;

import org.json.JSONObject;

/**
 * Authorises a direct debit request, or denies it.
 */
public class AuthorizeQuery implements DirectDebitHostModel.Query {
    private final long id;
    private final boolean authorize;

    public AuthorizeQuery(long id, boolean authorize) {
        this.id = id;
        this.authorize = authorize;
    }

    @Override
    public void send(LorvaViaClient api, boolean busy, String pin, String session, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        api.authorizeDirectDebit(busy, pin, session, id, authorize, onReply, onError);
    }

    public AuthorizeResult parse(JSONObject reply) {
        // A reply without csrReview gives false, so the result then reads as not under review.
        return new AuthorizeResult(reply.optBoolean("csrReview"));
    }

    public static class AuthorizeResult extends DirectDebitHostModel.QueryResult {
        private final boolean csrReview;

        public AuthorizeResult(boolean csrReview) {
            this.csrReview = csrReview;
        }

        /**
         * An error result always reports no review.
         */
        public AuthorizeResult(KeyCallbackError error) {
            super(error);
            this.csrReview = false;
        }

        /**
         * The authorisation waits for a review by customer service.
         */
        public boolean isCsrReview() {
            return csrReview;
        }
    }
}
