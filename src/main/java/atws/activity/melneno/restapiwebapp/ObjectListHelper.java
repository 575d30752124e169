/*
 * Wraps one object, null included, in a fixed-size one-element list.
 */
package atws.activity.melneno.restapiwebapp;

import java.util.Arrays;
import java.util.List;

public abstract class ObjectListHelper
{
    public static List asList( Object object )
    {
        return Arrays.asList( new Object[]{ object } );
    }
}
