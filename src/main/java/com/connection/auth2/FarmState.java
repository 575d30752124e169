package com.connection.auth2;

/**
 * How a farm (service) authenticates the session: the "soft level" codes of the server's
 * authentication config.
 */
public enum FarmState {
    NONE(0),
    PASSWORD(1),
    SOFT(2),
    PERMANENT(3),
    TST(4),
    READ_ONLY(5),
    PUSH(6),
    NOT_VERIFIED(7),
    LEGACY(8),
    FAST_LOGIN(9),
    BLOCKED(10);

    public final int code;

    FarmState(int code) {
        this.code = code;
    }

    public int getCode() {
        return code;
    }

    /** The code as the authentication method number of the protocol. */
    public int getValue() {
        return code;
    }

    public static FarmState fromId(int code) {
        for (FarmState s : values()) {
            if (s.code == code) {
                return s;
            }
        }
        return NONE;
    }

    public static boolean isTst(int softLevel) {
        return softLevel == TST.code;
    }

    public static boolean isSoft(int softLevel) {
        return softLevel == SOFT.code;
    }

    public static boolean isPermanent(int softLevel) {
        return softLevel == PERMANENT.code;
    }
}
