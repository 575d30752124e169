/*
 * Returns the list that i_2.a gives for a one-item array.
 */
package atws.shared.ui.table;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ListHelper {
 
 public static List listOf(Object element) {
  return i_2.a(new Object[]{element});
 }
 
}
