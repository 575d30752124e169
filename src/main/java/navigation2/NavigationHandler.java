package navigation2;

import android.os.Bundle;

/**
 * Decides whether a route may be opened and opens screens by class with a Bundle of arguments.
 */
public interface NavigationHandler {

    /**
     * Determines whether navigation to the specified screen is allowed.
     *
     * @param route The target screen route.
     * @return true if navigation is allowed, false otherwise.
     */
    boolean canNavigate(String route);

    /**
     * Opens the specified screen.
     *
     * @param screenClass The destination screen class.
     * @param args        Arguments to pass to the destination screen.
     */
    void openScreen(Class<?> screenClass, Bundle args);

    /**
     * Retrieves the screen class.
     *
     * @return The screen class.
     */
    Class<?> getScreenClass();

    }
