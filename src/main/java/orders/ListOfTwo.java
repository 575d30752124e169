package orders;

import androidx.camera.core.i_2;

import java.util.List;

/**
 * Builds a List from two arguments, in order, through i_2.a.
 */
public abstract class ListOfTwo {
  public static List of(Object paramObject1, Object paramObject2) {
    return i_2.a(new Object[] { paramObject1, paramObject2 });
  }
}
