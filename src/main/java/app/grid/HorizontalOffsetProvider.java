/*
 * Supplies a single integer horizontal offset; it offers no way to change it.
 */
package app.grid;

public interface HorizontalOffsetProvider {

    int getHorizontalOffset();
}
