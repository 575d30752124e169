package callbacks;

import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import ui.callbacks.ActionHandler;
import ui.callbacks.ViewCallbacks;

/**
 * Keeps the tabs' handlers by label and keeps exactly the shown tab active while the owner is
 * active: showing another tab dismisses the old one and clicks the new one; the owner's
 * deactivation (onStart) dismisses the shown tab and its activation (onStop) clicks it again.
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

    /**
     * The owner is no longer active (ScreenerHomeSubscription calls it from onDeactivate): the shown
     * tab is dismissed.
     */
    @Override
    public void onStart() {
        if (!started) {
            return;
        }
        started = false;
        ActionHandler shown = shownTab != null ? handlers.get(shownTab) : null;
        if (shown != null) {
            shown.onDismiss();
        }
    }

    /** The owner is active (ScreenerHomeSubscription calls it from onActivate): the shown tab is clicked. */
    @Override
    public void onStop() {
        if (started) {
            return;
        }
        started = true;
        ActionHandler shown = shownTab != null ? handlers.get(shownTab) : null;
        if (shown != null) {
            shown.onClick();
        }
    }
}
