/*
 * Maps list positions and records pairs of original and inversed positions.
 */
package atws.shared.util;

@SuppressWarnings({"UnusedDeclaration"})
public interface PositionMapper {
    Integer mapPosition(int position);
    void setPositionPair(int original, int inversed);
}
