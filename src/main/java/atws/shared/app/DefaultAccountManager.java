/*
 * Keeps the user's default trading account and fetches or changes it through server requests sent
 * via Control. The manager is a lazily created singleton that is built only while the
 * preferred-account feature is on and allocations are known; reset cancels in-flight requests and
 * drops the singleton. At most one get request and one set request are tracked at a time. Each has
 * a processor that collects listener callbacks, records the server's answer as currentAccount on
 * the response thread, and then delivers it, or the error, to all listeners on the UI thread.
 * resolveAccount merges the cached account with a newer account from order rules by comparing
 * timestamps.
 */
package atws.shared.app;

import account.Account;
import account.AccountCallback;
import account.AccountCallbackAdapter;
import account.AccountRequests;
import account.AllocationDataHolder;

import app.fix.AlertMessage;
import app.fix.Message2;
import app.logging.Logger;
import app.logging.StringUtils;
import app.xml.tags.AlertFieldIds;

import control.AllowedFeatures;
import control.Control;

import java.util.LinkedList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Predicate;

import orders.OrderPresets;
import orders.OrderRulesResponse;

import utils.CommonUtils2;
import utils.KeyValuePair;
import utils.OptionalValue;
import utils.PrefixedLogger2;
import utils.StringCallback;
import utils.TripleData;

/**
 * Manages default account tracking
 */
public class DefaultAccountManager {

    /**
     * Holds the singleton or null. getInstance creates it through updateAndGet, whose function may
     * be re-applied under contention, so createIfNeeded must do nothing beyond building the
     * object.
     */
    public static final AtomicReference<DefaultAccountManager> instance = new AtomicReference<>(null);

    public final Logger logger = new PrefixedLogger2("DefaultTradeAccountManager");

    /**
     * Starts as EMPTY_ACCOUNT, whose isUsable is false, so the first requestDefaultAccount goes to
     * the server.
     */
    public DefaultAccount currentAccount = EMPTY_ACCOUNT;
    /**
     * Millisecond time of the last refresh, or -1 when there has been none; resolveAccount ignores
     * order rules older than it.
     */
    public long lastUpdated = -1;

    /**
     * In-flight get request id and processor, or null; while it is set, further get calls only add
     * listeners to it.
     */
    public PendingRequest getRequest;
    /**
     * In-flight set request; setRequestAccount holds the account it asks for, so repeated set
     * calls for that same account are merged into it.
     */
    public PendingRequest setRequest;
    private Account setRequestAccount;

    public static OptionalValue<DefaultAccountManager> getInstance() {
        return OptionalValue.ofNullable(instance.updateAndGet(DefaultAccountManager::createIfNeeded));
    }

    /**
     * Returns an existing instance unchanged. A null one is replaced only if the preferred-account
     * feature is allowed and the allocation holder is not empty; otherwise null stays and
     * getInstance yields an empty OptionalValue.
     */
    public static DefaultAccountManager createIfNeeded(DefaultAccountManager instanse) {
        if (instanse == null &&
                AllowedFeatures.isPreferredAccountEnabled() &&
                !Control.getInstance().getAllocationHolder().isEmpty()) {
            instanse = new DefaultAccountManager();
        }
        return instanse;
    }

    /**
     * Pairs a request id (key) with its processor (value); both getters throw NullPointerException
     * when their part is null.
     */
    public static class PendingRequest extends KeyValuePair {
        public PendingRequest(String requestId, AccountRequestProcessor requestProcessor) {
            super(requestId, requestProcessor);
        }

        public AccountRequestProcessor getProcessor() {
            AccountRequestProcessor processor = (AccountRequestProcessor) super.getValue();
            Objects.requireNonNull(processor);
            return processor;
        }

        public String getRequestId() {
            String requestId = (String) super.getKey();
            Objects.requireNonNull(requestId);
            return requestId;
        }
    }

    /**
     * Triple of account, primary flag and creation time; a null flag reads as false and a null
     * time as -1.
     */
    public static class DefaultAccount extends TripleData {
        public DefaultAccount(Account account, Boolean isPrimary, Long logonTime) {
            super(account, isPrimary, logonTime);
        }

        public boolean isUsable() {
            return true;
        }

        public Account getAccount() {
            return (Account) super.getFirst();
        }

        public boolean isPrimary() {
            return CommonUtils2.booleanOrDefault((Boolean) getSecond(), false);
        }

        public long getCreatedTime() {
            return CommonUtils2.longOrDefault((Long) getThird(), -1L);
        }
    }

    /**
     * Placeholder for no known account: Account.NONE, not primary, time -1, and the only
     * DefaultAccount here whose isUsable is false.
     */
    public static final DefaultAccount EMPTY_ACCOUNT = new DefaultAccount(Account.NONE, false, -1L) {
        @Override
        public boolean isUsable() {
            return false;
        }
    };

    /**
     * Cancels both in-flight requests by id. Clearing the singleton means the next getInstance
     * re-checks the feature and allocation conditions and may build a fresh manager.
     */
    public void reset() {
        Control ctrl = Control.getInstance();
        if (getRequest != null) {
            ctrl.cancelRequest(getRequest.getRequestId());
        }
        if (setRequest != null) {
            ctrl.cancelRequest(setRequest.getRequestId());
        }
        currentAccount = EMPTY_ACCOUNT;
        lastUpdated = -1;
        instance.set(null);
    }

    public DefaultAccount resolveAccount(OptionalValue orderRules) {
        // Newest of three times, each -1 when unknown: the order-rules timestamp, lastUpdated and
        // the cached account's creation time. Example: rules at 200, a refresh at 150 and an
        // account from 100 give 200, so the rules win; a refresh at 300 gives 300, and the cached
        // account is returned instead.
        long timestamp = Math.max((Long) orderRules.map((Function<OrderRulesResponse, Long>) OrderRulesResponse::getTimestamp).orElse(-1L), Math.max(lastUpdated, currentAccount.getCreatedTime()));
        // All three times are unknown, so there is nothing to report yet.
        if (timestamp == -1) {
            return EMPTY_ACCOUNT;
        }
        // Rules are used only when their timestamp equals the newest time, ties included. Their
        // allocation becomes the account, and isDifferentDefaultAccount becomes the primary flag.
        OrderPresets rules = (OrderPresets) orderRules.filter((Predicate<OrderRulesResponse>) r -> matchesOrderId(timestamp, r)).map((Function<OrderRulesResponse, OrderPresets>) OrderRulesResponse::getRuleData).orElse(null);
        if (rules != null) {
            return new DefaultAccount(rules.getAllocation(), rules.isDifferentDefaultAccount(), timestamp);
        }
        return currentAccount;
    }

    /**
     * orderRules here carries an optional StringCallback. Unless forceRefresh is set, a usable
     * cached account is answered at once. Otherwise an existing get request gets the callback
     * queued, even when forced, and a new request is sent only when none is in flight.
     */
    public void requestDefaultAccount(OptionalValue orderRules, boolean forceRefresh) {
        if (!forceRefresh && currentAccount.isUsable()) {
            orderRules.ifPresent((Consumer<StringCallback>) this::notifyCurrent);
        } else {
            if (getRequest != null) {
                orderRules.ifPresent((Consumer<StringCallback>) ((GetRequestProcessor) getRequest.getProcessor())::addListener);
            } else {
                AccountRequestProcessor processor = new GetRequestProcessor(orderRules);
                String requestId = Control.getInstance().sendMessage(AccountRequests.getDefault(), new AccountCallbackAdapter(processor));

                // A null id means the message was not sent; onFail then resets the cache to
                // EMPTY_ACCOUNT and reports the error to the callback on the UI thread.
                if (requestId != null) {
                    getRequest = new PendingRequest(requestId, processor);
                } else {
                    processor.onFail("Can't send get request");
                }
            }
        }
    }

    public final void notifyCurrent(StringCallback callback) {
        callback.onResult(currentAccount);
    }

    public final void sendAccountValue(StringCallback callback) {
        callback.onResult(OptionalValue.ofNullable(currentAccount.getAccount()));
    }

    public final void sendAccountOrEmpty(StringCallback callback) {
        callback.onResult(OptionalValue.of(currentAccount.getAccount()));
    }

    /**
     * Clears the cache and stamps lastUpdated before the forced request. Until the answer arrives,
     * resolveAccount returns EMPTY_ACCOUNT unless the order rules are at least as new as this
     * moment.
     */
    public void refresh() {
        currentAccount = EMPTY_ACCOUNT;
        lastUpdated = System.currentTimeMillis();
        requestDefaultAccount(OptionalValue.empty(), true);
    }

    /**
     * Asking for the account already cached answers at once. A pending set for the same account
     * only gains the listener, which also gets the currently cached account right away. A pending
     * set for another account is cancelled and replaced.
     */
    public void setDefaultAccount(OptionalValue account, OptionalValue callback) {
        PendingRequest pending = setRequest;
        Account account2 = (Account) account.orElse(null);

        if (StringUtils.areEqual(currentAccount.getAccount(), account2)) {
            callback.ifPresent((Consumer<StringCallback>) this::sendAccountValue);
            return;
        }
        if (pending != null) {
            if (StringUtils.areEqual(setRequestAccount, account2)) {
                callback.ifPresent((Consumer<StringCallback>) ((SetRequestProcessor) pending.getProcessor())::addListener);
                callback.ifPresent((Consumer<StringCallback>) this::sendAccountOrEmpty);
                return;
            } else {
                Control.getInstance().cancelRequest(pending.getRequestId());
            }
        }
        AccountRequestProcessor processor = new SetRequestProcessor(callback);
        String requestId = Control.getInstance().sendMessage(AccountRequests.setDefault(account), new AccountCallbackAdapter(processor));
        if (requestId != null) {
            setRequest = new PendingRequest(requestId, processor);
            setRequestAccount = account2;
        } else {
            processor.onFail("Can't send set request");
        }
    }

    /**
     * Set-side processor: listeners receive the new account wrapped in OptionalValue, and
     * completion clears setRequest.
     */
    public class SetRequestProcessor extends AccountRequestProcessor {

        public final List pending = new LinkedList<>();

        public SetRequestProcessor(OptionalValue listener) {
            listener.ifPresent((Consumer<StringCallback>) this::addListener);
        }

        @Override
        public List getPending() {
            return pending;
        }

        @Override
        public void deliver(DefaultAccount result) {
            pending.forEach((Consumer<StringCallback>) c -> sendAccount(result, c));
        }

        private static void sendAccount(DefaultAccount account, StringCallback callback) {
            callback.onResult(OptionalValue.ofNullable(account.getAccount()));
        }

        @Override
        public void onComplete() {
            setSetRequest(null);
        }

        public void addListener(StringCallback listener) {
            pending.add(listener);
        }
    }

    /**
     * Get-side processor: listeners receive the DefaultAccount itself, with its primary flag and
     * time, and completion clears getRequest.
     */
    public class GetRequestProcessor extends AccountRequestProcessor {

        public final List pending = new LinkedList<>();

        public GetRequestProcessor(OptionalValue listener) {
            listener.ifPresent((Consumer<StringCallback>) this::addListener);
        }

        @Override
        public List getPending() {
            return pending;
        }

        @Override
        public void deliver(DefaultAccount defaultAccount2) {
            pending.forEach((Consumer<StringCallback>) callback -> sendAccount(defaultAccount2, callback));
        }

        public static void sendAccount(DefaultAccount account, StringCallback callback) {
            callback.onResult(account);
        }

        @Override
        public void onComplete() {
            setGetRequest(null);
        }

        public void addListener(StringCallback listener) {
            pending.add(listener);
        }
    }

    /**
     * Base for both processors. onOk and onFail update the manager's cached account and clear the
     * request slot on the calling thread, while listener delivery is posted to the UI thread. In
     * between, a new request call already sees the updated cache.
     */
    public abstract class AccountRequestProcessor implements AccountCallback {

        public abstract List getPending();

        public abstract void deliver(DefaultAccount defaultAccount);

        public abstract void onComplete();

        public final void applyResult(DefaultAccount result) {
            deliver(result);
        }

        @Override
        public final void onFail(String error) {
            getLogger().warning(".BaseAccountGetOrSetProcessor.fail Set default account failed. Reason: " + error);
            // A failed get or set discards any previously cached account, so the next
            // requestDefaultAccount goes to the server.
            setCurrentAccount(EMPTY_ACCOUNT);
            // A null error is turned into an empty string, so an error value is always present for
            // finish.
            finish(getCurrentAccount(), OptionalValue.of(StringUtils.nullToEmpty(error)));
            onComplete();
        }

        @Override
        public final void onOk(AlertMessage msg) {
            Message2 message = msg.getMessage();
            String allocationId = AlertFieldIds.ALLOCATION_ID.get(message);
            Boolean primary = AlertFieldIds.PRIMARY.get(message);
            getLogger().info(".BaseAccountGetOrSetProcessor.onOk Server returned default account with allocation id: " + allocationId);
            Account account = null;
            // An empty allocation id, or one with no matching account, still yields a usable
            // DefaultAccount whose account is null.
            if (StringUtils.isNotEmpty(allocationId)) {
                account = AllocationDataHolder.findAccount(allocationId);
                if (account == null) {
                    getLogger().warning(".m_commandProcessor.onOk account for allocation id: " + allocationId + " was not found");
                }
            }
            // The creation time is the time of receipt, which resolveAccount compares with
            // order-rule timestamps.
            setCurrentAccount(new DefaultAccount(account, primary, System.currentTimeMillis()));
            finish(getCurrentAccount(), OptionalValue.empty());
            onComplete();
        }

        /**
         * Delivers either the error to every listener or the result through deliver, then empties
         * the list so each listener is told once.
         */
        public final void deliverPending(OptionalValue error, List pending, DefaultAccount result) {
            error.ifPresentOrElse(
                    (Consumer<String>) e -> sendToAll(pending, e),
                    () -> applyResult(result)
            );
            pending.clear();
        }

        public void finish(DefaultAccount account, OptionalValue error) {
            List pending = getPending();
            // Delivery is queued to the UI thread, so callbacks run there, after onComplete has
            // already cleared the request slot.
            BaseTwsPlatform.runOnUiThread(() -> deliverPending(error, pending, account));
        }

        public static void sendToAll(List pending, String error) {
            pending.forEach((Consumer<StringCallback>) c -> sendString(error, c));
        }

        public static void sendString(String str, StringCallback callback) {
            callback.onError2(str);
        }
    }

    private Logger getLogger() {
        return logger;
    }

    private DefaultAccount getCurrentAccount() {
        return currentAccount;
    }

    private void setCurrentAccount(DefaultAccount account) {
        currentAccount = account;
    }

    private void setGetRequest(PendingRequest request) {
        getRequest = request;
    }

    private void setSetRequest(PendingRequest request) {
        setRequest = request;
    }

    /**
     * Exact equality: rules count only when their timestamp is the chosen newest one.
     */
    public static boolean matchesOrderId(long timestamp, OrderRulesResponse response) {
        return response.getTimestamp() == timestamp;
    }
}
