package timing;

/**
 * Picks one entry out of a token list; null when none fits.
 */
public interface TokenSelector {
    Object select(Object list);
}
