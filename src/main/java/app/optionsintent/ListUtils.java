/*
 * Wraps one object in an array and hands it to a helper that returns a list.
 */
package app.optionsintent;

import androidx.camera.core.i_2;

import java.util.List;

abstract public class ListUtils {
	public static List singletonList(Object o) {
		return i_2.a(new Object[]{o});
	}
}
