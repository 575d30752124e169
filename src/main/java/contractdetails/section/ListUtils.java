/*
 * Passes a one-element array holding element to i_2.a and returns its List.
 */
package contractdetails.section;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ListUtils
{
  public static List asList( final Object element )
  {
    return i_2.a( new Object[]{ element } );
  }
}
