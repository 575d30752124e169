/*
 * Lets a pager adapter report its selected page to refreshViewPager.
 */
package atws.util;

public interface SelectedIndexProvider {
    int currentIndex();
}
