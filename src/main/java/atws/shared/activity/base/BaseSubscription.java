package atws.shared.activity.base;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import app.attrs.SubscriptionMgr;
import app.logging.Logger;

import atws.activity.base.BaseFragmentHost;
import atws.activity.base.RequestCodeHost;
import atws.shared.app.WorkerSubsystem;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;

import utils.PrefixedLogger2;

/**
 * Ties a screen to its data for as long as the screen lives. The subscription is stored in
 * SubscriptionMgr under its key, so a screen recreated on rotation finds it again and binds to it.
 * The screen binds its activity or fragment (a weak reference is kept), the data is subscribed
 * while the screen is active and unsubscribed when it stops, and events for the screen are posted
 * to the UI thread while one is bound (or kept until then when raw events are stored).
 *
 * Subclasses override the hooks below: subscribe()/unsubscribe() (by default onSubscribe() and
 * onUnsubscribe()) request and release the data; the bind hooks receive the activity or fragment.
 */
public abstract class BaseSubscription {

    /**
     * Which of SubscriptionMgr's bulk operations may touch a subscription.
     */
    public enum SurvivalLevel {
        /** Unsubscribed when another screen comes on top, cleaned up with the others. */
        NORMAL(true, true, true, true),
        /** Survives screen switches and cleanups; unsubscribed only when the connection goes. */
        UNSUBSCRIBE_ON_DISCONNECT(true, true, true, false),
        /** Never touched by the bulk operations. */
        KEEP_FOREVER(false, false, false, false);

        private final boolean m_resubscribe;
        private final boolean m_hide;
        private final boolean m_bind;
        private final boolean m_cleanup;

        SurvivalLevel(boolean resubscribe, boolean hide, boolean bind, boolean cleanup) {
            m_resubscribe = resubscribe;
            m_hide = hide;
            m_bind = bind;
            m_cleanup = cleanup;
        }

        public boolean allowToResubscribe() {
            return m_resubscribe;
        }

        public boolean allowToHide() {
            return m_hide;
        }

        public boolean allowToBind() {
            return m_bind;
        }

        public boolean allowToCleanup() {
            return m_cleanup;
        }
    }

    /**
     * Order in which SubscriptionMgr processes the subscriptions of its bulk operations.
     */
    public enum ProcessPriority {
        NORMAL,
        /** Subscribed before and unsubscribed after the NORMAL ones. */
        SUBCRIBE_FIRST_UNSUBSCRIBE_LAST;

        /** NORMAL subscriptions first, SUBCRIBE_FIRST_UNSUBSCRIBE_LAST ones last. */
        public static final Comparator<BaseSubscription> unSubscribePriorityComparator =
            Comparator.comparingInt(s -> s.getKey().getProcessPriority().ordinal());
    }

    /**
     * Identifies a subscription in SubscriptionMgr: the screen's name, the key of the parent screen
     * (the group), and the screen's counter (its priority number). The process priority is not part
     * of the identity, and a key without group finds the screen of its name under any parent (as
     * SubscriptionMgr.currentWatchlistKey and getSubscriptionFromIntent look screens up).
     */
    public static class SubscriptionKey {
        /** The key of subscriptions that are never stored. */
        public static final SubscriptionKey EMPTY = new SubscriptionKey("");
        public static final SubscriptionKey NULL_KEY = EMPTY;
        public static final SubscriptionKey DEFAULT = new SubscriptionKey("default");

        private final String m_name;
        private final SubscriptionKey m_group;
        private final int m_priority;
        private final ProcessPriority m_processPriority;

        public SubscriptionKey(String name) {
            this(name, null, Integer.MAX_VALUE, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, int priority) {
            this(name, null, priority, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, SubscriptionKey group) {
            this(name, group, Integer.MAX_VALUE, ProcessPriority.NORMAL);
        }

        public SubscriptionKey(String name, SubscriptionKey group, int priority) {
            this(name, group, priority, ProcessPriority.NORMAL);
        }

        /** The same identity as the given key; subclasses carry their extra data beside it. */
        public SubscriptionKey(SubscriptionKey key) {
            this(key.m_name, key.m_group, key.m_priority, key.m_processPriority);
        }

        public SubscriptionKey(String name, SubscriptionKey group, int priority, ProcessPriority processPriority) {
            m_name = name;
            m_group = group;
            m_priority = priority;
            m_processPriority = processPriority == null ? ProcessPriority.NORMAL : processPriority;
        }

        public SubscriptionKey withParent(SubscriptionKey group) {
            return new SubscriptionKey(m_name, group, m_priority, m_processPriority);
        }

        /** This key under the given parent key: the key of this subscription inside that one. */
        public SubscriptionKey createKey(SubscriptionKey parent) {
            return withParent(parent);
        }

        public String getName() {
            return m_name;
        }

        public SubscriptionKey getGroup() {
            return m_group;
        }

        public int getPriority() {
            return m_priority;
        }

        /** The number the key was made with (an instance index or order); callers pass it on in intents. */
        public int getIndex() {
            return m_priority;
        }

        public ProcessPriority getProcessPriority() {
            return m_processPriority;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            }
            if (!(o instanceof SubscriptionKey)) {
                return false;
            }
            SubscriptionKey other = (SubscriptionKey) o;
            return m_priority == other.m_priority && Objects.equals(m_name, other.m_name)
                    && (m_group == null || other.m_group == null || m_group.equals(other.m_group));
        }

        @Override
        public int hashCode() {
            return Objects.hash(m_name, m_priority);
        }

        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder(m_name == null ? "null" : m_name);
            if (m_priority != Integer.MAX_VALUE) {
                sb.append('#').append(m_priority);
            }
            if (m_group != null) {
                sb.append(" in ").append(m_group);
            }
            return sb.toString();
        }
    }

    /**
     * The subscription of screens that have no data of their own. It binds and subscribes nothing
     * and is never stored in SubscriptionMgr.
     */
    private static final class Placeholder extends BaseSubscription {
        Placeholder() {
            super(SubscriptionKey.EMPTY, false);
        }

        @Override
        public String getSubscriptionName() {
            return "Placeholder";
        }
    }

    /**
     * An indeterminate progress dialog on the bound screen, shown until hide().
     */
    public class ProgressState {
        private ProgressDialog m_dialog;

        public void show() {
            runOnUiThread(() -> {
                Activity activity = hostActivity();
                if (m_dialog == null && activity != null && !activity.isFinishing()) {
                    m_dialog = new ProgressDialog(activity);
                    m_dialog.setIndeterminate(true);
                    m_dialog.setCancelable(false);
                    m_dialog.show();
                }
            });
        }

        public void hide() {
            runOnUiThread(() -> {
                ProgressDialog dialog = m_dialog;
                m_dialog = null;
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
            });
        }

        public boolean isShown() {
            return m_dialog != null;
        }
    }

    /**
     * A short message on the bound screen.
     */
    public class MessageState {
        /**
         * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
         */
        public void show(String message, int duration) {
            runOnUiThread(() -> {
                Context context = getContext();
                if (context != null) {
                    Toast.makeText(context, message, duration).show();
                } else {
                    logger().log(".message without a screen: " + message, true);
                }
            });
        }
    }

    public static final BaseSubscription NONE = new Placeholder();
    public static final BaseSubscription EMPTY = NONE;
    public static final BaseSubscription NULL_SUBSCRIPTION = NONE;
    public static final BaseSubscription NO_SUBSCRIPTION = NONE;
    public static final BaseSubscription EMPTY_SUBSCRIPTION = NONE;
    public static final BaseSubscription PLACEHOLDER = NONE;
    public static final BaseSubscription DEFAULT = NONE;

    /** True for null and for the placeholder subscription. */
    public static boolean isInvalid(BaseSubscription subscription) {
        return subscription == null || subscription instanceof Placeholder;
    }

    /** The key under which the subscription of this activity is stored. */
    public static SubscriptionKey forActivity(Activity activity) {
        if (activity instanceof RequestCodeHost) {
            SubscriptionKey key = ((RequestCodeHost) activity).getSubscriptionCallbacks();
            if (key != null) {
                return key;
            }
        }
        return new SubscriptionKey(activity.getClass().getName());
    }

    private final SubscriptionKey m_key;
    private final boolean m_storeRawEvents;
    private final Handler m_mainHandler = new Handler(Looper.getMainLooper());
    private final List<Runnable> m_pendingEvents = new ArrayList<>();
    private final List<BaseSubscription> m_children = new ArrayList<>();
    private final List<BaseFragmentHost> m_hosts = new ArrayList<>();

    private WeakReference<Activity> m_activity = new WeakReference<>(null);
    private WeakReference<Activity> m_createdActivity = new WeakReference<>(null);
    private BaseFragmentHost m_fragment;
    private BaseSubscription m_parent;
    private Logger m_logger;

    private volatile boolean m_subscribed;
    private boolean m_enabled = true;
    private boolean m_destroyed;
    private boolean m_foreground;
    private volatile boolean m_rawMode = true;
    private boolean m_ignoreSubscribeRequest;

    public BaseSubscription(SubscriptionKey key) {
        this(key, true);
    }

    /** A subscription stored under the key of the activity (see forActivity). */
    public BaseSubscription(Activity activity) {
        this(forActivity(activity));
    }

    /**
     * @param storeRawEvents whether events posted while the UI updates are suspended are kept and
     *                       delivered on resume (true) or dropped (false)
     */
    public BaseSubscription(SubscriptionKey key, boolean storeRawEvents) {
        m_key = key == null ? SubscriptionKey.EMPTY : key;
        m_storeRawEvents = storeRawEvents;
    }

    // ------------------------------------------------------------------------------------------
    // identity and logging

    public SubscriptionKey getKey() {
        return m_key;
    }

    public SubscriptionKey subscriptionKey() {
        return m_key;
    }

    public String getSubscriptionName() {
        return getClass().getSimpleName();
    }

    /** The name the log lines of this subscription start with. */
    public String loggerName() {
        return getSubscriptionName();
    }

    public String subscriptionName() {
        return loggerName();
    }

    public String getName() {
        return loggerName();
    }

    public String getLogName() {
        return loggerName();
    }

    public String getLogTag() {
        return loggerName();
    }

    public String getScreenName() {
        return loggerName();
    }

    public String getTypeName() {
        return loggerName();
    }

    public String typeName() {
        return loggerName();
    }

    public String getSubscriptionTag() {
        return loggerName();
    }

    public String getSubscriptionKey() {
        return loggerName();
    }

    /** Created on first use, so the name hooks of subclasses see their own fields. */
    public final Logger logger() {
        if (m_logger == null) {
            m_logger = new utils.QueuedLogger(loggerName() + "@" + Integer.toHexString(System.identityHashCode(this)));
        }
        return m_logger;
    }

    public final Logger getLogger() {
        return logger();
    }

    public final Logger getLog() {
        return logger();
    }

    @Override
    public String toString() {
        return loggerName() + "[key=" + m_key + ", subscribed=" + m_subscribed + ", enabled=" + m_enabled
            + (m_destroyed ? ", destroyed" : "") + "]";
    }

    public SurvivalLevel getSurvivalLevel() {
        return survivalLevel();
    }

    /** How the subscription lives through a disconnect, under the name some subscriptions override. */
    public SurvivalLevel survivalLevel() {
        return SurvivalLevel.NORMAL;
    }

    /**
     * Whether the subscription is kept in SubscriptionMgr after its screen finishes, so a screen
     * opened again with the same key finds it.
     */
    public boolean isPersistent() {
        return true;
    }

    /** Pinned subscriptions are held by a live screen. */
    public boolean isPinned() {
        return getActivity() != null || m_fragment != null || !m_hosts.isEmpty();
    }

    public Object getData() {
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // state

    public boolean isSubscribed() {
        return m_subscribed;
    }

    public boolean isActive() {
        return m_subscribed && m_enabled && !m_destroyed;
    }

    public boolean isDestroyed() {
        return m_destroyed;
    }

    public boolean isEnabled() {
        return m_enabled;
    }

    public boolean isForeground() {
        return m_foreground;
    }

    /** True while an activity or fragment is bound. */
    public boolean isAttached() {
        return getActivity() != null || m_fragment != null;
    }

    public boolean isReadyToSubscribe() {
        return true;
    }

    public boolean canSubscribe() {
        return m_enabled && !m_destroyed;
    }

    public boolean isSubscribable() {
        return true;
    }

    /**
     * Whether the screen's market data is watched for going stale; screens that resubscribe their
     * rows by themselves (the quotes pages) say no.
     */
    public boolean useStaleTimer() {
        return true;
    }

    /** Whether the data stays subscribed while the screen is in the background. */
    public boolean subscribeInBackground() {
        return true;
    }

    // ------------------------------------------------------------------------------------------
    // bound UI

    public Activity getActivity() {
        return m_activity.get();
    }

    /** The bound activity, else the activity of the bound fragment (a sheet's subscription). */
    public Activity activity() {
        Activity activity = getActivity();
        return activity != null ? activity : hostActivity();
    }

    public Activity boundActivity() {
        return getActivity();
    }

    /** The activity of the bound fragment, else the bound activity. */
    public Activity hostActivity() {
        BaseFragmentHost host = m_fragment;
        if (host != null) {
            Activity activity = host.getActivity();
            if (activity != null) {
                return activity;
            }
        }
        return getActivity();
    }

    public Context getContext() {
        Activity activity = hostActivity();
        if (activity != null) {
            return activity;
        }
        BaseFragmentHost host = m_fragment;
        if (host != null) {
            Fragment fragment = host.getFragment4();
            if (fragment != null) {
                return fragment.getContext();
            }
        }
        return null;
    }

    public BaseFragmentHost getFragment() {
        return m_fragment;
    }

    public BaseFragmentHost getFragmentHost() {
        return getFragment();
    }

    public BaseFragmentHost fragmentHost() {
        return getFragment();
    }

    public BaseFragmentHost fragment() {
        return getFragment();
    }

    public BaseFragmentHost getHost() {
        return getFragment();
    }

    /**
     * The bound fragment, as the type the caller reads it under. A subscription that serves a
     * page model (QuotesSubscription) returns that model under this name instead.
     */
    @SuppressWarnings("unchecked")
    public <T> T getHostFragment() {
        return (T) getFragment();
    }

    /** The bound fragment, else the bound activity. */
    public Object getOwner() {
        BaseFragmentHost fragment = getFragment();
        return fragment != null ? fragment : getActivity();
    }

    /**
     * Binds the owner (an activity or a fragment); null releases the bound screen and
     * unsubscribes, as when the screen that owned the subscription goes away.
     */
    public void setOwner(Object owner) {
        setBinding(owner);
    }

    public void setBinding(Object binding) {
        if (binding instanceof Activity) {
            attachActivity((Activity) binding);
        } else if (binding instanceof BaseFragmentHost) {
            addHostVisible((BaseFragmentHost) binding);
        } else if (binding == null) {
            releaseUi();
            deactivate();
            if (!isPersistent()) {
                destroy(true);
            }
        }
    }

    /**
     * Releases the bound activity and fragment; the data stays subscribed. SubscriptionMgr calls it
     * for every subscription when the screen turns off.
     */
    public void bind() {
        releaseUi();
    }

    private void releaseUi() {
        BaseFragmentHost fragment = m_fragment;
        if (fragment != null) {
            removeListener(fragment);
        }
        Activity activity = m_activity.get();
        if (activity != null) {
            unbindActivityInternal(activity);
        }
    }

    /** Binds the activity; the hooks run once for each activity instance that is bound. */
    public void attachActivity(Activity activity) {
        bindActivityInternal(activity);
    }

    private void bindActivityInternal(Activity activity) {
        if (activity == null || m_activity.get() == activity || m_destroyed) {
            return;
        }
        m_activity = new WeakReference<>(activity);
        logger().log(".bind activity " + activity, true);
        if (m_createdActivity.get() != activity) {
            m_createdActivity = new WeakReference<>(activity);
            onActivityCreated(activity);
            onCreate(activity);
            onCreateEmpty(activity);
        }
        bind(activity);
        bindActivity(activity);
        attachActivity(activity);
        onActivityAttached(activity);
        onAttach(activity);
        hookActivity(activity);
        onActivityBound(activity);
        flushPendingEvents();
    }

    private void unbindActivityInternal(Activity activity) {
        if (activity == null || m_activity.get() != activity) {
            return;
        }
        logger().log(".unbind activity " + activity, true);
        unbind(activity);
        unbindActivity(activity);
        onActivityDetached(activity);
        onDetach(activity);
        detachActivity(activity);
        m_activity = new WeakReference<>(null);
    }

    /** Binds the activity and subscribes the data. */
    public final void subscribe(Activity activity) {
        bindActivityInternal(activity);
        handleActivityReady(activity);
        onActivityReady(activity);
        onActivityStarted(activity);
        onStart(activity);
        setForeground(true);
        activate();
    }

    /** The activity goes to the background: it is released, the data stays subscribed. */
    public void pause() {
        Activity activity = m_activity.get();
        if (activity != null) {
            onPause(activity);
            onPauseHook();
            onStop(activity);
        }
        setForeground(false);
        if (activity != null) {
            unbindActivityInternal(activity);
        }
    }

    /** True subscribes the data, false unsubscribes it. */
    public void setActive(boolean active) {
        if (active) {
            activate();
        } else {
            deactivate();
        }
    }

    public void setSubscribed(boolean subscribed) {
        setActive(subscribed);
    }

    /** The screens of a fragment host resume (true) or pause (false). */
    public void setResumed(boolean resumed) {
        setForeground(resumed);
    }

    public void setForeground(boolean foreground) {
        if (m_foreground == foreground) {
            return;
        }
        m_foreground = foreground;
        onForegroundChanged(foreground);
        if (foreground) {
            setRawMode(true);
            onResume();
            onResumed();
            onResumeSubscription();
            onSubscriptionResumed();
            onShow();
            onShowState();
            onStartView();
            if (!subscribeInBackground()) {
                activate();
            }
        } else {
            onPause();
            onPaused();
            onPauseSubscription();
            onSubscriptionPaused();
            onStopView();
            if (!subscribeInBackground()) {
                deactivate();
            }
        }
    }

    /** UI updates are suspended until the screen shows again. */
    public void hide() {
        setRawMode(false);
        onHide();
        onHideState();
    }

    /**
     * With raw mode on, events are posted to the UI thread at once; with it off they are kept
     * (when raw events are stored) and delivered once it is on again.
     */
    public void setRawMode(boolean raw) {
        m_rawMode = raw;
        if (raw) {
            flushPendingEvents();
        }
    }

    public boolean isRawMode() {
        return m_rawMode;
    }

    /** The data is asked for again. */
    public void requestRefresh() {
        resubscribe();
    }

    /** The same switch as setRawMode: false holds the updates, true delivers them. */
    public void setBatchUpdate(boolean deliver) {
        setRawMode(deliver);
    }

    // fragment side

    /** The fragment is shown: it is bound and the data subscribed. */
    public void addHostVisible(BaseFragmentHost host) {
        if (host == null || m_destroyed) {
            return;
        }
        if (!m_hosts.contains(host)) {
            m_hosts.add(host);
        }
        if (m_fragment != host) {
            m_fragment = host;
            logger().log(".bind fragment " + host, true);
            preBind(host);
            bind(host);
            bindFragment(host);
            attachFragment(host);
            onFragmentAttached(host);
            onFragmentAttach(host);
            onFragmentAttachedLinks(host);
            onFragmentBound(host);
            onFragmentReady(host);
        }
        onFragmentResumed(host);
        // subscribed before it resumes, as a screen starts before it resumes
        activate();
        setForeground(true);
        flushPendingEvents();
    }

    /** The fragment is paused; it stays registered and the data subscribed. */
    public void addHost(BaseFragmentHost host) {
        if (host == null) {
            return;
        }
        if (!m_hosts.contains(host)) {
            m_hosts.add(host);
        }
        onFragmentPaused(host);
        onFragmentPause(host);
        if (m_fragment == host) {
            setForeground(false);
        }
    }

    /** The fragment's view goes: the fragment is released. */
    public void removeListener(BaseFragmentHost host) {
        if (host == null) {
            return;
        }
        unbind(host);
        releaseFragment(host);
    }

    /** The fragment is destroyed: it is released and forgotten. */
    public void releaseListener(BaseFragmentHost host) {
        if (host == null) {
            return;
        }
        releaseFragment(host);
        if (m_hosts.remove(host)) {
            destroy(host);
            onDestroy(host);
            onFragmentDestroyed(host);
            onFragmentDestroy(host);
        }
    }

    /** Unsubscribes the data of this fragment's screen. */
    public void unsubscribe(BaseFragmentHost host) {
        onUnsubscribe(host);
        deactivate();
    }

    private void releaseFragment(BaseFragmentHost host) {
        if (m_fragment != host) {
            return;
        }
        logger().log(".unbind fragment " + host, true);
        onFragmentUnbound(host);
        unbindFragment(host);
        onFragmentDetached(host);
        onDetach(host);
        onViewDetached(host);
        onUnbind(host);
        m_fragment = null;
        if (m_foreground && m_activity.get() == null) {
            setForeground(false);
        }
    }

    /**
     * Releases the fragment. StateBoundSubscription turns this into a hook, so the screens that
     * call it also release through releaseFragment.
     */
    public void unbind(BaseFragmentHost host) {
        releaseFragment(host);
    }

    // ------------------------------------------------------------------------------------------
    // data

    private void activate() {
        if (m_subscribed || this instanceof Placeholder || !canSubscribe() || !isSubscribable() || !isReadyToSubscribe()) {
            return;
        }
        if (m_ignoreSubscribeRequest) {
            m_ignoreSubscribeRequest = false;
            logger().log(".subscribe ignored", true);
            return;
        }
        m_subscribed = true;
        logger().log(".subscribe", true);
        subscribe();
        onStart();
        onActivate();
        onActivated();
        onSubscriptionStart();
        onStartSubscription();
        startRequests();
        subscribeData();
        subscribeRecords();
    }

    private void deactivate() {
        if (!m_subscribed) {
            return;
        }
        logger().log(".unsubscribe", true);
        unsubscribe();
        onStop();
        onDeactivate();
        onDeactivated();
        onSubscriptionEnd();
        onStopSubscription();
        stopRequests();
        unsubscribeData();
        unsubscribeRecords();
        m_subscribed = false;
    }

    /**
     * Disabled subscriptions keep their state but are unsubscribed; enabling subscribes again those
     * that are held by a screen.
     */
    public void setEnabled(boolean enabled) {
        if (m_enabled == enabled) {
            return;
        }
        m_enabled = enabled;
        if (!enabled) {
            deactivate();
        } else if (isAttached() || !m_hosts.isEmpty()) {
            activate();
        }
    }

    /** Unsubscribes; with destroy set, the subscription is destroyed too. */
    public void unsubscribe(boolean destroy) {
        deactivate();
        if (destroy) {
            destroy(true);
        }
    }

    /** The next subscribe request is skipped: no screen is there to show the data yet. */
    public void ignoreSubscribeRequest() {
        m_ignoreSubscribeRequest = true;
    }

    /** False: the next subscribe request is skipped (the screen of the data is gone); true undoes it. */
    public void setReloadRequired(boolean reloadRequired) {
        m_ignoreSubscribeRequest = !reloadRequired;
    }

    /** Requests the data again after a reconnect, through onRelogin(). */
    public void resubscribe() {
        onRelogin();
    }

    /** Subscribes the data; with force set it is requested again when subscribed already. */
    public void subscribe(boolean force) {
        if (force) {
            deactivate();
        }
        activate();
    }

    /** With force set the data is requested again even when not subscribed now. */
    public void resubscribe(boolean force) {
        if (force || m_subscribed) {
            deactivate();
            activate();
        }
    }

    public void onRelogin() {
        resetData();
        if (m_subscribed) {
            deactivate();
            activate();
        }
    }

    /**
     * The activity is finishing: its hooks run, the subscription is unsubscribed, its children
     * destroyed, and its key is given back to SubscriptionMgr.
     */
    public void destroy(Activity activity) {
        if (activity != null) {
            onFinishHook(activity);
            onDestroyEmpty(activity);
            cleanupActivity(activity);
        }
        destroy(true);
    }

    /**
     * Unsubscribes, releases the bound screen and destroys the children.
     * @param removeFromManager also gives the key back to SubscriptionMgr
     */
    public void destroy(boolean removeFromManager) {
        if (m_destroyed) {
            return;
        }
        releaseUi();
        deactivate();
        m_destroyed = true;
        m_hosts.clear();
        synchronized (m_pendingEvents) {
            m_pendingEvents.clear();
        }
        for (BaseSubscription child : childSubscriptions()) {
            child.destroy(true);
        }
        synchronized (m_children) {
            m_children.clear();
        }
        setRelated(null);
        if (removeFromManager && SubscriptionMgr.getSubscription(m_key) == this) {
            SubscriptionMgr.cleanupSubscriptions(this);
        }
        logger().log(".destroyed", true);
    }

    // ------------------------------------------------------------------------------------------
    // children: the subscriptions of sheets and panels opened from this screen

    public List<BaseSubscription> childSubscriptions() {
        synchronized (m_children) {
            return new ArrayList<>(m_children);
        }
    }

    /** The child subscription registered under the key; null when there is none. */
    public BaseSubscription findSubscription(SubscriptionKey key) {
        for (BaseSubscription child : childSubscriptions()) {
            if (child.getKey().equals(key)) {
                return child;
            }
        }
        return null;
    }

    public List<BaseSubscription> children() {
        return childSubscriptions();
    }

    public List<BaseSubscription> getChildren() {
        return childSubscriptions();
    }

    public List<BaseSubscription> getSubscriptions() {
        return childSubscriptions();
    }

    public void addChildSubscription(BaseSubscription child) {
        if (child == null || child == this) {
            return;
        }
        synchronized (m_children) {
            if (!m_children.contains(child)) {
                m_children.add(child);
            }
        }
        child.m_parent = this;
    }

    /** A request of this subscription: a child subscription. */
    public void addRequest(BaseSubscription child) {
        addChildSubscription(child);
    }

    public void addChild(BaseSubscription child) {
        addChildSubscription(child);
    }

    public void addSubscription(BaseSubscription child) {
        addChildSubscription(child);
    }

    public void registerSubscription(BaseSubscription child) {
        addChildSubscription(child);
    }

    /** Drops a child subscription of this one; it is unsubscribed. */
    public void removeSubscription(BaseSubscription child) {
        if (child != null && child.m_parent == this) {
            child.setRelated(null);
        }
    }

    public BaseSubscription getParent() {
        return m_parent;
    }

    /**
     * Sets the parent subscription; null detaches this one from its parent and unsubscribes it, as
     * when the parent screen goes away.
     */
    public void setRelated(BaseSubscription parent) {
        BaseSubscription old = m_parent;
        if (old == parent) {
            return;
        }
        if (old != null) {
            synchronized (old.m_children) {
                old.m_children.remove(this);
            }
        }
        if (parent != null) {
            parent.addChildSubscription(this);
        } else {
            m_parent = null;
            deactivate();
        }
    }

    // ------------------------------------------------------------------------------------------
    // threads

    /**
     * Delivers an event to the UI thread, or keeps it while UI updates are suspended (dropped when
     * raw events are not stored).
     */
    public void postRunnable(Runnable r) {
        synchronized (m_pendingEvents) {
            if (m_rawMode) {
                m_mainHandler.post(r);
            } else if (!shouldSkipPendingUpdates()) {
                m_pendingEvents.add(r);
            }
        }
    }

    /**
     * Whether events posted while UI updates are suspended are dropped rather than kept; by
     * default they are kept when raw events are stored.
     */
    public boolean shouldSkipPendingUpdates() {
        return !m_storeRawEvents;
    }

    private void flushPendingEvents() {
        if (!m_rawMode) {
            return;
        }
        List<Runnable> events;
        synchronized (m_pendingEvents) {
            if (m_pendingEvents.isEmpty()) {
                return;
            }
            events = new ArrayList<>(m_pendingEvents);
            m_pendingEvents.clear();
        }
        for (Runnable r : events) {
            m_mainHandler.post(r);
        }
    }

    /** Runs at once on the UI thread, else posts there. */
    public void runOnUiThread(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            m_mainHandler.post(r);
        }
    }

    public void postToUi(Runnable r) {
        m_mainHandler.post(r);
    }

    public void postToMain(Runnable r) {
        m_mainHandler.post(r);
    }

    public void postOnUiThread(Runnable r) {
        m_mainHandler.post(r);
    }

    public void postToUiThread(Runnable r) {
        m_mainHandler.post(r);
    }

    /** Runs on the worker thread, in order with the other tasks posted there. */
    public void postToWorker(Runnable r) {
        WorkerSubsystem.postTask(r);
    }

    public void enqueue(Runnable r) {
        postToWorker(r);
    }

    /** Redraws the bound screen's views. */
    public void invalidateUi() {
        runOnUiThread(() -> {
            Activity activity = hostActivity();
            if (activity != null && !activity.isFinishing()) {
                activity.getWindow().getDecorView().invalidate();
            }
        });
    }

    // ------------------------------------------------------------------------------------------
    // hooks: data

    /** Requests the data; by default onSubscribe(). */
    public void subscribe() {
        onSubscribe();
    }

    /** Releases the data; by default onUnsubscribe(). */
    public void unsubscribe() {
        onUnsubscribe();
    }

    /** By default loads the screen's data through onLoad(). */
    public void onSubscribe() {
        onLoad();
    }

    /** Drops the data held for the screen, so that it is requested again; called on relogin. */
    public void resetData() {
    }

    /** Loads the screen's data when subscribed. */
    public void onLoad() {
    }

    public void onUnsubscribe() {
    }

    public void onUnsubscribe(BaseFragmentHost host) {
    }

    public void onStart() {
    }

    public void onStop() {
    }

    public void onActivate() {
    }

    public void onDeactivate() {
    }

    public void onActivated() {
    }

    public void onDeactivated() {
    }

    public void onSubscriptionStart() {
    }

    public void onSubscriptionEnd() {
    }

    public void onStartSubscription() {
    }

    public void onStopSubscription() {
    }

    public void startRequests() {
    }

    public void stopRequests() {
    }

    public void subscribeData() {
    }

    public void unsubscribeData() {
    }

    public void subscribeRecords() {
    }

    public void unsubscribeRecords() {
    }

    // hooks: foreground

    public void onResume() {
    }

    public void onPause() {
    }

    public void onResumed() {
    }

    public void onPaused() {
    }

    public void onResumeSubscription() {
    }

    public void onPauseSubscription() {
    }

    public void onSubscriptionResumed() {
    }

    public void onSubscriptionPaused() {
    }

    public void onShow() {
    }

    public void onHide() {
    }

    public void onShowState() {
    }

    public void onHideState() {
    }

    public void onStartView() {
    }

    public void onStopView() {
    }

    // hooks: activity

    public void onActivityCreated(Activity activity) {
    }

    public void onCreate(Activity activity) {
    }

    public void onCreateEmpty(Activity activity) {
    }

    public void bind(Activity activity) {
    }

    public void bindActivity(Activity activity) {
    }

    public void onActivityAttached(Activity activity) {
    }

    public void onAttach(Activity activity) {
    }

    public void hookActivity(Activity activity) {
    }

    public void onActivityBound(Activity activity) {
    }

    public void handleActivityReady(Activity activity) {
    }

    public void onActivityReady(Activity activity) {
    }

    public void onActivityStarted(Activity activity) {
    }

    /** The screen's activity resumed; the pair of onPause(Activity). */
    public void onResume(Activity activity) {
    }

    public void onPause(Activity activity) {
    }

    public void onPauseHook() {
    }

    public void unbind(Activity activity) {
    }

    public void unbindActivity(Activity activity) {
    }

    public void onActivityDetached(Activity activity) {
    }

    public void onDetach(Activity activity) {
    }

    public void onFinishHook(Activity activity) {
    }

    public void onDestroyEmpty(Activity activity) {
    }

    /** A fragment was bound (the last hook of the fragment bind). */
    public void onFragmentReady(BaseFragmentHost host) {
    }

    /** The screen came to the front (true) or went to the background (false). */
    public void onForegroundChanged(boolean foreground) {
    }

    /** The activity was released (the last hook of the unbind). */
    public void detachActivity(Activity activity) {
    }

    /** The activity is finishing (the last hook of destroy). */
    public void cleanupActivity(Activity activity) {
    }

    /** The activity goes to the background (see pause). */
    public void onStop(Activity activity) {
    }

    /** The activity comes to the front (see subscribe). */
    public void onStart(Activity activity) {
    }

    /** Releases the bound activity and fragment; the data stays subscribed. */
    public void release() {
        releaseUi();
    }

    /** Binds the fragment as a visible host. */
    public void attachFragmentHost(BaseFragmentHost host) {
        addHostVisible(host);
    }

    // hooks: fragment

    /** Runs before bind when a fragment is bound. */
    public void preBind(BaseFragmentHost host) {
    }

    public void bind(BaseFragmentHost host) {
    }

    public void bindFragment(BaseFragmentHost host) {
    }

    public void attachFragment(BaseFragmentHost host) {
    }

    public void onFragmentAttached(BaseFragmentHost host) {
    }

    public void onFragmentAttach(BaseFragmentHost host) {
    }

    public void onFragmentAttachedLinks(BaseFragmentHost host) {
    }

    /** The fragment became the bound one (after the bind hooks above). */
    public void onFragmentBound(BaseFragmentHost host) {
    }

    /** The bound fragment was released (before the unbind hooks below). */
    public void onFragmentUnbound(BaseFragmentHost host) {
    }

    public void onFragmentResumed(BaseFragmentHost host) {
    }

    public void onFragmentPaused(BaseFragmentHost host) {
    }

    public void onFragmentPause(BaseFragmentHost host) {
    }

    public void unbindFragment(BaseFragmentHost host) {
    }

    public void onFragmentDetached(BaseFragmentHost host) {
    }

    public void onDetach(BaseFragmentHost host) {
    }

    public void onViewDetached(BaseFragmentHost host) {
    }

    public void onUnbind(BaseFragmentHost host) {
    }

    public void destroy(BaseFragmentHost host) {
    }

    public void onDestroy(BaseFragmentHost host) {
    }

    public void onFragmentDestroyed(BaseFragmentHost host) {
    }

    public void onFragmentDestroy(BaseFragmentHost host) {
    }
}
