package atws.activity.base;

import android.app.Activity;

/**
 * A class which provides an implementation for handling the key events
 */
public abstract class KeyActionHandler
{
    public static KeyActionHandler instance;

    /**
     * Null until some handler calls setInstance.
     */
    public static KeyActionHandler getInstance()
    {
        return instance;
    }

    /**
     * An instance method writing the shared static field; the last caller wins.
     */
    public void setInstance(KeyActionHandler keyActionHandler)
    {
        instance = keyActionHandler;
    }

    /**
     * Handle the key event
     * @param key key pressed
     * @param activity parent activity
     */
    public abstract void handleKey( char key, Activity activity );
}
