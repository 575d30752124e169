package atws.activity.melneno.restapiwebapp;

import androidx.camera.core.i_2;

import java.util.List;

/**
 * Wraps the single argument in a one-element array before passing it on.
 */
public abstract class ObjectListHelper
{
    public static List asList( Object object )
    {
        return i_2.a( new Object[]{ object } );
    }
}
