/*
 * Builds an unmodifiable set of two objects through SetUtils.
 */
package atws.shared.ui;

import app.contractsearch.SetUtils;

import java.util.Set;

public abstract class ObjectSets {

    public static Set setOfTwo(Object one, Object two) {
        return SetUtils.unmodifiableSetOf(new Object[]{one, two});
    }
}
