package directdebit;

import app.action.ModelProvider;

import core.ObservableString;

import ddmodel.DirectDebitHostModel;

import depositcheck.DepositCheckQuery;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

/**
 * The model of the direct debit screens: the accounts with their requests and deposited checks,
 * one request or check fetched again, and authorising or denying a request. The last outcome of
 * each fetch is kept and handed to every callback, also to one added later (a screen tells
 * outcomes it saw before from new ones); the outcome of an authorisation is handed over once.
 */
public class DirectDebitModel extends DirectDebitHostModel {
    public static final String NAME = registerId("DDR");

    public final CopyOnWriteArrayList<Callbacks> callbacks = new CopyOnWriteArrayList<>();
    public volatile RequestsQuery.RequestsResult requestsResult;
    public volatile RequestByIdQuery.RequestByIdResult requestByIdResult;
    public volatile DepositCheckQuery.CheckByIdResult checkByIdResult;
    public volatile AuthorizeQuery.AuthorizeResult authorizeResult;

    private static final AtomicReferenceFieldUpdater<DirectDebitModel, AuthorizeQuery.AuthorizeResult> AUTHORIZE_RESULT =
            AtomicReferenceFieldUpdater.newUpdater(DirectDebitModel.class, AuthorizeQuery.AuthorizeResult.class, "authorizeResult");

    public DirectDebitModel(ModelProvider provider, String session) {
        super(provider, session);
    }

    public interface Callbacks {
        void onGetRequestsResult(RequestsQuery.RequestsResult result);

        void onGetCheckByIdResult2(DepositCheckQuery.CheckByIdResult result);

        void onGetRequestByIdResult2(RequestByIdQuery.RequestByIdResult result);

        void onAuthorizeResult(AuthorizeQuery.AuthorizeResult result);
    }

    @Override
    public String getTag() {
        return NAME;
    }

    public void addCallbacks(Callbacks callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
        deliver(callback);
    }

    public void removeCallbacks(Callbacks callback) {
        callbacks.remove(callback);
    }

    /**
     * Fetches the accounts with the rows of the types given (1 requests, 2 checks), at most count.
     * Without a PIN the open session is used.
     *
     * @return false when it could not start
     */
    public boolean getRequests(int types, int count, ObservableString pin) {
        RequestsQuery query = new RequestsQuery(types, count);
        return query("GetRequestsAction", query, pin, reply -> requestsResult = query.parse(reply),
                error -> requestsResult = new RequestsQuery.RequestsResult(error), this::notifyCallbacks);
    }

    public boolean getRequestById(long id, ObservableString pin) {
        RequestByIdQuery query = new RequestByIdQuery(id);
        return query("GetRequestByIdAction", query, pin, reply -> requestByIdResult = query.parse(reply),
                error -> requestByIdResult = new RequestByIdQuery.RequestByIdResult(error), this::notifyCallbacks);
    }

    public boolean getCheckById(long id, ObservableString pin) {
        DepositCheckQuery query = new DepositCheckQuery(id);
        return query("GetCheckByIdAction", query, pin, reply -> checkByIdResult = query.parse(reply),
                error -> checkByIdResult = new DepositCheckQuery.CheckByIdResult(error), this::notifyCallbacks);
    }

    /**
     * Authorises the request, or with authorize false denies it.
     */
    public boolean authorizeDenyRequest(boolean authorize, AuthRequest request, ObservableString pin) {
        AuthorizeQuery query = new AuthorizeQuery(request.getId(), authorize);
        return query("AuthorizeAction", query, pin, reply -> authorizeResult = query.parse(reply),
                error -> authorizeResult = new AuthorizeQuery.AuthorizeResult(error), this::notifyCallbacks);
    }

    public final void notifyCallbacks() {
        for (Callbacks callback : callbacks) {
            deliver(callback);
        }
    }

    private void deliver(Callbacks callback) {
        callback.onGetRequestsResult(requestsResult);
        callback.onGetRequestByIdResult2(requestByIdResult);
        callback.onGetCheckByIdResult2(checkByIdResult);
        AuthorizeQuery.AuthorizeResult authorize = AUTHORIZE_RESULT.getAndSet(this, null);
        if (authorize != null) {
            callback.onAuthorizeResult(authorize);
        }
    }
}
