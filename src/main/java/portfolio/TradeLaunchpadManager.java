/*
 * Keeps a single process-wide subscription to the recent-quotes counters and fans its updates out
 * to registered portfolio listeners. Control delivers messages and states to the internal
 * forwarder, which stores the latest state and passes the derived state from getState to every
 * listener. Adding a listener subscribes on first use and at once pushes the current state, which
 * may be null. A static account id, when set, is substituted into the derived state, and changing
 * it pushes a new state to listeners.
 */
package portfolio;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import app.logging.Logger;
import control.Control;
import utils.AppFacade;
import utils.PrefixedLogger2;

public class TradeLaunchpadManager {
    public static final Logger log = new PrefixedLogger2("TradeLaunchpadDataManager");
    /**
     * Created lazily by the synchronized getInstance.
     */
    public static TradeLaunchpadManager instance = null;

    public static Integer accountId;

    /**
     * Copy-on-write set, so listeners can be added or removed while the forwarder is iterating,
     * and adding the same listener twice registers it once.
     */
    public final Set<PortfolioListener> listeners = new CopyOnWriteArraySet<>();

    public RecentQuotesCounters.CounterState state;

    /**
     * Tracks whether the forwarder is currently registered with Control; subscribe and unsubscribe
     * keep it in step.
     */
    public boolean subscribed = false;

    public final PortfolioListener forwarder = new PortfolioListener() {
        @Override
        public void onMessage(String msg) {
            for (PortfolioListener listener : listeners) {
                listener.onMessage(msg);
            }
        }

        @Override
        public void onUpdate(RecentQuotesCounters.CounterState state) {
            // Stores the raw state first, because getState derives the value that listeners
            // receive from this field.
            TradeLaunchpadManager.this.state = state;

            state = TradeLaunchpadManager.this.getState();
            for (PortfolioListener listener : listeners) {
                listener.onUpdate(state);
            }
        }
    };

    public static synchronized TradeLaunchpadManager getInstance() {
        if (instance == null) {
            instance = new TradeLaunchpadManager();
        }
        return instance;
    }

    public void addListener(PortfolioListener listener) {
        listeners.add(listener);
        // The counters are subscribed once a listener wants them.
        ensureSubscribed();
        // A new listener gets the current state at once, which is null before the first update or
        // after an unsubscribe.
        listener.onUpdate(getState());
    }

    public void removeListener(PortfolioListener listener) {
        listeners.remove(listener);
    }

    public void setAccountId(Integer accId) {
        accountId= accId;
        RecentQuotesCounters.CounterState state = getState();
        for (PortfolioListener listener : listeners) {
            listener.onUpdate(state);
        }
    }
    public void ensureSubscribed() {
        if (!subscribed) {
            subscribe();
        } else {
            log.debug("TradeLaunchpad already subscribed");
        }
    }

    /**
     * Clears only the flag without telling Control, so the next ensureSubscribed subscribes again.
     */
    public void markUnsubscribed() {
        subscribed = false;
    }

    public void reset() {
        unsubscribe();
    }

    public void resubscribe() {
        // Does nothing unless a subscription is active, so it never starts a subscription by
        // itself.
        if (subscribed) {
            unsubscribe();
            subscribe();
        }
    }

    // when an account id is set, it replaces the percent field of the last received state
    public RecentQuotesCounters.CounterState getState() {
        if (accountId != null && state != null) {
            // The copy leaves the stored state unchanged; for example, account id 42 gives a state
            // whose percent is "42".
            return new RecentQuotesCounters.CounterState(state.getTitle(), state.getSubtitle(), state.getLast(), state.getChange(), state.isActive(), accountId.toString(), state.getColor());
        }
        return state;
    }

    public final void subscribe() {
        // The current lock state of the app is passed with each subscribe or unsubscribe call.
        Control.getInstance().subscribeRecentQuotesCounters(forwarder, AppFacade.isLocked());
        subscribed = true;
    }

    public final void unsubscribe() {
        // Passing null as the listener is how this class ends the subscription; the stored state
        // is cleared so that getState returns null until a new update arrives.
        Control.getInstance().subscribeRecentQuotesCounters(null, AppFacade.isLocked());
        state = null;
        subscribed = false;
    }
}
