/*
 * Holds a mutable pair of first and last visible positions, with value equality over both.
 */
package viewport;

public final class ViewPortData {

  public int firstVisible;
  public int lastVisible;

  public ViewPortData(int fPos, int lPos) {
    this.firstVisible = fPos;
    this.lastVisible = lPos;
  }

  public final ViewPortData copy(int fPos, int lPos) {
    // Builds a new pair from the given positions; this instance's values are not used.
    return new ViewPortData(fPos, lPos);
  }

  /**
   * A new pair with this instance's values.
   */
  public final ViewPortData copy() {
    return copy(this.firstVisible, this.lastVisible);
  }

  public final int getFirstVisible() {
    return this.firstVisible;
  }

  public final int getLastVisible() {
    return this.lastVisible;
  }

  public final void setFirstVisible(int firstVisible) {
    this.firstVisible = firstVisible;
  }

  public final void setLastVisible(int lastVisible) {
    this.lastVisible = lastVisible;
  }

  @Override
  public int hashCode() {
    // Example: (2, 5) hashes to 2 * 31 + 5 = 67. Because both fields are mutable and feed the
    // hash, changing one while the object is a hash key makes it unfindable.
    return Integer.hashCode(this.firstVisible) * 31 + Integer.hashCode(this.lastVisible);
  }

  @Override
  public boolean equals(Object other) {
    // The same object is equal at once; otherwise both positions must match.
    if (this != other) {
      if (!(other instanceof ViewPortData)) {
        return false;
      }

      ViewPortData that = (ViewPortData) other;
      if (this.firstVisible != that.firstVisible) {
        return false;
      }

      if (this.lastVisible != that.lastVisible) {
        return false;
      }
    }

    return true;
  }

  @Override
  public String toString() {
    return "ViewPortData(firstVisiblePosition=" + this.firstVisible + ", lastVisiblePosition=" + this.lastVisible + ")";
  }
}
