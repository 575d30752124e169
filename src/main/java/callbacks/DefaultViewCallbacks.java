package callbacks;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import ui.callbacks.ActionHandler;
import ui.callbacks.ViewCallbacks;

/**
 * Keeps the tabs' handlers by label and keeps exactly the shown tab active while the view is
 * started: showing another tab dismisses the old one and clicks the new one; stopping
 * dismisses the shown tab and starting clicks it again.
 */
public class DefaultViewCallbacks implements ViewCallbacks {

    private final Map<String, ActionHandler> handlers = new ConcurrentHashMap<>();
    private String shownTab;
    private boolean started;

    @Override
    public void setHandler(ActionHandler handler) {
        handlers.put(handler.getLabel(), handler);
        if (started && Objects.equals(shownTab, handler.getLabel())) {
            handler.onClick();
        }
    }

    /**
     * Shows the tab of that label.
     */
    @Override
    public void showMessage(String tabLabel) {
        if (Objects.equals(shownTab, tabLabel)) {
            return;
        }
        if (started) {
            ActionHandler old = shownTab != null ? handlers.get(shownTab) : null;
            if (old != null) {
                old.onDismiss();
            }
        }
        shownTab = tabLabel;
        if (started) {
            ActionHandler shown = handlers.get(tabLabel);
            if (shown != null) {
                shown.onClick();
            }
        }
    }

    @Override
    public void onStart() {
        started = true;
        ActionHandler shown = shownTab != null ? handlers.get(shownTab) : null;
        if (shown != null) {
            shown.onClick();
        }
    }

    @Override
    public void onStop() {
        started = false;
        ActionHandler shown = shownTab != null ? handlers.get(shownTab) : null;
        if (shown != null) {
            shown.onDismiss();
        }
    }
}
