package calendar;

import android.app.Activity;

import control.Control;

/**
 * Writes a timed step of a screen to the event log: its id, its name and how long it took.
 */
public final class TelemetryHelper {

    private TelemetryHelper() {
    }

    public static void send(String tId, String tName, long startTime, Activity activity) {
        long took = System.currentTimeMillis() - startTime;
        Control.getInstance().eventLog().add(activity.getClass().getSimpleName(), tName + " (" + tId + ") took " + took + " ms");
    }
}
