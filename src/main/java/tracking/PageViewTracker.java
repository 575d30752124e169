package tracking;

import control.Control;

/**
 * Reports the page views of one screen: each view of a page is sent as an "open" telemetry event
 * of the screen, with the page's name as the item.
 */
public class PageViewTracker {

    public final String screen;

    public PageViewTracker(Object screen) {
        this.screen = TelemetryUtils.getName(screen);
    }

    public void trackPageView(String page) {
        Control.getInstance().getParametersSink().sendEventOpen(screen, page);
    }
}
