/*
 * Represents a second-factor authentication token, written as text such as "5.2a": a numeric id,
 * an optional numeric subtype after a dot, and an optional letter suffix. parse splits that text
 * into its three parts. The constructor then looks up a human-readable name in a caller-supplied
 * map whose keys use the same text form that buildDisplayName rebuilds. toTokenString writes the
 * parts back in that form. equals and hashCode compare only the three parts and ignore the display
 * name.
 */
package app.auth;

import android.util.Log;

import java.io.Serializable;
import java.util.Collections;
import java.util.Map;

import timing.AppState;

public class AuthToken implements Serializable {

    /**
     * Id 0 skips the name lookup, so this token's display name is "" and toTokenString gives "0".
     */
    public static final AuthToken EMPTY = new AuthToken(0, 0, "", Collections.<String, String> emptyMap());
    public static final AuthToken TOKEN_5_2_A = new AuthToken(5, 2, "a", Collections.<String, String> emptyMap());
    public static final AuthToken TOKEN_5_2_I = new AuthToken(5, 2, "i", Collections.<String, String> emptyMap());
    public static final AuthToken TOKEN_4_2 = new AuthToken(4, 2, null, Collections.<String, String> emptyMap());
    /** The challenge/response device token ("5.4"), whose challenge the session keeps. */
    public static final AuthToken SDSA = new AuthToken(5, 4, null, Collections.<String, String> emptyMap());

    public final int token;
    public final String suffix;
    public final int tokenSubtype;

    /** Depends on token itself and also on the mapping of token to the system token name */
    public final String displayName;

    public AuthToken(int tokenId, int tokenSubType, String tokenSuffix, Map<String, String> systemTokenNameMapping) {
        token = tokenId;
        tokenSubtype = tokenSubType;
        suffix = tokenSuffix;
        // The map is consulted only for a nonzero id and a non-empty mapping; otherwise the name
        // is "". An id missing from a non-empty map yields "Unknown".
        displayName = tokenId == 0 || AppState.isEmpty(systemTokenNameMapping) ? "" : buildDisplayName(tokenId, tokenSubType, tokenSuffix, systemTokenNameMapping);
    }

    public static String buildDisplayName(int tokenId, int tokenSubType, String tokenSuffix, Map<String, String> systemTokenNameMapping) {
        // Builds the lookup key as the id, then "." and the subtype unless the subtype is zero,
        // then the suffix if present: (5, 2, "a") gives "5.2a" and (4, 0, null) gives "4". A key
        // present with a null value returns null rather than "Unknown".
        StringBuilder sb = new StringBuilder();
        sb.append(tokenId);
        if (!AppState.isZero(tokenSubType)) {
            sb.append(".");
            sb.append(tokenSubType);
        }
        if (AppState.isNotEmpty(tokenSuffix)) {
            sb.append(tokenSuffix);
        }

        String paramId = sb.toString();
        String displayName;
        if (systemTokenNameMapping.containsKey(paramId)) {
            displayName = systemTokenNameMapping.get(paramId);
        } else {
            Log.w("atws", String.format("AuthToken: failed to find display name for 2nd factor auth with id '%s'", paramId));
            displayName = "Unknown";
        }

        return displayName;
    }

    public static int parseToken(String token) {
        // Null or empty text counts as 0; any other text goes to Integer.parseInt, which throws
        // NumberFormatException on non-digits.
        return AppState.isNullOrEmpty(token) ? 0 : Integer.parseInt(token);
    }

    /**
     * Trace for "5.2a": the dot is at 1, so tokenPart is "5" and the subtype part is "2a". The
     * split breaks it between a digit and a following non-digit into ["2", "a"], giving id 5,
     * subtype 2 and suffix "a". For "5" there is no dot, the subtype part is "", the split yields
     * one element, and the subtype is 0. A null tokenString throws NullPointerException.
     */
    public static AuthToken parse(String tokenString, Map<String, String> systemTokenNameMapping) {
        int suffixDelimiterIndex = tokenString.indexOf(".");
        String tokenPart = suffixDelimiterIndex > -1 ? tokenString.substring(0, suffixDelimiterIndex) : tokenString;
        String tokenSubtypePart = suffixDelimiterIndex > -1 ? tokenString.substring(suffixDelimiterIndex + 1) : "";
        String[] components = tokenSubtypePart.split("(?<=\\d)(?=\\D)");

        String tokenSuffix = null;

        if (components.length > 1) {
            tokenSubtypePart = components[0];
            tokenSuffix = components[1];
        }

        int tokenId = parseToken(tokenPart);
        int tokenSubtype = 0;
        // Without an id part, as in ".2", the subtype stays 0 even though text follows the dot.
        if (AppState.isNotEmpty(tokenPart)) {
            tokenSubtype = parseToken(tokenSubtypePart);
        }

        // A suffix survives only with a positive subtype; otherwise it becomes "". So "5" and
        // "5.0" both give suffix "", while "4.2" keeps a null suffix.
        return new AuthToken(tokenId, tokenSubtype, tokenSubtype > 0 ? tokenSuffix : "", systemTokenNameMapping);
    }

    public String getDisplayName() {
        return displayName;
    }

    /**
     * Writes the same layout that buildDisplayName uses as its map key, so parse(toTokenString())
     * restores the id, subtype and non-empty suffix.
     */
    public String toTokenString() {

        StringBuilder sb = new StringBuilder();

        sb.append(token);

        if (tokenSubtype != 0) {
            sb.append(".");
            sb.append(tokenSubtype);
        }

        if (!AppState.isNullOrEmpty(suffix)) {
            sb.append(suffix);
        }

        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this)
            return true;

        if (!(obj instanceof AuthToken))
            return false;

        AuthToken anotherToken = (AuthToken)obj;
        // The suffix comparison is null-safe, so a null suffix and "" are not equal here.
        return !(this.token != anotherToken.token || this.tokenSubtype != anotherToken.tokenSubtype || !AppState.equalsNullSafe(suffix, anotherToken.suffix));

    }

    public int getToken() {
        return token;
    }

    public int getTokenSubtype() {
        return tokenSubtype;
    }

    public String getSuffix() {
        return suffix;
    }

    @Override
    public int hashCode() {
        // Sums the part hashes and skips a zero subtype and an empty suffix. Tokens that are equal
        // under equals therefore always get the same hash.
        int hashCode = Integer.valueOf(token).hashCode();

        if (tokenSubtype != 0) {
            hashCode += Integer.valueOf(tokenSubtype).hashCode();
        }

        if (!AppState.isNullOrEmpty(suffix)) {
            hashCode += suffix.hashCode();
        }

        return hashCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();

        sb.append("token=");
        sb.append(token);

        if (tokenSubtype != 0) {
            sb.append(", tokenSubtype=");
            sb.append(tokenSubtype);
        }

        if (AppState.isNotEmpty(suffix)) {
            sb.append(", suffix=");
            sb.append(suffix);
        }

        return sb.toString();
    }
}
