package timing;

/**
 * Maps an index to the piece of text for it; null ends the walk (see AppState.transformIndices).
 */
public interface IndexMapper {
    Object map(Object input);
}
