/*
 * Immutable record of a stored token: its id, raw byte data, type, timestamp, flag bits, label and
 * region. The id is kept only in encrypted form, under a key created once when the class loads,
 * and is decrypted on every read. equals, hashCode and the copy factories therefore all work on
 * the decrypted value. Changes are made by building a new instance, as withFlagSet,
 * withFlagToggled and withCurrentTime do, copying every other field. The flags decide which
 * encryption type is reported for the data.
 */
package com.connection.auth2;

import app.logging.StringUtils;
import java.util.Arrays;
import java.util.Date;
import timing.AppState;
import utils.DateUtils2;

public class LoadedTokenData {

    public static final byte[] KEY = AppState.createKey();
    public final String encryptedId;
    public final TokenByteData data;
    public final XYZSessionTokenType type;
    public final long timestamp;
    public final long flags;
    public final String label;
    public final String region;


    /**
     * The shorter constructors default the timestamp to 0, the flags to 0, the label to an empty
     * string and the region to null.
     */
    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type) {
        this(id, data, type, 0);
    }

    public LoadedTokenData(String id, TokenByteData data,
                           XYZSessionTokenType type, long time) {
        this(id, data, type, time, 0, "");
    }

    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type, long timestamp,
                           String label) {
        this(id, data, type, timestamp, 0, label);
    }


    public LoadedTokenData(String id, TokenByteData data,
                            XYZSessionTokenType type, long timestamp, long flags, String label) {
        this(id, data, type, timestamp, flags, label, null);
    }

    public LoadedTokenData(String id, TokenByteData data, XYZSessionTokenType type, long timestamp,
                           long flags, String label, String region) {
        this.encryptedId = StringUtils.encrypt(id, KEY);
        this.data = data;
        this.type = type;
        this.timestamp = timestamp;
        this.flags = flags;
        this.label = label;
        this.region = region;
    }

    public static LoadedTokenData empty(final XYZSessionTokenType type) {
        return new LoadedTokenData("", TokenByteData.EMPTY, type);
    }

    /**
     * ORs in the value 8, so a copy whose flags already contain it is unchanged; for example,
     * flags 3 become 11.
     */
    public static LoadedTokenData withFlagSet(final LoadedTokenData tokenData) {
        return new LoadedTokenData(tokenData.getDecryptedId(), tokenData.getData(),
                tokenData.getType(), tokenData.getTimestamp(), tokenData.getFlags() | 8L, tokenData.getLabel(), tokenData.getRegion());
    }

    /**
     * Toggles flag bit 8 in the flag data
     *
     * @param tokenData LoadedTokenData to copy
     * @return copy of tokenData with flag bit 8 toggled
     */
    public static LoadedTokenData withFlagToggled(final LoadedTokenData tokenData) {
        // Example: flags 11 become 3, and flags 3 become 11.
        return new LoadedTokenData(tokenData.getDecryptedId(), tokenData.getData(),
                tokenData.getType(), tokenData.getTimestamp(), tokenData.getFlags() ^ 8L, tokenData.getLabel(), tokenData.getRegion());
    }

    /**
     * returns token data  for tokenData
     *
     * @return TokenByteData of a LoadedTokenData
     */
    public TokenByteData getData() {
        return data;
    }

    /**
     * Only the timestamp changes, to the current time in milliseconds.
     */
    public LoadedTokenData withCurrentTime() {
        return new LoadedTokenData(getDecryptedId(), data, type, System.currentTimeMillis(), flags, label, region);
    }

    @Override
    public boolean equals(Object o) {
        // Compares the type, flags, timestamp, decrypted id, data bytes and label; the region is
        // ignored, so tokens that differ only in region are equal.
        if (this == o) return true;
        if ((o == null) || (getClass() != o.getClass())) return false;

        LoadedTokenData that = (LoadedTokenData) o;

        if (!StringUtils.objectsEqual(type,that.type)) return false;
        if (flags != that.flags) return false;
        if (timestamp != that.timestamp) return false;
        if (!StringUtils.stringsEqual(getDecryptedId(), that.getDecryptedId())) return false;
        if (!Arrays.equals(getData().getData(), that.getData().getData())) return false;
        if (!StringUtils.stringsEqual(label, that.label)) return false;

        return true;
    }

    public boolean isNameValid() {
        return StringUtils.isNotBlank(getDecryptedId());
    }

    public long getFlags() {
        return flags;
    }

    /**
     * Tags the raw bytes as FALLBACK when the fallback flag is set in flags, and as NATIVE_API
     * otherwise.
     */
    public EncryptedToken getEncryptionType() {
        EncryptionType encryptionType;
        if(XYZSessionToken.hasFallbackFlag(flags))
            encryptionType = EncryptionType.FALLBACK;
        else
            encryptionType = EncryptionType.NATIVE_API;
        return EncryptedToken.create(getData().getData(),encryptionType);
    }

    @Override
    public int hashCode() {
        // Sums field hashes over the same fields as equals, minus the label, so equal objects
        // still hash equally; the type must be non-null here.
        int result = type.hashCode();
        result = result + Long.valueOf(flags).hashCode();
        result = result + Long.valueOf(timestamp).hashCode();
        result = result + StringUtils.nullToEmpty(getDecryptedId()).hashCode();
        result = result + Arrays.hashCode(getData().getData());
        return result;
    }

    public boolean hasFallbackFlag() {
        return XYZSessionToken.hasFallbackFlag(flags);
    }

    public String getRegion() {
        return region;
    }

    public String getLabel() {
        return label;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public XYZSessionTokenType getType() {
        return type;
    }

    public String getDecryptedId() {
        return StringUtils.decrypt(encryptedId, KEY);
    }

    @Override
    public String toString() {
        // Flags, timestamp and region are appended only when non-zero or non-empty; the id and
        // label are never printed.
        return ("LoadedTokenData:") + (type) + " " + data + (flags != 0 ? XYZSessionToken.describeFlags(flags) : "")
                + (timestamp != 0 ? " time-stamp=" + DateUtils2.formatTimestamp(new Date(timestamp)) : "")
                + (StringUtils.isNotEmpty(region) ? " region=" + region : "")
                ;
    }

}
