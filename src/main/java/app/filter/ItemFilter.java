package app.filter;

import java.util.List;

/**
 * Defines a filter logic
 */
public interface ItemFilter {
  /**
   * Returns filter result.
   * @param items items to filter.
   */
  List filter(List items);

  /**
   * Returns true if specified string matches filter rules.
   * @param s string to check.
   * @return true if specified string matches filter rules.
   */
  boolean matches(String s);

  /**
   *
   * @return an amount of items this filter relates to.
   */
  int getCount();
}
