/*
 * A base for framed protocol messages that holds a version and a message type and builds the
 * header both are written into. It also defines the NS message type codes shared by the parser and
 * the requests, and picks the protocol version from configuration.
 */
package fix.session;

import utils.ConfigHolder;

public abstract class FixMessageBase {
    public static final String SEPARATOR = String.valueOf(';');

    public static final int NS_ERROR_RESPONSE = 519;
    public static final int NS_SECURE_REDIRECT = 524;
    public static final int NS_SECURE_CONNECTION_START = 533;
    public static final int NS_SECURE_MESSAGE = 534;
    public static final int NS_SECURE_ERROR = 535;
    public static final int NS_KEY_EXCHANGE_REQUEST = 532;

    /**
     * This field is mutable; getVersion returns it only when ConfigHolder reports the version as
     * overridden, and returns 0x33 otherwise.
     */
    public static int defaultVersion = 0x33;
    public final int versionMajor;
    public final int msgType;

    public FixMessageBase(int version, int msgType) {
        this.versionMajor = version;
        this.msgType = msgType;
    }

    public static boolean isSupportedVersion(int v) {
        return v >= 0x2b;
    }

    public static int getVersion() {
        return ConfigHolder.instance().isFixVersionOverridden()
                ? FixMessageBase.defaultVersion
                : 0x33;
    }

    public static boolean isVersionAtLeast49() {
        return getVersion() >= 0x31;
    }


    public int compareVersionPart(int part, int otherPart) {
        // This is not a sign comparison: equal parts give 0, and otherwise the first part is
        // returned as it is, so (51, 38) gives 51.
        return part == otherPart ? 0 : part;
    }

    public String buildHeader() {
        StringBuffer ss = new StringBuffer("#%#%");
        ss.append("0000");
        String prefix = getPrefix();
        if (prefix != null) {
            ss.append(prefix);
        }
        // Writes the type and then the version; msgType 38 with version 51 gives "#%#%000038;51;".
        ss.append(Integer.toString(this.msgType)).append(';').append(Integer.toString(this.versionMajor)).append(';');
        return ss.toString();
    }

    public int getMsgType() {
        return this.msgType;
    }

    public final String getPrefix() {
        return null;
    }
}
