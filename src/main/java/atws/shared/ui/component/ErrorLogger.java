package atws.shared.ui.component;

/**
 * The screen that says whether privacy mode is on; privacy-aware views find it through their
 * context.
 */
public interface ErrorLogger {
    boolean isPrivacyModeOn();
}
