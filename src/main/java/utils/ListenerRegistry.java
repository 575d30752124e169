package utils;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base class for listener registries; provides listener management, suspension, and
 * notification primitives.
 *
 * @param <L> listener type
 */
public abstract class ListenerRegistry < L extends FeaturesHelper.Listener > {

    /**
     * suspended.
     */
    public volatile boolean suspended;

    /**
     * busy.
     */
    public final AtomicBoolean busy;
    /**
     * listeners.
     */
    public final List < L > listeners;
    /**
     * logger.
     */
    public final PrefixedLogger2 logger;

    /**
     * constructor.
     *
     * @param className className
     */
    public ListenerRegistry(String className) {
        busy = new AtomicBoolean(false);
        suspended = false;
        listeners = new CopyOnWriteArrayList < > ();
        logger = new PrefixedLogger2(className);
    }

    /**
     * Is active?
     *
     * @param listener listener
     * @return true if active
     */
    public static boolean isActive(final FeaturesHelper.Listener listener) {
        return !listener.isDestroyed();
    }

    /**
     * Adds listener.
     *
     * @param listener the listener
     */
    public void addListener(final L listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
            getLogger().log(".addListener. Amount of listeners: " + listeners.size(), isListenerLimitReached());
        }
    }

    /**
     * Resumes.
     */
    public void resume() {
        setSuspended(false);
    }

    /**
     * Removes inactive listeners.
     */
    public void removeInactiveListeners() {
        final int oldCount = listeners.size();
        listeners.removeIf(listener -> !isActive(listener));
        final int newCount = listeners.size();
        getLogger().log(".clearListeners. Listeners cleaned: " + (oldCount - newCount) + " Listeners remain: " + newCount, isListenerLimitReached());
    }

    /**
     * Sets suspended flag.
     *
     * @param suspended true if suspended
     */
    public void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Returns suspended flag.
     *
     * @return suspended
     */
    public boolean isSuspended() {
        return suspended;
    }

    /**
     * Is listener limit reached?
     *
     * @return true if there are 10 or more listeners
     */
    public boolean isListenerLimitReached() {
        return listeners.size() >= 10;
    }

    /**
     * Returns logger.
     *
     * @return PrefixedLogger2 instance
     */
    public PrefixedLogger2 getLogger() {
        return logger;
    }

    /**
     * Notifies all listeners (optionally cleaning inactive listeners).
     *
     * @param cleanListeners true to clean inactive listeners
     */
    public void notifyListeners(final boolean cleanListeners) {
        getLogger().log(".notifyListeners Listeners amount: " + listeners.size(), isListenerLimitReached());

        for (final L listener : listeners) {
            listener.onNotify();
        }

        if (cleanListeners) {
            removeInactiveListeners();
        }
    }

    /**
     * Removes listener.
     *
     * @param listener listener to remove
     */
    public void removeListener(final L listener) {
        listeners.remove(listener);
        getLogger().log(".removeListener. Amount of listeners: " + listeners.size(), isListenerLimitReached());
    }

    /**
     * Returns busy flag.
     *
     * @return busy flag
     */
    public AtomicBoolean getBusy() {
        return busy;
    }

    /**
     * Can notify listeners?
     *
     * @return true if can notify
     */
    public boolean canNotify() {
        return !suspended && !busy.get();
    }
}
