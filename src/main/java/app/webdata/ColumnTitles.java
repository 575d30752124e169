/*
 * Holds one column's position, its descriptor and two candidate titles. names lists whichever
 * titles are non-null, primary first, as an unmodifiable copy. getDisplayName picks the primary
 * title only when preferred is Boolean.TRUE.
 */
package app.webdata;

import column.WebAppColumnsDescriptorWrapper;

import java.util.ArrayList;
import java.util.List;

public class ColumnTitles {

  public final int position;
  public final WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor;
  public final List<String> names;
  public final String primaryName;
  public final String fallbackName;
  public final Boolean preferred;

  public ColumnTitles(final int position, final WebAppColumnsDescriptorWrapper.ColumnDescriptor descriptor,
                      final String primaryName, final String fallbackName, final Boolean preferred) {
    this.position = position;
    this.descriptor = descriptor;
    this.primaryName = primaryName;
    this.fallbackName = fallbackName;
    this.preferred = preferred;

    // Null titles are skipped because unmodifiableCopy rejects null elements; with both titles
    // null, names is empty.
    final List<String> copy = new ArrayList<>();
    if (primaryName != null) {
      copy.add(primaryName);
    }
    if (fallbackName != null) {
      copy.add(fallbackName);
    }
    names = ImmutableLists.unmodifiableCopy(copy);
  }

  public List<String> getNames() {
    return names;
  }

  public WebAppColumnsDescriptorWrapper.ColumnDescriptor getDescriptor() {
    return descriptor;
  }

  /**
   * A null or false preferred gives the fallback name, which may itself be null.
   */
  public String getDisplayName() {
    return Boolean.TRUE.equals(preferred) ? primaryName : fallbackName;
  }

  public int getPosition() {
    return position;
  }

  public String getPrimaryName() {
    return primaryName;
  }

  public String getFallbackName() {
    return fallbackName;
  }

  public Boolean getPreferred() {
    return preferred;
  }
}
