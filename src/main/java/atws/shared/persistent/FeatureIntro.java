package atws.shared.persistent;

import storage.AvailabilityRecord;

/**
 * Introductions of new features, shown once per installation. Each intro keeps its state and when
 * it was last shown; FeatureIntroManager stores them as records (field 1 holds the name).
 */
public enum FeatureIntro {
    MTA(10, true);

    public enum State {
        STATE_INITIAL,
        STATE_TO_BE_SHOWN,
        STATE_SHOWN,
        STATE_LATER
    }

    private static final long DAY_MS = 24L * 60 * 60 * 1000;

    private final int m_priority;
    private final boolean m_need24HourWait;
    private State m_state = State.STATE_INITIAL;
    private long m_shownTime;

    FeatureIntro(int priority, boolean need24HourWait) {
        m_priority = priority;
        m_need24HourWait = need24HourWait;
    }

    public int priority() {
        return m_priority;
    }

    public boolean need24HourWait() {
        return m_need24HourWait;
    }

    public State state() {
        return m_state;
    }

    public void state(State state) {
        m_state = state;
    }

    /**
     * Not shown yet, and a postponed intro only once a day has passed.
     */
    public boolean canBeShown() {
        return m_state != State.STATE_SHOWN && !(m_state == State.STATE_LATER && wasShownLessThan24hAgo());
    }

    public boolean isShown() {
        return m_state == State.STATE_SHOWN;
    }

    public void markShown() {
        m_state = State.STATE_SHOWN;
        m_shownTime = System.currentTimeMillis();
        save();
    }

    /**
     * Postponed: it comes back after a day.
     */
    public void showLater() {
        m_state = State.STATE_LATER;
        m_shownTime = System.currentTimeMillis();
        save();
    }

    public boolean wasShownLessThan24hAgo() {
        return m_shownTime != 0 && System.currentTimeMillis() - m_shownTime < DAY_MS;
    }

    /**
     * A new user sees the feature from the start, so the intro itself is not needed.
     */
    public void applyDefaultsForNewUser() {
        m_shownTime = 0;
    }

    /**
     * An upgrading user gets the intro without the 24 hour wait of an earlier one.
     */
    public void applyDefaultsForUpgradeUser() {
        m_shownTime = 0;
    }

    public String encode() {
        AvailabilityRecord record = new AvailabilityRecord();
        record.putString(1, name());
        record.putString(2, m_state.name());
        record.putLong(3, m_shownTime);
        return record.serialize();
    }

    public void init(AvailabilityRecord record) {
        String state = record.getString(2);
        try {
            m_state = state != null ? State.valueOf(state) : State.STATE_INITIAL;
        } catch (IllegalArgumentException e) {
            m_state = State.STATE_INITIAL;
        }
        m_shownTime = record.getLong(3);
    }

    private static void save() {
        SharedPersistentStorage storage = SharedPersistentStorage.getInstance();
        if (storage != null) {
            storage.saveFeatureIntro();
        }
    }
}
