/*
 * Holds an ordered list of Integer tags in a copy-on-write list, whose iterators work on a
 * snapshot and never throw ConcurrentModificationException. The adding methods skip tags already
 * present and return this for chaining, while the array and copy constructors take their input
 * unchanged. getFlags and flags hand out the live list, so changes made through them show here.
 */
package app.impact.icons;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlagSet {
	public final List flags;
	public static final FlagSet EMPTY = new FlagSet();

	public FlagSet() {
		flags = new CopyOnWriteArrayList();
	}

	@SuppressWarnings("unchecked")
	public FlagSet(Integer ... tagsToUse) {
		// The array is copied unchanged, so new FlagSet(1, 1) holds two 1s.
		flags = tagsToUse != null ? new CopyOnWriteArrayList(tagsToUse) : new CopyOnWriteArrayList();
	}

	@SuppressWarnings("unchecked")
	public FlagSet(FlagSet anotherSet) {
		flags = anotherSet != null ? new CopyOnWriteArrayList(anotherSet.getFlags()) : new CopyOnWriteArrayList();
	}

	/**
	 * Goes through merge, so duplicates across the given sets collapse, and null sets are skipped.
	 */
	public FlagSet(FlagSet ... others) {
		flags = new CopyOnWriteArrayList();
		if (others != null) {
			for (FlagSet other : others) {
				merge(other);
			}
		}
	}

	/**
	 * The tags of the given fields, in order; null entries are skipped.
	 */
	public FlagSet(MarketDataField[] fields) {
		flags = new CopyOnWriteArrayList();
		if (fields != null) {
			for (MarketDataField field : fields) {
				if (field != null) {
					addFlag((Integer) field.getValue());
				}
			}
		}
	}

	public FlagSet(FlagSet base, Collection tagsToAdd) {
		this(base);
		addAll(tagsToAdd);
	}

	public FlagSet addFlag(Integer flag) {  // add to 'this' object
		// contains compares with equals, so a separately boxed 700 still counts as present. The
		// scan is linear in the list size.
		if (!flags.contains(flag)) {  // can be slow if there are a lot of flags
			flags.add(flag);
		}
		return this;
	}

	public FlagSet add(Integer flag) {
		return addFlag(flag);
	}

	public FlagSet addAll(FlagSet anotherSet) {
		return merge(anotherSet);
	}

	public FlagSet merge(FlagSet anotherSet) {  // add to 'this' object
		if (anotherSet == null) return this;
		return addAll(anotherSet.getFlags());
	}

	public FlagSet addAll(Collection tagsToAdd) {   // add to 'this' object
		if (tagsToAdd == null)
			return this;
		for (Object aTagsToAdd : tagsToAdd) {
			addFlag((Integer) aTagsToAdd); // can be slow if there are a lot of new tags
		}
		return this;
	}

	public void clear() {
		flags.clear();
	}

	public Collection getFlags() {
		return flags;
	}

	@SuppressWarnings("unchecked")
	public List<Integer> flags() {
		return flags;
	}

	@Override
	public String toString() {
		// An empty set prints [] without the prefix, while a non-empty one prints, for example,
		// Int Flags [18, 19].
		if (flags.isEmpty()) {
			return "[]";
		}
		final int estimatedInitialCapacity = flags.size() * 16;
		final StringBuilder result = new StringBuilder(estimatedInitialCapacity);
		result.append("Int Flags [");
		for (Iterator iterator = flags.iterator(); iterator.hasNext();) {
			Integer i = (Integer) iterator.next();
			result.append(i.intValue());
			if (iterator.hasNext()) {
				result.append(", ");
			}
		}
		result.append(']');
		return result.toString();
	}
}
