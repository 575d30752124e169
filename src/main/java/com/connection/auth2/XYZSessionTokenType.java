package com.connection.auth2;

/**
 * Kinds of stored session tokens. Each kind has an id (its wire number) and a bit in the token
 * masks the server and the client exchange (xyzMaskId = 1 &lt;&lt; id; NONE has no bit).
 */
public enum XYZSessionTokenType {
    NONE(0, "NONE"),
    SOFT_TOKEN(1, "ST"),
    PERM_TOKEN(2, "PST"),
    TST_TOKEN(3, "TST"),
    TST_PIN_TOKEN(4, "TSTPIN"),
    ZENITH_KEY(5, "ZK"),
    K_IN_MEMORY(6, "K"),
    SST_TOKEN(7, "SST");

    public final int id;
    public final String tokenName;

    XYZSessionTokenType(int id, String tokenName) {
        this.id = id;
        this.tokenName = tokenName;
    }

    public int id() {
        return id;
    }

    public String tokenName() {
        return tokenName;
    }

    public long xyzMaskId() {
        return id == 0 ? 0 : 1L << id;
    }

    public static XYZSessionTokenType byId(int id) {
        for (XYZSessionTokenType t : values()) {
            if (t.id == id) {
                return t;
            }
        }
        return null;
    }

    /** By token name or constant name, ignoring case; null when unknown. */
    public static XYZSessionTokenType byName(String name) {
        if (name != null) {
            for (XYZSessionTokenType t : values()) {
                if (t.tokenName.equalsIgnoreCase(name) || t.name().equalsIgnoreCase(name)) {
                    return t;
                }
            }
        }
        return null;
    }

    /** The kind whose mask bit is the lowest bit set in the mask; null for none. */
    public static XYZSessionTokenType byXyzMaskId(long mask) {
        for (XYZSessionTokenType t : values()) {
            if (t.id != 0 && (mask & t.xyzMaskId()) != 0) {
                return t;
            }
        }
        return null;
    }

    public boolean isSoft() {
        return this == SOFT_TOKEN || this == SST_TOKEN;
    }

    public boolean isPermanentToken() {
        return this == PERM_TOKEN;
    }

    public boolean isTstToken() {
        return this == TST_TOKEN || this == TST_PIN_TOKEN;
    }

    public boolean isPermanentOrTstToken() {
        return isPermanentToken() || isTstToken();
    }

    public boolean isZenith() {
        return this == ZENITH_KEY;
    }

    /** Tokens that are kept only in memory cannot fall back to the weaker encryption. */
    public boolean isFallbackEncryptionAllowed() {
        return this != K_IN_MEMORY && this != ZENITH_KEY;
    }

    /** Appended to the hardware info a token of this kind is bound to. */
    public String hardwareInfoSuffix() {
        return "/" + tokenName;
    }
}
