/*
 * Builds an unmodifiable set from an array and rejects nulls and duplicates; for example, {a, b,
 * a} throws IllegalArgumentException naming a.
 */
package app.contractsearch;

import java.util.Collections;
import java.util.HashSet;
import java.util.Objects;
import java.util.Set;

abstract public class SetUtils {
	public static Set unmodifiableSetOf(Object[] elements) {
		Set set = new HashSet<>(elements.length);
		for (Object e : elements)
			if (!set.add(Objects.requireNonNull(e)))
				throw new IllegalArgumentException("duplicate element: " + e);
		return Collections.unmodifiableSet(set);
	}
}
