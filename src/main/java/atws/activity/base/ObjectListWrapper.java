/*
 * One static method that packs its argument into a one-element array and returns the List the
 * helper builds from it.
 */
package atws.activity.base;

import java.util.List;

public abstract class ObjectListWrapper {
  public static List toList(Object object) {
    return androidx.camera.core.i_2.a(new Object[]{object});
  }
}
