/*
 * Makes read-only copies of collections.
 */
package app.webdata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public abstract class ImmutableLists {

  /**
   * Create a list copy and wrap it as immutable
   */
  public static <T> List<T> unmodifiableCopy(final Collection<T> list) {
    final List<T> copy = new ArrayList<>(list.size());
    // requireNonNull makes any null element throw NullPointerException, so the result never holds
    // nulls, and later changes to the source never show in it.
    list.forEach(it -> copy.add(Objects.requireNonNull(it)));
    return Collections.unmodifiableList(copy);
  }
}
