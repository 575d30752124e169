/*
 * Keeps one entry per allocation-data request, keyed by request type and account, mapping it to
 * the Runnable callbacks waiting for that data. request and requestWithResult post their work to
 * Control: an Initialized request sends a FIX request message and becomes Requested, a Received
 * one runs the new callback at once, and a failed send drops the entry. Incoming data goes through
 * onAccountDataUpdated, whose posted processAccountUpdate marks the matching request Received and
 * runs all its callbacks. An unmatched update of type "A" instead drops non-default-account
 * requests and re-sends the rest. All of this shares listenersByRequest.
 */
package account;

import app.fix.FixMessage;
import app.logging.StringUtils;
import control.Control;
import utils.CommonUtils2;
import utils.ListenerList;
import utils.SimulationFlag;
import utils.TimerThread;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Manages requests for the Allocation Data (Groups, Profiles etc.) queue.
 * Produces subscriptions to proper Allocation Data Sub Queues and notifies
 * proper listeners on receive.
 */
public class AllocationDataRequestManager {
  /**
   * Keys compare by type and account only, so the state stored in a key can change while it sits
   * in the map. A key stays from the first request until it is cancelled, fails to send or is
   * cleared; once it is gone, a later request call sends the message again.
   */
  public final Map<Request, ListenerList> listenersByRequest = new ConcurrentHashMap<>();

  /**
   * When this flag is on, requestWithResult sends its request message through a one-shot timer
   * after the flag's value (5000 by default) instead of at once.
   */
  public static final SimulationFlag.LongValueFlag simulateDelayConfig = new SimulationFlag.LongValueFlag("Simulate Allocations Data Response Delay", null, 5000L);


  /**
   * GLOBAL_MODELS and GROUPS_PROFILES are sent without an account; SUB_ACCOUNTS and SUB_MODELS are
   * only sent for a non-default account that passes the checks in requestWithResult.
   */
  public static enum RequestType {
    GLOBAL_MODELS, GROUPS_PROFILES, SUB_ACCOUNTS, SUB_MODELS;
  }

  /**
   * Initialized until requestWithResult sends the message, then Requested, then Received once
   * processAccountUpdate matches an update to it; the re-login path resets remaining entries to
   * Initialized.
   */
  public static enum RequestState {
    Initialized, Requested, Received;
  }

  /** Uniquely identifies an allocation data request for the helper queues like models, profiles and sub-accounts. */
  public static class Request {
    public final RequestType type;
    public final Account account; // used only to match request
    /**
     * Not part of equals or hashCode, which is what allows updating it on an instance already used
     * as a map key.
     */
    public RequestState state = RequestState.Initialized;

    public Request(RequestType type, Account account) {
      this.type = type;
      this.account = account;
    }

    public static Account accountOf(Request r) {
      return r.account;
    }

    public static RequestType typeOf(Request r) {
      return r.type;
    }

    public static RequestState stateOf(Request r) {
      return r.state;
    }

    public static void updateState(Request r, RequestState newState) {
      r.setState(newState);
    }

    public Account getAccount() {
      return account;
    }

    @Override
    public boolean equals(Object oth) {
      if (this == oth) return true;
      if (oth == null || getClass() != oth.getClass()) return false;
      Request request = (Request) oth;
      // State is ignored, so a probe built by findRequest equals the stored instance whatever
      // state the stored one is in.
      boolean result = type == request.type && StringUtils.isEqual(account, request.account);
      return result;
    }

    public final void setState(RequestState newState) {
      state = newState;
    }

    /**
     * Adds the type hash and the account key hash, with 0 for a null account; e.g. two
     * GROUPS_PROFILES requests for the same account hash alike and then compare equal.
     */
    @Override public int hashCode() {
      int result = type.hashCode();
      result = result + (account != null ? account.getKey().hashCode() : 0);
      return result;
    }

    /**
     * Appears in log messages, e.g. "GLOBAL_MODELS-" followed by the account text, or nothing
     * after the dash for a null account.
     */
    @Override public String toString() {
      return type + "-" + (account != null ? account.toString() : "");
    }
  }


  /** Singals to {@linkplain #requestWithResult(RequestType, Account, Runnable, ResultCallback)} listener that result is ready. */
  public static interface ResultCallback {
    /**
     * requestWithResult passes true once a request message has been sent or scheduled and false
     * when the request is dropped; it does not call this for a request already Requested or
     * Received.
     */
    void onResult(boolean ok);
  }

  /** @return key Account for passed accountId */
  public static Account findParentAccount(String accountId) {
    // An empty id maps to Account.DEFAULT, which is how global-model updates get keyed to the
    // default account; an id not found in AllocationDataHolder is replaced by a placeholder
    // account from it.
    Account parent;

    if (StringUtils.isEmpty(accountId)) {
      parent = Account.DEFAULT;
    } else {
      parent = AllocationDataHolder.findAccount(accountId);
      if (parent == null) {
        parent = AllocationDataHolder.createPlaceholderAccount(accountId);
      }
    }

    return parent;
  }

  public static void runSynchronously(ListenerList listenerList) {
    // Runs every listener in order on the calling thread; each entry is cast to Runnable, which
    // holds because this class only adds Runnables.
    listenerList.dispatch(new ListenerList.Dispatcher() {
      @Override public void handle(Object listener) {
        runListener((Runnable) listener);
      }

      public void runListener(Runnable runnable) {
        runnable.run();
      }
    });
  }

  public void clearRequests() {
    // Clearing goes through Control.post like the request work, so it follows request tasks
    // already posted.
    Control.getInstance().post(new Runnable() {
      @Override
      public void run() {
        listenersByRequest.clear();
      }
    });
  }

  public final void removeAccountScopedRequests() {
    // Collects first and removes afterwards, leaving only requests keyed to Account.DEFAULT; the
    // listeners of removed requests go with them.
    ArrayList<Request> removables = new ArrayList<>();
    for (Request r : listenersByRequest.keySet()) {
      if (! Request.accountOf(r).equals(Account.DEFAULT)) {
        removables.add(r);
      }
    }
    for (Request r : removables) {
      listenersByRequest.remove(r);
    }
  }

  /**
   * @param type type of request to find
   * @param account account to which belonging request looks for, {@link Account#DEFAULT} if not linked
   * @param registerIfAbsent true returns a new request instance in case the one wasn't found.
   * @return the one found, a newly created one if registerIfAbsent, otherwise NULL.
   */
  public final Request findRequest(RequestType type, Account account, boolean registerIfAbsent) {
    // The probe only serves the lookup; the scan returns the stored instance because that one
    // carries the live state, while the probe is always Initialized.
    Request newRequest = new Request(type, account);
    boolean registered = listenersByRequest.keySet().contains(newRequest);
    Request mine = null;
    if (registered) {
      for (Request r : listenersByRequest.keySet()) {
        if (StringUtils.isEqual(r, newRequest)) {
          mine = r;
          break;
        }
      }
    }
    // The new probe is returned but not put in the map; requestWithResult does the insertion.
    if (mine == null && registerIfAbsent) {
      mine = newRequest;
    }
    return mine;
  }


  /** Notifies this manager about arrived group/profile/sub-account or model data update. */
  public void onAccountDataUpdated(final AllocationDataHolder holder) {
    // Defers the work to Control.post, the same path requestWithResult and clearRequests use.
    Control.getInstance().post(new Runnable() {
      @Override public void run() {
        processAccountUpdate(holder);
      }
    });
  }

  public final void processAccountUpdate(final AllocationDataHolder holder) {
    String updType = holder.getType();
    String parentId = holder.getParentAccount();
    Request affectedRequest = null;
    if (SubAccountsModelsMessage.isModelUpdate(updType)) { // is model
      // An empty parentId gives Account.DEFAULT and a GLOBAL_MODELS lookup; any other id gives a
      // SUB_MODELS lookup keyed to that parent account.
      Account parentAccount = findParentAccount(parentId);
      if (StringUtils.isEmpty(parentId) || parentAccount != null) {
        affectedRequest = findRequest(StringUtils.isEmpty(parentId) ? RequestType.GLOBAL_MODELS : RequestType.SUB_MODELS, parentAccount, false);
      } else {
        CommonUtils2.logError(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s", parentId, holder));
      }

    } else if (GroupsProfilesMessage.isGroupsProfilesUpdate(updType)) { // is profile or group
      affectedRequest = findRequest(RequestType.GROUPS_PROFILES, Account.DEFAULT, false);

    } else if (SubAccountsModelsMessage.isSubAccountUpdate(updType)) { // is sub-account
      Account parentAccount = findParentAccount(parentId);
      // Unlike the model case, a missing parent is only logged and the lookup still runs, with a
      // null account.
      if (! StringUtils.isEmpty(parentId) && parentAccount == null) {
        CommonUtils2.logError(String.format("AllocationDataRequestManager.onAccountDataUpdated failed to find parent account'%s' for update %s", parentId, holder));
      }
      affectedRequest = findRequest(RequestType.SUB_ACCOUNTS, parentAccount, false);
    }
    // The request becomes Received even when nobody listens, so a later request call for it runs
    // its callback at once instead of sending again.
    if (affectedRequest != null) {
      Request.updateState(affectedRequest, RequestState.Received);
      ListenerList listeners = listenersByRequest.get(affectedRequest);
      if (! CommonUtils2.isCollectionEmpty(listeners)) {
        // Listeners stay registered after running, so each later update for the same request runs
        // them again.
        runSynchronously(listeners);
      } else {
        CommonUtils2.logWithFlag(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring '%s' since no actual listeners.", holder), true);
      }

    } else if (StringUtils.equals("A", updType)) { // re-login case
      // Reached only when an "A" update matched no request; the re-send below keeps each remaining
      // entry's listener list, because requestWithResult reuses an existing map entry.
      removeAccountScopedRequests();

      // The key set is copied first since posted request work adds and removes entries; the sends
      // themselves happen later, in the tasks request posts.
      List<Request> reInitializables = new ArrayList<>(listenersByRequest.keySet());
      for (Request reRequest : reInitializables) {
        Request.updateState(reRequest, RequestState.Initialized);
        request(Request.typeOf(reRequest), Request.accountOf(reRequest), null); // request without a callback
      }
      if (!CommonUtils2.isCollectionEmpty(reInitializables) && CommonUtils2.isLogEnabled()) {
        CommonUtils2.logDebug(String.format("AllocationDataRequestManager.onAccountDataUpdated-relogin re-requested %s", reInitializables));
      }

    } else {
      CommonUtils2.logWithFlag(String.format("AllocationDataRequestManager.onAccountDataUpdated ignoring %s", holder), true);
    }

  }


  /**
   * Cancels a request if it had been made already or just on the fly.
   * @param type - one of the RequestType values passed to {@linkplain #request(RequestType, Account, Runnable)} earlier.
   * @param account - {@linkplain Account} passed to {@linkplain #request(RequestType, Account, Runnable)} earlier. If null then treated as <code>Account.DEFAULT</code>.
   */
  public boolean cancelRequest(RequestType type, Account account) {
    // Null is mapped to Account.DEFAULT so requests made through requestDefault can be cancelled
    // with a null account.
    account = account == null ? Account.DEFAULT : account;

    boolean result = false;
    Request subjective = findRequest(type, account, false);
    if (subjective != null) {
      // True only if an entry was removed. If its message was already sent, the later reply finds
      // no request and is logged as ignored.
      result = listenersByRequest.remove(subjective) != null;
    }

    return result;
  }

  /** Drops the callback from every request it was registered with; the requests stay. */
  public void removeListener(Runnable cb) {
    for (ListenerList listeners : listenersByRequest.values()) {
      listeners.remove(cb);
    }
  }

  /** Requests data for one of helper queues like models, profiles and sub-accounts. */
  public void request(RequestType type, Account account, final Runnable cb) {
    requestWithResult(type, account, cb, null);
  }

  /**
   * Everything runs in a task posted to Control; endCB may be null and is only called from the
   * Initialized branch.
   */
  public void requestWithResult(final RequestType type, final Account account, final Runnable cb, final ResultCallback endCB) {
    getControlInstance().post(new Runnable() {
      @Override
      public void run() {
        Request request = findRequest(type, account, true);
        if (request == null) {
          endCB.onResult(false);
          return;
        }

        // A newly found request is inserted here with an empty list; within this task its state
        // then moves to Requested or the entry is removed, so later calls for the key do not find
        // it Initialized.
        ListenerList requestListeners = listenersByRequest.get(request);
        if (requestListeners == null) {
          requestListeners = new ListenerList();
          listenersByRequest.put(request, requestListeners);
        }

        // The callback is registered before the state check, so even for a Received request it
        // stays in the list and runs again on later updates; a callback already present is not
        // added twice.
        if (cb != null && ! requestListeners.contains(cb)) {
          requestListeners.add(cb);
        }

        if (Request.stateOf(request) == RequestState.Received) {
          if (cb != null) {
            ListenerList listenerList = new ListenerList();
            listenerList.add(cb);
            runSynchronously(listenerList);
          }

        } else if (Request.stateOf(request) == RequestState.Initialized) {
          final Control ctrl = getControl();
          // When disconnected, the entry and every listener already on it are dropped, so a later
          // call starts over from a fresh Initialized request.
          if (! ctrl.isConnectedFlag()) {
            listenersByRequest.remove(request);
            if (endCB != null) {
              endCB.onResult(false);
            }
            return;
          }

          FixMessage requestMsg = null;

          RequestType requestType = Request.typeOf(request);
          if (requestType == RequestType.GLOBAL_MODELS) {
            requestMsg = SubAccountsModelsMessage.globalModelsRequest();

          } else if (requestType == RequestType.GROUPS_PROFILES) {
            requestMsg = new GroupsProfilesMessage();

          } else if (requestType == RequestType.SUB_ACCOUNTS) {
            // Sub-accounts are only requested for a non-default account that reports sub-accounts,
            // and sub-models only when the observer registry is enabled; otherwise no message is
            // built.
            if (account != null && ! Account.isDefault(account) && account.hasSubAccounts()) {
              requestMsg = SubAccountsModelsMessage.subAccountsRequest(account.getAccountId());
            }

          } else if (requestType == RequestType.SUB_MODELS) {
            if (account != null && ! Account.isDefault(account) && ctrl.getObserverRegistry().isEnabled()) {
              requestMsg = SubAccountsModelsMessage.subModelsRequest(account.getAccountId());
            }

          }
          if (requestMsg != null) {
            // Marked Requested before sending so further calls for the same key only add listeners
            // and do not send a second message.
            Request.updateState(request, RequestState.Requested);

            if (simulateDelayConfig.isOn()) {
              final FixMessage pending = requestMsg;
              TimerThread.startOnce("AllocationDataRequestManager.notifyDataUpdate pacer", simulateDelayConfig.getValue(), new TimerTask() {
                @Override
                public void run() {
                  ctrl.sendMessage(pending, null);
                }
              });

            } else {
              ctrl.sendMessage(requestMsg, null);
            }

            // With the delay flag on, this reports true before the timer has sent the message.
            if (endCB != null) {
              endCB.onResult(true);
            }

          } else {
            // Nothing to send: the entry and its listeners are removed and the caller gets false.
            listenersByRequest.remove(request);
            if (endCB != null) {
              endCB.onResult(false);
            }
          }
        }
      }
    });
  }

  /** Sets cb for helper by default (key) {@linkplain Account} Groups etc. sub queues. */
  public void requestDefault(RequestType type, Runnable cb) {
    request(type, Account.DEFAULT, cb);
  }


  /** Removes <var>cb</var> from listeners list for any. */
  public boolean unsubscribe(Runnable cb) {
    // Every list is visited because remove runs before the || check; the result is true if cb was
    // in at least one list. The requests stay, even with empty lists.
    boolean result = false;
    for (ListenerList requestListeners : listenersByRequest.values()) {
      boolean subbed = requestListeners.remove(cb);
      result = result || subbed;
    }

    if (CommonUtils2.isLogEnabled()) {
      // The debug line names each request with non-empty listeners, e.g. a total of 2 then
      // "GROUPS_PROFILES-=[...]" entries joined without separators.
      StringBuilder msg = new StringBuilder();
      int total = 0;
      for (Request r : listenersByRequest.keySet()) {
        CopyOnWriteArrayList listeners = listenersByRequest.get(r);
        if (! CommonUtils2.isCollectionEmpty(listeners)) {
          total += listeners.size();
          msg.append(r + "=" + listeners);
        }
      }
      CommonUtils2.logDebug(String.format("AllocationDataRequestManager.unSubscribe current listeners(%s):", total) + msg.toString());
    }

    return result;
  }

  /**
   * Both accessors return Control.getInstance().
   */
  public static Control getControl() {
    return getControlInstance();
  }

  public static Control getControlInstance() {
    return Control.getInstance();
  }
}
