package orders;

import androidx.camera.core.i_2;

import java.util.List;

/**
 * Builds a List from exactly seven arguments, passing them in call order as one array to i_2.a and
 * returning its result.
 */
public abstract class ListOfSevenAlt {
  public static List of(Object paramObject1, Object paramObject2, Object paramObject3, Object paramObject4, Object paramObject5, Object paramObject6, Object paramObject7) {
    return i_2.a(new Object[] { paramObject1, paramObject2, paramObject3, paramObject4, paramObject5, paramObject6, paramObject7 });
  }
}
