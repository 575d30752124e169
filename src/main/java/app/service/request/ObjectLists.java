/*
 * Builds a List from exactly five objects by passing them as one array to i_2.a.
 */
package app.service.request;

import androidx.camera.core.i_2;

import java.util.List;

public abstract class ObjectLists {

    public static List of(Object item1, Object item2, Object item3, Object item4, Object item5) {
        return i_2.a(new Object[] { item1, item2, item3, item4, item5 });
    }
}
