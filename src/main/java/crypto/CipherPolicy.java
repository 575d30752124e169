package crypto;

/**
 * Which texts the letter scrambling of utils.StringUtils cannot take and must go through the
 * cipher instead.
 */
public abstract class CipherPolicy {
    /**
     * The letter scrambling takes at most 63 plain ASCII characters.
     */
    public static final int MAX_LETTERS = 63;

    /**
     * The letters of the scrambling's key (in utils.StringUtils): it is hidden in this source and
     * reads as empty, so the scrambling takes no letter and every text goes through the cipher.
     */
    public static final int KEY_LETTERS = 0;

    public static boolean requiresCipher(String text) {
        if (text.length() > MAX_LETTERS || text.length() > KEY_LETTERS) {
            return true;
        }
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) >= 0x80) {
                return true;
            }
        }
        return false;
    }
}
