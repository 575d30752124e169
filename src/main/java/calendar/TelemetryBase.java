package calendar;

/**
 * A screen that reports how long a step of its web app took.
 */
public interface TelemetryBase {
    void logTelemetry(String tId, String tName, long startTime);
}
