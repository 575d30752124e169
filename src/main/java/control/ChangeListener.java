/*
 * Receives AllowedFeatures changes, with a flag marking the initial delivery; active by default.
 */
package control;

public interface ChangeListener {
    default boolean isActive() {
        return true;
    }

    void onChanged(AllowedFeatures changes, boolean initial);
}
