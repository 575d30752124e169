package conid;

/**
 * Checks on numeric contract ids.
 */
public final class ConIdUtils {

    private ConIdUtils() {
    }

    /**
     * True for no conid: null, 0, or Integer.MAX_VALUE, which ComboContract.parseConId gives for
     * a key without a readable conid.
     */
    public static boolean isNullOrEmpty(Integer conId) {
        return conId == null || conId == 0 || conId == Integer.MAX_VALUE;
    }
}
