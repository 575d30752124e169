package control;

import app.studies.StudyProfile;

/**
 * The session controller as the security states and a few screens see it: the study profile
 * of the session, halted contracts, records by key and pending market-data changes and the telemetry. The
 * controller (Control) is the one implementation.
 */
public abstract class AccountKey {

    public static AccountKey getInstance() {
        return Control.instance;
    }

    public static boolean isPaperMode() {
        return Control.paperMode;
    }

    /** The study (chart formatting) profile of the session. */
    public abstract StudyProfile getStudyProfile();

    public abstract void haltContract(int conid, String symbol);

    /** Sends the market-data changes collected meanwhile. */
    public abstract void flushPending();

    public abstract Record getRecordByKey(String key);

    /** The telemetry of the session. */
    public abstract TelemetryManager getParametersSink();
}
