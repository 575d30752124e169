package cardmodel;

import AlvoVik.KeyCallbackError;
import AlvoVik.LorvaViaClient;

import app.action.BaseModel;
import app.action.ModelProvider;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

import timing.NamedTask;

/**
 * The debit card actions a PIN opens: pre-authorising a payment, disabling or enabling the card,
 * and asking how much it can spend. Each is sent to the key service signed with the device key;
 * its outcome waits until the listener takes it.
 */
public abstract class DebitCardSubscription extends BaseModel {
    public final AtomicReference<DebitCardEntry.Result> preAuthResult = new AtomicReference<>();
    public final AtomicReference<CardDisableCallback.Result> disableResult = new AtomicReference<>();
    public final AtomicReference<AccountRelatedDataCallbackWrapper.AccountRelatedData> balanceResult = new AtomicReference<>();
    public volatile PinListener listener;

    public DebitCardSubscription(ModelProvider callbacks, String session) {
        super(callbacks, session);
    }

    /**
     * Receives the outcomes of the PIN-gated card actions.
     */
    public interface PinListener extends DebitCardEntry, CardDisableCallback {
    }

    /**
     * Sets the listener (null detaches it) and hands it what waited for one.
     */
    public void setListener(PinListener listener) {
        if (listener != null && isPlatformInactive()) {
            logger.error("Attempt to register to deactivated model!" + getSession());
            return;
        }
        this.listener = listener;
        if (listener != null) {
            notifyListener();
        }
    }

    public void preAuthorize(String cardId, AccountRelatedDataSubscription payment, String pin) {
        JSONObject fields;
        try {
            fields = payment.toJson();
        } catch (JSONException e) {
            preAuthResult.set(new DebitCardEntry.Result(KeyCallbackError.ERROR));
            notifyListener();
            return;
        }
        run("PreAuthorizeAction", (api, onReply, onError) -> api.preAuthorizeCard(isBusy(), pin, cardId, fields, onReply, onError),
                reply -> preAuthResult.set(new DebitCardEntry.Result(reply.optLong("validUntil"))),
                error -> preAuthResult.set(new DebitCardEntry.Result(error)));
    }

    /**
     * Disables the card, or with disable false enables it again.
     */
    public void disableCard(String cardId, String pin, boolean disable) {
        run("DisableCardAction", (api, onReply, onError) -> api.disableCard(isBusy(), pin, cardId, disable, onReply, onError),
                reply -> disableResult.set(new CardDisableCallback.Result(reply.optString("status", disable ? Card.DISABLED : Card.ACTIVE))),
                error -> disableResult.set(new CardDisableCallback.Result(error)));
    }

    /**
     * Asks how much the card with this PRN can spend now.
     */
    public void requestBalance(String prn, String pin) {
        run("CardBalanceAction", (api, onReply, onError) -> api.requestCardBalance(isBusy(), pin, prn, onReply, onError),
                reply -> balanceResult.set(new AccountRelatedDataCallbackWrapper.AccountRelatedData(reply.optString("amount"), reply.optString("currency"),
                        reply.optLong("timestamp", System.currentTimeMillis()))),
                error -> balanceResult.set(new AccountRelatedDataCallbackWrapper.AccountRelatedData(error)));
    }

    /**
     * Hands each waiting outcome to the listener once.
     */
    public void notifyListener() {
        PinListener current = listener;
        if (current == null) {
            return;
        }
        DebitCardEntry.Result preAuth = preAuthResult.getAndSet(null);
        if (preAuth != null) {
            current.onPreAuthResult(preAuth);
        }
        CardDisableCallback.Result disable = disableResult.getAndSet(null);
        if (disable != null) {
            current.onCardDisableResult(disable);
        }
        AccountRelatedDataCallbackWrapper.AccountRelatedData balance = balanceResult.getAndSet(null);
        if (balance != null) {
            deliverBalance(current, balance);
        }
    }

    /**
     * Hands how much the card can spend to the listener of this kind of card screen.
     */
    public abstract void deliverBalance(PinListener listener, AccountRelatedDataCallbackWrapper.AccountRelatedData balance);

    /**
     * A request to the key service.
     */
    public interface Request {
        void send(LorvaViaClient api, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError);
    }

    /**
     * Runs the request as this model's action (one at a time); its outcome goes to the listener.
     */
    public void run(String name, Request request, Consumer<JSONObject> onReply, Consumer<KeyCallbackError> onError) {
        prepareAction();
        boolean started = startAction(new ModelAction(name, getApi(), this) {
            @Override
            public NamedTask createNotifyTask() {
                return new NamedTask(name + " notify") {
                    @Override
                    public void run() {
                        notifyListener();
                    }
                };
            }

            @Override
            public void execute(LorvaViaClient api) {
                request.send(api, reply -> {
                    onReply.accept(reply);
                    finish();
                }, error -> {
                    onError.accept(error);
                    finish();
                });
            }
        });
        if (!started) {
            logger.warning(name + " skipped: another action is running" + getSession());
        }
    }
}
