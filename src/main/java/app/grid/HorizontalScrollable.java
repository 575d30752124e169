/*
 * Adds setting and resetting of the horizontal offset to the read-only provider.
 */
package app.grid;

public interface HorizontalScrollable extends HorizontalOffsetProvider {

    void reset();

    @Override
    int getHorizontalOffset();

    void setHorizontalOffset(int offset);
}
