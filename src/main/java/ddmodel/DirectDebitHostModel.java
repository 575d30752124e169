package ddmodel;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.action.BaseModel;
import app.action.ModelProvider;

import core.ObservableString;

import java.util.function.Consumer;

import org.json.JSONObject;

import ssoserver.SsoAction;

import timing.NamedTask;

/**
 * The base of the direct debit model: the key service's session. The first request is signed
 * with the device key that the PIN opens and opens a session; the following ones give the session
 * instead, until the service says it expired (the PIN is then asked for again).
 */
public abstract class DirectDebitHostModel extends BaseModel {
    private volatile String session;

    public DirectDebitHostModel(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    /**
     * A session of the key service is open, so a request needs no PIN.
     */
    public boolean hasLorvaViaSession() {
        return session != null;
    }

    /**
     * The SSO target that opens account management, where direct debit is signed up for.
     */
    public String getAccountManagementAction() {
        return "sso://?action=" + SsoAction.ACCOUNT_SETTINGS.getLinkKey();
    }

    /**
     * A request to the key service, signed with the PIN or given the session.
     */
    public interface Query {
        void send(LorvaViaClient api, boolean busy, String pin, String session, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError);
    }

    /**
     * The outcome of a query: success, or the error (an expired session among them).
     */
    public static class QueryResult extends BaseModel.ActionResult {
        private final KeyCallbackError keyError;

        public QueryResult() {
            this.keyError = null;
        }

        public QueryResult(KeyCallbackError error) {
            super(error);
            this.keyError = error;
        }

        /**
         * The session expired: the query may be repeated with the PIN.
         */
        public boolean isSessionInvalid() {
            return keyError == KeyCallbackError.SESSION_EXPIRED;
        }

        public keyapi.callback.KeyErrorInfo getCode() {
            return getError();
        }
    }

    /**
     * Runs the query as this model's action: with the PIN when one is given, else with the
     * session. False when it cannot start (another action runs, or there is neither a PIN nor a
     * session).
     */
    public boolean query(String name, Query query, ObservableString pin, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError, Runnable notify) {
        String pinText = pin != null ? pin.get() : null;
        String currentSession = session;
        if (pinText == null && currentSession == null) {
            return false;
        }
        prepareAction();
        return startAction(new ModelAction(name, getApi(), this) {
            @Override
            public NamedTask createNotifyTask() {
                return new NamedTask(name + " notify") {
                    @Override
                    public void run() {
                        notify.run();
                    }
                };
            }

            @Override
            public void execute(LorvaViaClient api) {
                query.send(api, isBusy(), pinText, pinText != null ? null : currentSession, reply -> {
                    String newSession = reply.optString("session", null);
                    if (newSession != null) {
                        session = newSession;
                    }
                    onReply.accept(reply);
                    finish();
                }, error -> {
                    if (error == KeyCallbackError.SESSION_EXPIRED) {
                        session = null;
                    }
                    onError.accept(error);
                    finish();
                });
            }
        });
    }
}
