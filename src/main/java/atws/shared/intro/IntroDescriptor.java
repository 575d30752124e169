/*
 * Holds one intro's id, state and display time, decides whether it may be shown, and saves and
 * restores state and display time as JSON. Managers call startTimer to schedule the first display
 * delay ms ahead, expireIfNeeded to close it after displayDuration, and setState or setDone as the
 * user acts.
 */
package atws.shared.intro;

import control.AllowedFeatures;

import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class IntroDescriptor {

    public final long delay;
    public final long displayDuration;

    public final String id;
    public State state = State.STATE_INITIAL;
    public long displayTime;

    public IntroDescriptor(String id) {
        this(id, 0, 0);
    }

    public IntroDescriptor(String id, long delay, long displayDuration) {
        this.id = id;

        this.delay = delay;
        // A zero duration keeps expiry off; with the short-expiry feature enabled any nonzero
        // duration becomes 1000 ms.
        if (displayDuration == 0) {
            displayDuration = 0; // life timer is disabled
        } else if (AllowedFeatures.simulateShortIntroExpiry.isEnabled(true)) {
            displayDuration = TimeUnit.SECONDS.toMillis(1);
        }
        this.displayDuration = displayDuration;
    }

    public boolean shouldShow() {
        // A displayTime of 0 means no timer is set yet, so the intro is showable at once unless
        // DONE or unavailable.
        return state != State.DONE && (displayTime == 0 || displayTime <= System.currentTimeMillis()) && isAvailable();
    }

    public boolean isAvailable() {
        return true;
    }

    public void setDone(boolean isDone) {
        setState(isDone ? State.DONE : State.STATE_CAN_BE_SHOWN);
    }

    public State getDoneState() {
        return State.DONE;
    }

    public JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        fillJson(json);
        return json;
    }

    public void fillJson(JSONObject json) throws JSONException {
        json.put("ID", id);
        // State is saved as its numeric key, so these keys must stay stable for stored data to
        // read back.
        json.put("ST", state.key());
        json.put("DTIME", displayTime);
    }

    public String getId() {
        return id;
    }

    public final void setDisplayTime(long displayTime) {
        this.displayTime = displayTime;
    }

    public void readFrom(JSONObject json) throws JSONException {
        // id is not read back; it comes from the constructor. A key other than 0, 1 or 3 leaves
        // state null.
        state = State.getByKey(json.getInt("ST"));

        displayTime = json.getLong("DTIME");
    }

    public void startTimer() {
        // Sets the time only once and only when expiry is on: delay 5000 at time T gives
        // displayTime T+5000, and the intro stays hidden until then.
        if (displayTime == 0 && displayDuration != 0) {
            setDisplayTime(System.currentTimeMillis() + delay);
        }
    }

    public State getState() {
        return state;
    }

    public void setState(State state) {
        this.state = state;
    }

    /** When the intro expires: displayTime + displayDuration, 0 when it doesn't expire. */
    public long expireTime() {
        return displayTime != 0 && displayDuration != 0 ? displayTime + displayDuration : 0;
    }

    public void expireIfNeeded() {
        long currentTime = System.currentTimeMillis();
        if (displayTime != 0 && displayDuration != 0) {
            // Example: displayTime 1000, duration 500, now 1600 gives 1500 < 1600, so done; at now
            // 1500 exactly it is not.
            if ((displayTime + displayDuration) < currentTime) {
                setState(getDoneState());
            }
        }
    }

    @Override
    public String toString() {
        return "IntroDescriptor{" +
                "id='" + id + '\'' +
                ", state=" + state +
                ", INITIAL_DISPLAY_TIME_KEY=" + displayTime +
                '}';
    }

    public enum State {
        STATE_INITIAL(0),
        STATE_CAN_BE_SHOWN(1),
        DONE(3);

        private int m_key;

        State(int key) {
            m_key = key;
        }

        public static State getByKey(int key) {
            for (State state : values()) {
                if (state.m_key == key) {
                    return state;
                }
            }
            return null;
        }

        public int key() {
            return m_key;
        }
    }
}
