package tracking;

import atws.activity.base.ToolbarHelper;

import control.Control;

/**
 * Reports the screens the user opens: each tracked screen (by its toolbar host) is sent as an
 * "open" telemetry event.
 */
public final class EventTracker {

    public static final EventTracker INSTANCE = new EventTracker();
    public static final EventTracker tracker = INSTANCE;

    private EventTracker() {
    }

    public static void track(ToolbarHelper screen) {
        if (screen != null) {
            Control.getInstance().getParametersSink().sendEventOpen(TelemetryUtils.getName(screen), null);
        }
    }

    public void register(ToolbarHelper screen) {
        track(screen);
    }
}
