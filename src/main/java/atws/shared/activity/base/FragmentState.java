/*
 * Tracks a fragment's lifecycle in the bit mask inherited from ActivityStateMask, adding attached
 * and view-destroyed bits and logging the whole state through the given logger after each change.
 * Combined checks report whether the fragment is live or frozen, while the activity-only finishing
 * and alive checks throw IllegalArgumentException.
 */
package atws.shared.activity.base;

import app.logging.Logger;

import androidx.fragment.app.Fragment;

public class FragmentState extends ActivityStateMask {
    /**
     * Passes null to the parent; the fragment and logger are kept in this class instead.
     */
    public FragmentState(Fragment f, Logger logger) {
        super(null);
        fragment = f;
        this.logger = logger;
    }

    public Fragment fragment;
    public final Logger logger;

    /**
     * Single bits: 1L << 6 is 64 and 1L << 7 is 128; hasAll tests them within the inherited mask.
     */
    final static long STATE_ATTACHED = 1L << 6;
    final static long STATE_VIEW_DESTROYED = 1L << 7;

    public void markViewDestroyed() {
        addFlags(STATE_VIEW_DESTROYED);
        logState("View destroyed");
    }

    public boolean isViewDestroyed() {
        return (hasAll(STATE_VIEW_DESTROYED));
    }

    public void markViewCreated() {
        removeFlags(STATE_VIEW_DESTROYED);
        logState("View created");
    }

    public void markAttached() {
        addFlags(STATE_ATTACHED);
        logState("Attached");
    }

    public boolean isAttached() {
        return hasAll(STATE_ATTACHED);
    }

    /**
     * Detaching also drops the fragment reference, so fragment is null afterwards.
     */
    public void markDetached() {
        removeFlags(STATE_ATTACHED);
        logState("Detached");
        fragment = null;
    }

    /** The fragment is live: attached, created and shown, so its subscription may run. */
    public boolean isLoggedIn() {
        return isAttached() && isCreated() && isVisible();
    }

    /** The fragment's state is being saved or it is destroyed: its views must stay as they are. */
    public boolean isFrozen() {
        return isSavingInstanceState() || isDestroyed();
    }

    @Override
    public void markFinishing() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }
    @Override
    public boolean isFinishing() {
        throw new IllegalArgumentException("Finished state is not applicable to Fragment");
    }

    @Override
    public boolean isAlive() {
        throw new IllegalArgumentException("Check is not applicable to Fragment");
    }

    @Override
    public void logState(String stateName) {
        logger.log("FragmentStateMask. New state is:" + stateName + ". States: " + this);
    }

    @Override
    public String toString() {
        // Lists set states in a fixed order, each followed by a space, for example "attached
        // created visible "; empty when none are set.
        StringBuilder sb = new StringBuilder();
        if (isAttached()) {
            sb.append("attached ");
        }
        if (isCreated()) {
            sb.append("created ");
        }
        if (isPaused()) {
            sb.append("paused ");
        }
        if (isVisible()) {
            sb.append("visible ");
        }
        if (isSavingInstanceState()) {
            sb.append("save instance ");
        }
        if (isDestroyed()) {
            sb.append("destroyed ");
        }

        return sb.toString();
    }
}
